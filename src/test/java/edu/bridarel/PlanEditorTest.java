/*
 * Drives the plan editor of DashboardActivity under Robolectric by tapping, spinning pickers and
 * swiping rows, then checks both the screen and what was stored. Each test starts from
 * openPlanEditor, which walks from My Plan into "Update My Plan", and reaches the quit-date page
 * or the trigger pages from there. Checks read back through Globals, a fresh Database over the
 * same app context, and TestApp's view of the queued reports, so a step passes only if its change
 * reached storage and the report queue. The helpers that act on views do so as a finger would, and
 * each of those waits for the main looper to settle before returning.
 */
package edu.bridarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlanEditorTest {

    /** A first-time user opens on My Plan; its button opens the plan editor. */
    private static DashboardActivity openPlanEditor() {
        DashboardActivity activity = TestApp.startDashboard();
        // The My Plan tab is looked up on the whole activity rather than through TestApp.find,
        // which only searches inside R.id.display.
        TestApp.tap(activity.findViewById(R.id.textView_myplan));
        TestApp.tap(TestApp.find(activity, R.id.button_plan));
        // Confirms the editor opened before any test acts on it; later toolbar checks compare
        // against this title to show that a page returned to the editor.
        assertEquals("Update My Plan", TestApp.toolbar(activity));
        return activity;
    }

    /** Turns a picker to a value as a scroll does, telling its change listener. */
    private static void spin(DashboardActivity activity, int id, int value) {
        TestApp.turn((NumberPicker) TestApp.find(activity, id), value);
    }

    private static int value(DashboardActivity activity, int id) {
        return ((NumberPicker) TestApp.find(activity, id)).getValue();
    }

    /** The row of the list whose text is that name, or null. */
    private static View row(DashboardActivity activity, String name) {
        // Children without an R.id.text view are skipped, and the first row whose text matches
        // wins, so with duplicate names the earlier row is returned.
        LinearLayout list = (LinearLayout) TestApp.find(activity, R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text);
            if (text != null && text.getText().toString().equals(name))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Types a name into the latest dialog's text field and presses OK. */
    private static void enter(String name) {
        TestApp.inDialog(EditText.class).setText(name);
        TestApp.ok();
    }

    /** Drags a row left by a share of its width and lets go; 0 is a tap. */
    private static void swipe(View row, double share) {
        View front = row.findViewById(R.id.trigger);
        // Starts 10 pixels in from the right edge so the finger lands inside the row and leaves
        // nearly its whole width to drag left across.
        float start = front.getWidth() - 10f;
        TestApp.touch(front, MotionEvent.ACTION_DOWN, start);
        // With a share of 0 no move is sent and DOWN and UP fall on the same x, which is how the
        // strategy test ticks a user's row.
        if (share > 0)
            TestApp.touch(front, MotionEvent.ACTION_MOVE, start - (float) (share * front.getWidth()));
        // UP is sent at the same x as the move, so the row is released at the dragged distance;
        // for example, a share of 0.35 on a width of 200 releases 70 pixels left of the start.
        TestApp.touch(front, MotionEvent.ACTION_UP, start - (float) (share * front.getWidth()));
    }

    @Test
    public void quitDateIsPickedAndSaved() throws Exception {
        DashboardActivity activity = openPlanEditor();
        TestApp.tap(TestApp.find(activity, R.id.plan_quitdate));
        assertEquals("Quit Date", TestApp.toolbar(activity));

        // The month picker counts from 0, as the expected date shows: 2031, 4 and 15 save as
        // 2031-05-15.
        spin(activity, R.id.pick_year, 2031);
        spin(activity, R.id.pick_month, 4);
        spin(activity, R.id.pick_day, 15);
        TestApp.tap(TestApp.find(activity, R.id.quitdate_save));

        // The parsed date is local midnight, so the saved Date must carry no time of day to be
        // equal.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2031-05-15"), Globals.getQuitDate());
        // The quit-date report must be the newest row in the queue, not merely present somewhere
        // in it.
        assertEquals("MPQuitDate", TestApp.queued().get(TestApp.queued().size() - 1));
        assertEquals("05/15/2031 12:00  AM", TestApp.lastQueued("MPQuitDate").getString("quitDate"));
        assertEquals("Update My Plan", TestApp.toolbar(activity));
        // After saving, the editor's quit-date image must be built from R.mipmap.ic_quitdate;
        // shadowOf reads the resource the drawable came from.
        assertEquals(R.mipmap.ic_quitdate,
                shadowOf(((ImageView) TestApp.find(activity, R.id.plan_quitdate)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void quitDateDayIsClampedToItsMonth() {
        DashboardActivity activity = openPlanEditor();
        TestApp.tap(TestApp.find(activity, R.id.plan_quitdate));

        // Each spin goes through the picker's change listener, so the day picker is limited again
        // every time the month or year moves.
        spin(activity, R.id.pick_year, 2023);
        spin(activity, R.id.pick_month, 0);
        spin(activity, R.id.pick_day, 31);
        assertEquals(31, value(activity, R.id.pick_day));
        // Month 3 is April, so a day of 31 drops to 30; month 1 in 2023 is a February of 28 days.
        spin(activity, R.id.pick_month, 3);
        assertEquals(30, value(activity, R.id.pick_day));
        spin(activity, R.id.pick_month, 1);
        assertEquals(28, value(activity, R.id.pick_day));
        // Moving to the leap year 2024 leaves the day at 28, and spinning it to 31 is then held to
        // 29.
        spin(activity, R.id.pick_year, 2024);
        spin(activity, R.id.pick_day, 31);
        assertEquals(29, value(activity, R.id.pick_day));
    }

    @Test
    public void triggersAndStrategiesAreChosenAddedAndDeleted() throws Exception {
        DashboardActivity activity = openPlanEditor();
        TestApp.tap(TestApp.find(activity, R.id.plan_trigger));
        assertEquals("Triggers & Strategies", TestApp.toolbar(activity));
        // A first-time user has no chosen triggers, so the plan's list starts empty.
        assertEquals(0, ((LinearLayout) TestApp.find(activity, R.id.list)).getChildCount());
        TestApp.tap(TestApp.find(activity, R.id.button_edit));
        assertEquals("Select a Trigger", TestApp.toolbar(activity));

        // A built-in trigger: choose a suggested strategy, add one and delete it again.
        TestApp.tap(row(activity, "Drinking coffee"));
        assertEquals("Strategies", TestApp.toolbar(activity));
        assertEquals("Drinking coffee", TestApp.text(activity, R.id.trigger_name).getText().toString());
        View tea = row(activity, "Switch to tea");
        TestApp.tap(tea);
        assertTrue(((CheckBox) tea.findViewById(R.id.icon)).isChecked());
        // Ticking a suggested strategy stores it under its trigger in the Database with suggested
        // set to 1.
        assertEquals(1, TestApp.strategy("Drinking coffee", "Switch to tea").getInt("suggested"));
        TestApp.tap(TestApp.find(activity, R.id.add_strategy));
        enter("Hum a song");
        assertEquals(1, TestApp.strategy("Drinking coffee", "Hum a song").getInt("userDefined"));
        // The delete control of a user-added row removes both the row on screen and its stored
        // strategy.
        TestApp.tap(row(activity, "Hum a song").findViewById(R.id.delete));
        assertNull(row(activity, "Hum a song"));
        assertNull(TestApp.strategy("Drinking coffee", "Hum a song"));

        TestApp.tap(TestApp.find(activity, R.id.button_done));
        assertEquals("Drinking coffee", TestApp.lastQueued("MPTrigger").getString("triggerDesc"));
        assertEquals("Triggers & Strategies", TestApp.toolbar(activity));
        LinearLayout list = (LinearLayout) TestApp.find(activity, R.id.list);
        // The list shows the trigger as a heading row followed by one row per chosen strategy; Hum
        // a song was deleted, so only Switch to tea follows Drinking coffee.
        assertEquals(2, list.getChildCount());
        assertEquals("Drinking coffee", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Switch to tea", ((TextView) list.getChildAt(1).findViewById(R.id.textView)).getText().toString());

        // A trigger of the user's own: added with the default strategies, then deleted.
        TestApp.tap(TestApp.find(activity, R.id.button_edit));
        TestApp.tap(TestApp.find(activity, R.id.trigger_add));
        enter("Night shift");
        // A new trigger is placed first in Globals' list and is given five default strategies in
        // the Database.
        assertEquals("Night shift", Globals.getTriggers().getFirst());
        assertEquals(5, new Database(activity).getStrategies("Night shift").size());
        TestApp.tap(row(activity, "Night shift").findViewById(R.id.delete));
        assertNull(row(activity, "Night shift"));
        assertEquals("Night shift", TestApp.lastQueued("MPDeleteTrigger").getString("triggerDesc"));
        // After deletion, getStrategies returns null for that trigger rather than an empty list.
        assertNull(new Database(activity).getStrategies("Night shift"));
        // Reloading Globals from storage shows the deletion was saved and not only dropped from
        // memory.
        Globals.init(activity);
        assertFalse(Globals.getTriggers().contains("Night shift"));
    }

    @Test
    public void aStrategyTickedAndUntickedAgainStaysUnchosen() throws Exception {
        DashboardActivity activity = openPlanEditor();
        TestApp.tap(TestApp.find(activity, R.id.plan_trigger));
        TestApp.tap(TestApp.find(activity, R.id.button_edit));
        TestApp.tap(row(activity, "Drinking coffee"));
        TestApp.tap(TestApp.find(activity, R.id.add_strategy));
        enter("Hum a song");
        // Each pair of taps toggles the same strategy on and back off; a built-in row answers to a
        // click and a user's row to a touch, so both paths are covered.
        TestApp.tap(row(activity, "Switch to tea"));       // a built-in row is clicked
        TestApp.tap(row(activity, "Switch to tea"));
        swipe(row(activity, "Hum a song"), 0);             // a user's row is touched
        swipe(row(activity, "Hum a song"), 0);
        // Both strategies end with suggested at 0, so unticking clears the flag that ticking set.
        assertEquals(0, TestApp.strategy("Drinking coffee", "Switch to tea").getInt("suggested"));
        assertEquals(0, TestApp.strategy("Drinking coffee", "Hum a song").getInt("suggested"));

        TestApp.tap(TestApp.find(activity, R.id.button_done));
        // With no strategy chosen, Done leaves the list empty, with not even a heading for
        // Drinking coffee.
        assertEquals(0, ((LinearLayout) TestApp.find(activity, R.id.list)).getChildCount());
        TestApp.tap(TestApp.find(activity, R.id.button_edit));
        TestApp.tap(row(activity, "Drinking coffee"));
        // Reopening the trigger rebuilds its rows from storage, and the checkbox must come back
        // unticked.
        assertFalse(((CheckBox) row(activity, "Switch to tea").findViewById(R.id.icon)).isChecked());
    }

    @Test
    public void onlyAUserTriggerIsDeletedAndBySwipingPastAThirdOfTheRow() throws Exception {
        // The trigger is stored before the dashboard starts; startDashboard runs Globals.init
        // again, so the Night shift row can only appear if addTrigger saved it.
        Globals.init(RuntimeEnvironment.getApplication());
        Globals.addTrigger("Night shift");
        DashboardActivity activity = openPlanEditor();
        TestApp.tap(TestApp.find(activity, R.id.plan_trigger));
        TestApp.tap(TestApp.find(activity, R.id.button_edit));

        // A built-in trigger has no delete control that works.
        TestApp.tap(row(activity, "Feeling stressed").findViewById(R.id.delete));
        assertTrue(Globals.getTriggers().contains("Feeling stressed"));

        View row = row(activity, "Night shift");
        View front = row.findViewById(R.id.trigger);
        // Swipe distances are shares of this width, so a zero width would turn every swipe into a
        // tap and make the checks below meaningless.
        assertTrue(front.getWidth() > 0);
        swipe(row, 0.1);
        // A drag of a tenth of the width snaps the row back to 0 on release.
        assertEquals(0f, front.getTranslationX(), 0f);
        swipe(row, 0.25);
        // A quarter-width drag leaves the row open by a fifth of its width, truncated to whole
        // pixels; a width of 333 gives -66.
        assertEquals((int) (-front.getWidth() * .2), front.getTranslationX(), 0f);
        // A tap on an open row closes it and, as the toolbar shows, does not open the trigger's
        // strategies page.
        swipe(row, 0);
        assertEquals(0f, front.getTranslationX(), 0f);
        assertEquals("Select a Trigger", TestApp.toolbar(activity));
        // A drag past a third of the width deletes the trigger from the list and from Globals, and
        // queues an MPDeleteTrigger report.
        swipe(row, 0.35);
        assertNull(row(activity, "Night shift"));
        assertFalse(Globals.getTriggers().contains("Night shift"));
        assertEquals("Night shift", TestApp.lastQueued("MPDeleteTrigger").getString("triggerDesc"));
    }
}
