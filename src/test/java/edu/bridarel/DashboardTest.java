/*
 * Drives DashboardActivity through the TestApp helpers. It covers tab switching, where each tab
 * keeps its own back stack, and the AppStatus report sent on stop. It checks the dashboard's day
 * count on either side of the quit date, the menu's feedback and reset flows through MenuActivity,
 * and the Quit Tool call. Tests set up state such as questionnaire answers and the quit date
 * before starting the activity. They read the names of queued network reports through
 * TestApp.queued and lastQueued.
 */
package edu.bridarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /** A finished plan, whose quit date was 3 days ago, so that the dashboard opens on its own tab. */
    private static void finishPlan() {
        TestApp.answerQuestionnaires(true, true, true, true);
        // A negative count puts the quit date in the past. Three days back is what
        // dashboardShowsTheDaysSinceTheQuitDate expects to see counted.
        TestApp.quitDateInDays(-3);
    }

    private static String dashboardText() {
        // Each call starts a fresh activity, so a quit date changed between calls is read anew
        // when DashboardFragment builds its view.
        DashboardActivity activity = TestApp.startDashboard();
        return TestApp.text(activity, R.id.text).getText().toString();
    }

    @Test
    public void tabsKeepTheirOwnStacks() {
        DashboardActivity activity = TestApp.startDashboard();
        // With no plan yet, the dashboard opens on the My Plan tab rather than on its Dashboard
        // tab.
        assertEquals("My Plan", TestApp.toolbar(activity));            // a first-time user

        TestApp.tap(activity.findViewById(R.id.textView_log));
        assertEquals("Log", TestApp.toolbar(activity));
        TestApp.tap(TestApp.find(activity, R.id.log_trigger));
        assertEquals("Add Trigger", TestApp.toolbar(activity));

        TestApp.tap(activity.findViewById(R.id.textView_quittool));
        assertEquals("Quit Tool", TestApp.toolbar(activity));
        TestApp.tap(activity.findViewById(R.id.textView_log));
        assertEquals("Add Trigger", TestApp.toolbar(activity));       // the Log tab's page is kept
        activity.onBackPressed();
        assertEquals("Log", TestApp.toolbar(activity));
        activity.onBackPressed();                                     // nothing below a root page
        assertEquals("Log", TestApp.toolbar(activity));

        TestApp.tap(TestApp.find(activity, R.id.log_trigger));
        // The toolbar's home item acts like back, popping Add Trigger off the Log tab's stack.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("Log", TestApp.toolbar(activity));

        TestApp.tap(TestApp.find(activity, R.id.log_trigger));
        Object pushed = activity.getFragmentManager().findFragmentById(R.id.display);
        TestApp.tap(activity.findViewById(R.id.textView_log));        // the open tab starts afresh
        assertEquals("Log", TestApp.toolbar(activity));
        Object root = activity.getFragmentManager().findFragmentById(R.id.display);
        assertTrue(root instanceof LogFragment);
        TestApp.tap(activity.findViewById(R.id.textView_log));
        // A second tap on the open tab builds yet another root fragment, so the tab is replaced
        // each time rather than reused.
        assertNotSame(root, activity.getFragmentManager().findFragmentById(R.id.display));
        assertNotSame(pushed, root);
    }

    @Test
    public void stoppingReportsAppStatus3() throws Exception {
        TestApp.startDashboard();
        // A second activity is built so the test can drive its lifecycle. Stopping it should queue
        // AppStatus with status 3.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        controller.pause().stop();
        assertEquals(3, TestApp.lastQueued("AppStatus").getInt("statusId"));
    }

    @Test
    public void dashboardShowsTheDaysSinceTheQuitDate() {
        finishPlan();
        DashboardActivity activity = TestApp.startDashboard();
        assertEquals("Dashboard", TestApp.toolbar(activity));
        assertEquals("You have been smoke-free for 3 days.", TestApp.text(activity, R.id.text).getText().toString());
    }

    @Test
    public void dashboardCountsEachSideOfTheQuitDate() {
        finishPlan();
        TestApp.quitDateInDays(-1);
        assertEquals("You have been smoke-free for 1 day.", dashboardText());
        TestApp.quitDateInDays(0);
        // Only the start of the quit-day text is compared.
        assertTrue(dashboardText().startsWith("Today is your quit day!"));
        TestApp.quitDateInDays(2);
        // A positive count puts the quit date ahead, which gives the countdown text with the
        // number of days.
        assertEquals("Your quit date is in 2 days.", dashboardText());
    }

    @Test
    public void dashboardWithoutAQuitDateAsksForAPlan() {
        DashboardActivity activity = TestApp.startDashboard();
        // Even without a plan, the Dashboard tab can be opened. It shows the new-plan prompt from
        // DashboardFragment's early return.
        TestApp.tap(activity.findViewById(R.id.textView_dashboard));
        assertEquals(activity.getString(R.string.newplan), TestApp.text(activity, R.id.text).getText().toString());
    }

    private static MenuActivity openMenu(DashboardActivity activity) {
        // Pending main-looper work runs first, so the toolbar menu exists before its item is
        // performed.
        TestApp.idle();
        ((Toolbar) activity.findViewById(R.id.toolbar_dashboard)).getMenu().performIdentifierAction(R.id.menu, 0);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // The menu is expected to be started for a result with request code 0.
        assertEquals(0, opened.requestCode);
        // Robolectric only records the start, so the MenuActivity is built here from the recorded
        // intent.
        return Robolectric.buildActivity(MenuActivity.class, opened.intent).setup().get();
    }

    @Test
    public void menuSendsFeedback() throws Exception {
        MenuActivity menu = openMenu(TestApp.startDashboard());
        TestApp.tap(menu.findViewById(R.id.button_feedback));
        // Three spaces trim to nothing, so MenuActivity drops them and Send queues no Feedback
        // report.
        TestApp.inDialog(EditText.class).setText("   ");
        TestApp.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(TestApp.queued().contains("Feedback"));            // blank feedback is not sent

        TestApp.tap(menu.findViewById(R.id.button_feedback));
        TestApp.inDialog(EditText.class).setText("Nice app");
        TestApp.ok();
        assertEquals("Nice app", TestApp.lastQueued("Feedback").getString("userFeedback"));
    }

    @Test
    public void menuResetStartsOverWithANewLinkedIdAndRebuildsTheDashboard() throws Exception {
        finishPlan();
        DashboardActivity activity = TestApp.startDashboard();
        assertEquals("Dashboard", TestApp.toolbar(activity));
        String oldId = Globals.getCXID();

        MenuActivity menu = openMenu(activity);
        TestApp.tap(menu.findViewById(R.id.button_reset));
        TestApp.ok();
        assertTrue(menu.isFinishing());
        // Reset gives the install a new id and reports the old one as previousCxId. It also queues
        // AppStatus with status 4 and clears the quit date.
        assertNotEquals(oldId, Globals.getCXID());
        assertEquals(oldId, TestApp.lastQueued("InitCx").getString("previousCxId"));
        assertEquals(4, TestApp.lastQueued("AppStatus").getInt("statusId"));
        assertEquals(null, Globals.getQuitDate());

        Intent result = shadowOf(menu).getResultIntent();
        // The menu's result is delivered by hand. Seeing the reset extra, the dashboard rebuilds
        // and opens on My Plan again, as for a first-time user.
        shadowOf(activity).receiveResult(new Intent(activity, MenuActivity.class), Activity.RESULT_OK, result);
        assertEquals("My Plan", TestApp.toolbar(activity));
    }

    @Test
    public void quitToolCallsACoach() {
        DashboardActivity activity = TestApp.startDashboard();
        TestApp.tap(activity.findViewById(R.id.textView_quittool));
        // One tap on Call both queues a PhoneCall report and starts the dial intent.
        TestApp.tap(TestApp.find(activity, R.id.button_call));
        assertTrue(TestApp.queued().contains("PhoneCall"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1-800-784-8669", dial.getData().toString());
    }
}
