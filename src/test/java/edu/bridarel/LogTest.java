/*
 * Exercises the Log tab end to end through DashboardActivity. It covers the day-grouped log list
 * with swipe-to-delete, the Add Trigger page with its time picker and new triggers, and the
 * Strategies page with its log message. It also covers the Edit Log page with its strategy picker.
 * Rows are written straight to the Database to set up each case. Helpers read the list back as
 * text, feed raw touch sequences through TestApp.touch and fill the three pickers of the date and
 * time dialog. Counting queued LogTrigger reports checks what each action sent.
 */
package edu.bridarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Log tab run from DashboardActivity, and the rules its pages rest on. Log times are
 * made relative to now; the date picker's day wheel has today at 3650.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * pickTime counts back from this, so TODAY - 2 picks the day before yesterday.
     */
    private static final int TODAY = 3650;

    /** A log time that many days before today, as the app writes it. */
    private static String daysAgo(int days, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls across month and year ends. The time is read at call time in
        // the default zone, like the app's own clock.
        time.add(Calendar.DAY_OF_YEAR, -days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // Month and day are not padded but hours and minutes are, so a time of 18:30 a day back
        // reads as yesterday's date followed by "18:30".
        return new SimpleDateFormat("M/d/yyyy HH:mm").format(time.getTime());
    }

    /** The day section title for that many days ago. */
    private static String day(int days) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, -days);
        // Day titles use the zero-padded form, unlike the stored log times from daysAgo.
        return new SimpleDateFormat("MM/dd/yyyy").format(time.getTime());
    }

    private static Database db() {
        return new Database(RuntimeEnvironment.getApplication());
    }

    private static void logTab(DashboardActivity activity) {
        TestApp.tap(activity.findViewById(R.id.textView_log));
    }

    /** Day titles and entries of the log list, top to bottom. */
    private static List<String> shown(DashboardActivity activity) {
        List<String> shown = new ArrayList<>();
        ViewGroup list = (ViewGroup) TestApp.find(activity, R.id.log_list);
        // Each child of log_list is a day section: its first child is the title TextView and each
        // later child is an entry with a trigger view. The result interleaves titles and entry
        // texts in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup section = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < section.getChildCount(); j++)
                shown.add(((TextView) (j == 0 ? section.getChildAt(0) : section.getChildAt(j).findViewById(R.id.trigger))).getText().toString());
        }
        return shown;
    }

    /** The entries' trigger views, top to bottom. */
    private static List<TextView> entries(DashboardActivity activity) {
        List<TextView> entries = new ArrayList<>();
        ViewGroup list = (ViewGroup) TestApp.find(activity, R.id.log_list);
        // Starting at 1 skips each section's title.
        for (int i = 0; i < list.getChildCount(); i++)
            for (int j = 1; j < ((ViewGroup) list.getChildAt(i)).getChildCount(); j++)
                entries.add(((ViewGroup) list.getChildAt(i)).getChildAt(j).findViewById(R.id.trigger));
        return entries;
    }

    /** A finger down at the first x, moving through the middle ones, up at the last. */
    private static void gesture(View view, float... xs) {
        TestApp.touch(view, MotionEvent.ACTION_DOWN, xs[0]);
        // Only the middle values become MOVE events. With two values the gesture is a down and an
        // up, which is a tap in one spot.
        for (int i = 1; i < xs.length - 1; i++)
            TestApp.touch(view, MotionEvent.ACTION_MOVE, xs[i]);
        TestApp.touch(view, MotionEvent.ACTION_UP, xs[xs.length - 1]);
        // Idling runs the work the release posts, such as the snap or delete, before anything is
        // checked.
        TestApp.idle();
    }

    /** Taps the time field and picks day, hour and minute in the date and time dialog. */
    private static void pickTime(DashboardActivity activity, int id, int day, int hour, int minute) {
        TestApp.tap(TestApp.find(activity, id));
        // The dialog is assumed to hold the day, hour and minute pickers. The day value counts
        // from TODAY.
        Dialog dialog = TestApp.dialog();
        ((NumberPicker) dialog.findViewById(R.id.pick_day)).setValue(day);
        ((NumberPicker) dialog.findViewById(R.id.pick_hour)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.pick_minute)).setValue(minute);
        TestApp.ok();
    }

    /** The row of the Add Trigger list with that text. */
    private static View triggerRow(DashboardActivity activity, String trigger) {
        ViewGroup list = (ViewGroup) TestApp.find(activity, R.id.triggerlist);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(trigger))
                return list.getChildAt(i);
        // Null means the trigger is not in the list; tapping it would then fail the test.
        return null;
    }

    /** The texts of a list's rows (only the checked ones if asked), top to bottom. */
    private static List<String> names(DashboardActivity activity, int listId, int textId, boolean checkedOnly) {
        List<String> names = new ArrayList<>();
        ViewGroup list = (ViewGroup) TestApp.find(activity, listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (!checkedOnly || ((CheckBox) list.getChildAt(i).findViewById(R.id.icon)).isChecked())
                names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return names;
    }

    /** Opens the edit page of the only log by touching its entry down and up. */
    private static void openEdit(DashboardActivity activity) {
        // A down and an up at x 100 with no move counts as a tap on the entry.
        gesture(entries(activity).get(0), 100, 100);
    }

    /** The picker rows of LogEditFragment.StrategiesFragment. */
    private static ViewGroup rows(DashboardActivity activity) {
        return (ViewGroup) TestApp.find(activity, R.id.list);
    }

    private static List<String> checked(DashboardActivity activity) {
        return names(activity, R.id.list, R.id.text, true);
    }

    private static String text(DashboardActivity activity, int id) {
        return TestApp.text(activity, id).getText().toString();
    }

    @Test
    public void logListGroupsByDayNewestFirstShowsNoInOrangeAndDeletes() throws Exception {
        DashboardActivity activity = TestApp.startDashboard();
        Database db = db();
        db.addLog("Drinking coffee", daysAgo(2, 9, 5));
        db.addLog("Feeling stressed", daysAgo(1, 8, 0));
        db.addLog("Driving", daysAgo(1, 18, 30));
        // Ids 1 and 3 assume a fresh database numbers rows from 1 in insert order.
        db.updateLog(1, "Drinking coffee", daysAgo(2, 9, 5), "Yes", "Switch to tea");
        db.updateLog(3, "Driving", daysAgo(1, 18, 30), "No", "Chew gum");
        logTab(activity);

        // Newest day first, and within a day the later time first, so 18:30 sits above 08:00.
        assertEquals(Arrays.asList(day(1), "18:30 - Driving", "08:00 - Feeling stressed", day(2), "09:05 - Drinking coffee"),
                shown(activity));
        // The log icon is hidden while entries exist and comes back once the list is empty.
        assertEquals(View.GONE, TestApp.find(activity, R.id.log_icon).getVisibility());
        List<TextView> entries = entries(activity);
        int orange = ContextCompat.getColor(activity, R.color.app_orange);
        // Only the entry answered No is orange. The unanswered entry and the one answered Yes are
        // not.
        assertEquals(orange, entries.get(0).getCurrentTextColor());
        assertNotEquals(orange, entries.get(1).getCurrentTextColor());
        assertNotEquals(orange, entries.get(2).getCurrentTextColor());

        // A swipe of 0.3 of the width leaves the entry open over its delete control.
        int width = entries.get(0).getWidth();
        // Moving from the full width to 0.7 of it is a 0.3 swipe, which opens the entry without
        // deleting it.
        gesture(entries.get(0), width, 0.7f * width, 0.7f * width);
        TestApp.tap(((View) entries.get(0).getParent()).findViewById(R.id.delete));
        // A swipe of 0.45 deletes, and the day goes with its last entry.
        gesture(entries.get(1), width, 0.55f * width, 0.55f * width);
        assertEquals(Arrays.asList(day(2), "09:05 - Drinking coffee"), shown(activity));

        gesture(entries.get(2), width, 0.5f * width, 0.5f * width);
        assertEquals(Collections.emptyList(), shown(activity));
        assertNull(db.getLog());
        // Eight reports: three adds, two updates and three deletes, with the last delete naming
        // Drinking coffee.
        assertEquals(8, Collections.frequency(TestApp.queued(), "LogTrigger"));
        JSONObject report = TestApp.lastQueued("LogTrigger");
        assertEquals(3, report.getInt("dataMode"));
        assertEquals("Drinking coffee", report.getString("trigger"));

        assertEquals(View.VISIBLE, TestApp.find(activity, R.id.log_icon).getVisibility());
        TestApp.tap(TestApp.find(activity, R.id.log_icon));
        assertEquals(activity.getString(R.string.log_msg), TestApp.dialogMessage());
    }

    @Test
    public void shortSwipesSnapBackAndATapClosesAnOpenEntry() {
        DashboardActivity activity = TestApp.startDashboard();
        db().addLog("Driving", daysAgo(1, 7, 0));
        logTab(activity);
        TextView entry = entries(activity).get(0);
        int width = entry.getWidth();

        // A 0.1 swipe snaps back to 0.
        gesture(entry, width, 0.9f * width, 0.9f * width);
        assertEquals(0, entry.getTranslationX(), 0);
        gesture(entry, width, 0.7f * width, 0.7f * width);
        // The open position is -0.2 of the width, not where the finger stopped, within a pixel.
        assertEquals(-0.2f * width, entry.getTranslationX(), 1);
        // A tap on an open entry only closes it; the edit page does not open.
        gesture(entry, 100, 100);
        assertEquals(0, entry.getTranslationX(), 0);
        assertEquals("Log", TestApp.toolbar(activity));
        assertEquals(1, db().getLog().size());
    }

    @Test
    public void logATriggerPicksTimeAndTriggerShowsStrategiesAndAsksUntilDontShowAgain() throws Exception {
        DashboardActivity activity = TestApp.startDashboard();
        Database db = db();
        // Marking a strategy suggested before opening the page puts it first in the list, ahead of
        // the trigger's first default.
        for (JSONObject strategy : db.getStrategies("Feeling stressed"))
            if (strategy.getString("strategyName").equals("Avoid busy places"))
                db.updateStrategy(strategy.getInt("strategyId"), true);
        logTab(activity);
        TestApp.tap(TestApp.find(activity, R.id.log_trigger));
        assertEquals("Add Trigger", TestApp.toolbar(activity));

        // A new trigger by name goes first, with the default strategies.
        TestApp.tap(TestApp.find(activity, R.id.trigger_add));
        TestApp.inDialog(EditText.class).setText("Walking the dog");
        TestApp.ok();
        ViewGroup list = (ViewGroup) TestApp.find(activity, R.id.triggerlist);
        assertEquals("Walking the dog", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Walking the dog", Globals.getTriggers().getFirst());

        // Today's time cannot go past now; another day takes any time.
        TestApp.tap(TestApp.find(activity, R.id.trigger_time_select));
        NumberPicker hour = (NumberPicker) TestApp.dialog().findViewById(R.id.pick_hour);
        NumberPicker minute = (NumberPicker) TestApp.dialog().findViewById(R.id.pick_minute);
        // The dialog opens on the present hour and minute for today.
        int nowHour = hour.getValue(), nowMinute = minute.getValue();
        TestApp.turn(hour, 23);
        TestApp.turn(minute, 59);
        // Turning past now on today's day is refused, so the pickers stay where they opened.
        assertEquals(nowHour, hour.getValue());
        assertEquals(nowMinute, minute.getValue());
        TestApp.ok();
        // Confirming without changing the day keeps today at the present time, written as daysAgo
        // writes log times.
        assertEquals(daysAgo(0, nowHour, nowMinute), text(activity, R.id.trigger_time_select));
        pickTime(activity, R.id.trigger_time_select, TODAY - 1, 21, 15);
        assertEquals(daysAgo(1, 21, 15), text(activity, R.id.trigger_time_select));

        TestApp.tap(triggerRow(activity, "Feeling stressed"));
        assertEquals("Strategies", TestApp.toolbar(activity));
        // Default triggers get their own wording in the title, while a user trigger's name is
        // placed after "when".
        assertEquals("Strategies when you feel stressed", text(activity, R.id.strategies_title));
        assertEquals(Arrays.asList("Avoid busy places", "Meditate"),
                names(activity, R.id.strategies_list, R.id.textView, false).subList(0, 2));
        TestApp.tap(TestApp.find(activity, R.id.strategies_log));
        // The first log asks with log_update_message, and OK logs and returns to the Log page.
        assertEquals(activity.getString(R.string.log_update_message), TestApp.dialogMessage());
        TestApp.ok();
        assertEquals("Log", TestApp.toolbar(activity));
        assertEquals(Arrays.asList(day(1), "21:15 - Feeling stressed"), shown(activity));

        TestApp.tap(TestApp.find(activity, R.id.log_trigger));
        pickTime(activity, R.id.trigger_time_select, TODAY - 1, 6, 30);
        TestApp.tap(triggerRow(activity, "Walking the dog"));
        assertEquals("Strategies when Walking the dog", text(activity, R.id.strategies_title));
        // A user trigger gets exactly the default_strategies list, in order.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.default_strategies)),
                names(activity, R.id.strategies_list, R.id.textView, false));
        TestApp.tap(TestApp.find(activity, R.id.strategies_log));
        assertTrue(TestApp.dialog().isShowing());
        // The negative button turns the message off, as showLogMessage then reports.
        TestApp.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Globals.showLogMessage());

        // Once turned off, the message is not shown again.
        TestApp.tap(TestApp.find(activity, R.id.log_trigger));
        pickTime(activity, R.id.trigger_time_select, TODAY - 2, 12, 0);
        TestApp.tap(triggerRow(activity, "Driving"));
        TestApp.tap(TestApp.find(activity, R.id.strategies_log));
        assertFalse(TestApp.dialog().isShowing());
        // The new entry from yesterday sorts below 21:15, and the one from two days back gets its
        // own section.
        assertEquals(Arrays.asList(day(1), "21:15 - Feeling stressed", "06:30 - Walking the dog", day(2), "12:00 - Driving"),
                shown(activity));
    }

    @Test
    public void aTriggerWithoutTimeAsksForItAndTheTimeIsKeptOnReturn() {
        DashboardActivity activity = TestApp.startDashboard();
        logTab(activity);
        TestApp.tap(TestApp.find(activity, R.id.log_trigger));
        TestApp.tap(triggerRow(activity, "Driving"));
        // Picking a trigger before any time shows the missing-time message and stays on Add
        // Trigger.
        assertEquals(activity.getString(R.string.trigger_missing_time_message), TestApp.dialogMessage());
        TestApp.ok();
        assertEquals("Add Trigger", TestApp.toolbar(activity));

        pickTime(activity, R.id.trigger_time_select, TODAY - 1, 10, 0);
        TestApp.tap(triggerRow(activity, "Driving"));
        activity.onBackPressed();
        TestApp.idle();
        // Back from Strategies returns to Add Trigger with the picked time still in its field, and
        // the trigger can then be opened at once.
        assertEquals(daysAgo(1, 10, 0), text(activity, R.id.trigger_time_select));
        TestApp.tap(triggerRow(activity, "Driving"));
        assertEquals("Strategies", TestApp.toolbar(activity));
    }

    @Test
    public void editALogChangesTimeTriggerSmokeAndStrategiesAndSaves() throws Exception {
        DashboardActivity activity = TestApp.startDashboard();
        db().addLog("Drinking coffee", daysAgo(2, 9, 5));
        logTab(activity);
        openEdit(activity);
        assertEquals("Edit Log", TestApp.toolbar(activity));
        // The edit page shows the stored time string as it is.
        assertEquals(daysAgo(2, 9, 5), text(activity, R.id.textView_date));

        pickTime(activity, R.id.textView_date, TODAY - 1, 7, 45);
        TestApp.tap(TestApp.find(activity, R.id.textView_trigger));
        NumberPicker trigger = TestApp.inDialog(NumberPicker.class);
        // The trigger picker opens on the log's current trigger. Its values follow
        // Globals.getTriggers, so an index from that list selects a name.
        assertEquals("Drinking coffee", trigger.getDisplayedValues()[trigger.getValue()]);
        trigger.setValue(Globals.getTriggers().indexOf("After a meal"));
        TestApp.ok();
        TestApp.tap(TestApp.find(activity, R.id.textView_smoke));
        // Value 1 of the smoke picker is saved as "No". Confirming without turning it gives "Yes".
        TestApp.inDialog(NumberPicker.class).setValue(1);
        TestApp.ok();

        TestApp.tap(TestApp.find(activity, R.id.textView_strategy));
        // The strategy picker follows the trigger chosen on this page, not the stored one.
        assertEquals("After a meal", text(activity, R.id.trigger_name));
        TestApp.tap(rows(activity).getChildAt(0));
        TestApp.tap(rows(activity).getChildAt(1));
        TestApp.tap(TestApp.find(activity, R.id.add_strategy));
        TestApp.inDialog(EditText.class).setText("Squeeze a ball");
        TestApp.ok();
        // The added strategy is not checked on adding. It lands as the last row, and the tap below
        // makes it the third pick.
        assertEquals(Arrays.asList("Go for a walk", "Wash dishes by hand"), checked(activity));
        TestApp.tap(rows(activity).getChildAt(rows(activity).getChildCount() - 1));
        TestApp.tap(TestApp.find(activity, R.id.button_done));
        assertEquals("Edit Log", TestApp.toolbar(activity));
        // The third pick fills the third strategy field.
        assertEquals("Squeeze a ball", text(activity, R.id.textView_strategy3));

        TestApp.tap(TestApp.find(activity, R.id.button_save));
        // A valid save shows the cheerLog message, and OK returns to the Log page.
        assertEquals(activity.getString(R.string.cheerLog), TestApp.dialogMessage());
        TestApp.ok();
        assertEquals("Log", TestApp.toolbar(activity));
        JSONObject row = db().getLog().get(0);
        assertEquals("After a meal", row.getString("triggerName"));
        assertEquals(daysAgo(1, 7, 45), row.getString("triggerTime"));
        assertEquals("No", row.getString("smokeCig"));
        // Strategies are stored in pick order, joined by "#".
        assertEquals("Go for a walk#Wash dishes by hand#Squeeze a ball", row.getString("strategies"));
        assertTrue(db().isUserStrategy("After a meal", "Squeeze a ball"));
        JSONObject report = TestApp.lastQueued("LogTrigger");
        assertEquals(2, report.getInt("dataMode"));
        assertEquals("No", report.getString("smokeCig"));
        assertTrue(report.getString("strategies").contains("Squeeze a ball"));
    }

    @Test
    public void saveNeedsTheSmokeAnswerThenAStrategy() {
        DashboardActivity activity = TestApp.startDashboard();
        db().addLog("Driving", daysAgo(1, 8, 0));
        logTab(activity);
        openEdit(activity);

        // The smoke answer is checked before the strategies. A failed save writes nothing and
        // reports nothing, leaving only the add's LogTrigger queued and smokeCig empty.
        TestApp.tap(TestApp.find(activity, R.id.button_save));
        assertEquals(activity.getString(R.string.missing_smoke), TestApp.dialogMessage());
        TestApp.ok();
        TestApp.tap(TestApp.find(activity, R.id.textView_smoke));
        // Confirming the picker without turning it takes its first value, Yes.
        TestApp.ok();
        assertEquals("Yes", text(activity, R.id.textView_smoke));
        TestApp.tap(TestApp.find(activity, R.id.button_save));
        assertEquals(activity.getString(R.string.missing_strategy), TestApp.dialogMessage());
        TestApp.ok();

        assertEquals("Edit Log", TestApp.toolbar(activity));
        assertEquals(1, Collections.frequency(TestApp.queued(), "LogTrigger"));
        assertEquals("", db().getLog().get(0).optString("smokeCig"));
    }

    @Test
    public void strategiesTakeUpToThreeOrNone() {
        DashboardActivity activity = TestApp.startDashboard();
        db().addLog("After a meal", daysAgo(1, 13, 0));
        logTab(activity);
        openEdit(activity);

        TestApp.tap(TestApp.find(activity, R.id.textView_strategy));
        // The fourth tap is refused, so only the first three rows stay checked.
        for (int i = 0; i < 4; i++)
            TestApp.tap(rows(activity).getChildAt(i));
        List<String> three = Arrays.asList("Go for a walk", "Wash dishes by hand", "Call/text a friend");
        assertEquals(three, checked(activity));
        TestApp.tap(TestApp.find(activity, R.id.button_done));
        assertArrayEquals(three.toArray(), new String[]{text(activity, R.id.textView_strategy),
                text(activity, R.id.textView_strategy2), text(activity, R.id.textView_strategy3)});

        // Back on the picker the three are checked; None clears them and a row clears None.
        TestApp.tap(TestApp.find(activity, R.id.textView_strategy2));
        assertEquals(three, checked(activity));
        CheckBox none = (CheckBox) TestApp.find(activity, R.id.ic_none);
        TestApp.tap(TestApp.find(activity, R.id.none_row));
        assertTrue(none.isChecked());
        assertEquals(Collections.emptyList(), checked(activity));
        TestApp.tap(rows(activity).getChildAt(4));
        assertFalse(none.isChecked());
        // Row 4 is Brush teeth. Checking it clears None and leaves it as the only pick.
        assertEquals(Arrays.asList("Brush teeth"), checked(activity));
        TestApp.tap(TestApp.find(activity, R.id.none_row));
        TestApp.tap(TestApp.find(activity, R.id.add_strategy));   // adding one keeps None the choice
        TestApp.inDialog(EditText.class).setText("Squeeze a ball");
        TestApp.ok();
        assertTrue(none.isChecked());
        assertEquals(Collections.emptyList(), checked(activity));
        TestApp.tap(TestApp.find(activity, R.id.button_done));
        // With None chosen, the first field reads "None".
        assertEquals("None", text(activity, R.id.textView_strategy));

        TestApp.tap(TestApp.find(activity, R.id.textView_strategy));
        // Reopening the picker restores None as checked.
        assertTrue(((CheckBox) TestApp.find(activity, R.id.ic_none)).isChecked());
    }
}
