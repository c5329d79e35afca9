/*
 * Robolectric tests that drive the dashboard's My Plan screen and its area pages. They check which
 * area icons are unlocked, which dialog a locked area shows, and what the Quitting page and
 * dashboard say about the quit date. Each test first stores questionnaire answers, a quit date or
 * a suggested strategy through TestApp and Database. It then opens a fresh dashboard with
 * openMyPlan, taps an area, and reads icons, section visibility and text through the small
 * helpers. onBackPressed returns to the hub between areas, and a test that changes stored state
 * opens My Plan again before asserting.
 */
package edu.bridarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyPlanTest {

    /** Marks the first default strategy of a trigger as one the user will use. */
    private static void suggestStrategy(String trigger) {
        Database db = new Database(RuntimeEnvironment.getApplication());
        // get(0) fails when the trigger has no strategies, and optInt yields 0 if the first entry
        // has no strategyId.
        db.updateStrategy(db.getStrategies(trigger).get(0).optInt("strategyId"), true);
    }

    private static DashboardActivity openMyPlan() {
        DashboardActivity activity = TestApp.startDashboard();
        TestApp.tap(activity.findViewById(R.id.textView_myplan));
        // Asserting the title here makes every later lookup run against the My Plan page, not the
        // dashboard it was tapped from.
        assertEquals("My Plan", TestApp.toolbar(activity));
        return activity;
    }

    private static int image(DashboardActivity activity, int id) {
        // Compares the resource id Robolectric recorded when the drawable was created, so tests
        // check R.mipmap or R.drawable ids rather than pixels; the cast fails if the view is not
        // an ImageView.
        return shadowOf(((ImageView) TestApp.find(activity, id)).getDrawable()).getCreatedFromResId();
    }

    private static String shown(DashboardActivity activity, int section, int text) {
        // The section container must be VISIBLE, so a hidden section fails here even if its
        // TextView still holds text.
        assertEquals(View.VISIBLE, TestApp.find(activity, section).getVisibility());
        return TestApp.text(activity, text).getText().toString();
    }

    private static boolean hidden(DashboardActivity activity, int section) {
        // Only GONE counts as hidden; an INVISIBLE section would return false.
        return TestApp.find(activity, section).getVisibility() == View.GONE;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void finishedPlanUnlocksEveryAreaWithItsPage() {
        TestApp.answerQuestionnaires(true, true, true, true);
        // A quit date of today plus one suggested strategy completes the plan, so the button reads
        // "update my plan"; without a strategy it stays "finish my plan", as the third test shows.
        TestApp.quitDateInDays(0);
        suggestStrategy("Drinking coffee");
        DashboardActivity activity = openMyPlan();

        assertEquals("update my plan", TestApp.text(activity, R.id.button_plan).getText().toString());
        assertEquals(R.mipmap.ic_quit, image(activity, R.id.plan_quit));
        assertEquals(R.mipmap.ic_health, image(activity, R.id.plan_health));
        assertEquals(R.mipmap.ic_confidence, image(activity, R.id.plan_confidence));
        assertEquals(R.mipmap.ic_support, image(activity, R.id.plan_support));

        TestApp.tap(TestApp.find(activity, R.id.plan_quit));
        assertEquals("Quitting", TestApp.toolbar(activity));
        assertEquals(string(R.string.QP_QUITTING_CPD3), shown(activity, R.id.section1, R.id.text1));
        activity.onBackPressed();

        TestApp.tap(TestApp.find(activity, R.id.plan_health));
        assertEquals("Health", TestApp.toolbar(activity));
        assertEquals(R.mipmap.ic_health, image(activity, R.id.icon));
        // The substring compares only the opening 22 characters, so the rest of the health text is
        // not pinned.
        assertEquals("After you quit smoking", shown(activity, R.id.section1, R.id.text1).substring(0, 22));
        activity.onBackPressed();

        TestApp.tap(TestApp.find(activity, R.id.plan_confidence));
        assertEquals("Confidence", TestApp.toolbar(activity));
        // The age 16 is not set in this test, so it depends on what answerQuestionnaires stores.
        assertEquals("Smoking has been a part of your life since you were 16.",
                shown(activity, R.id.section1, R.id.text1).substring(0, 55));
        assertEquals("So you haven't", shown(activity, R.id.sub1, R.id.textsub1).substring(0, 14));
        assertEquals("You're very confident", shown(activity, R.id.section2, R.id.text2).substring(0, 21));
        activity.onBackPressed();

        TestApp.tap(TestApp.find(activity, R.id.plan_support));
        assertEquals("Support", TestApp.toolbar(activity));
        assertEquals("Having some support", shown(activity, R.id.section1, R.id.text1).substring(0, 19));
    }

    @Test
    public void planHubShowsDoneSectionsFilledAndOpensEach() {
        // With these answers the hub below shows motivation and quit method filled and history and
        // health locked, which lines the flags up with those sections.
        TestApp.answerQuestionnaires(true, false, false, true);
        suggestStrategy("Feeling bored");
        DashboardActivity activity = openMyPlan();
        TestApp.tap(TestApp.find(activity, R.id.button_plan));
        assertEquals("Update My Plan", TestApp.toolbar(activity));

        // Each row holds the hub view id, the icon expected on it and the string that becomes the
        // page title once tapped; locked rows still open their page here, unlike locked My Plan
        // areas, which show a dialog.
        int[][] sections = {
                {R.id.plan_motivation, R.mipmap.ic_motivation, R.string.motivation},
                {R.id.plan_history, R.drawable.ic_locked, R.string.smokehistory2},
                {R.id.plan_health, R.drawable.ic_locked, R.string.health},
                {R.id.plan_method, R.mipmap.ic_quitmethod, R.string.quitmethod},
                {R.id.plan_trigger, R.mipmap.ic_trigger, R.string.triggerstrat2},
                {R.id.plan_quitdate, R.drawable.ic_locked, R.string.quitdate}};
        for (int[] section : sections) {
            assertEquals(section[1], image(activity, section[0]));
            TestApp.tap(TestApp.find(activity, section[0]));
            assertEquals(string(section[2]), TestApp.toolbar(activity));
            // Going back after each tap returns to the hub, so the next find sees hub views.
            activity.onBackPressed();
        }
    }

    @Test
    public void anAreaUnlocksOnlyWithItsQuestionnaire() {
        // Nothing started: every area is locked and asks for a new plan.
        TestApp.answerQuestionnaires(false, false, false, false);
        DashboardActivity activity = openMyPlan();
        assertEquals("start my plan", TestApp.text(activity, R.id.button_plan).getText().toString());
        for (int area : new int[]{R.id.plan_quit, R.id.plan_health, R.id.plan_confidence, R.id.plan_support}) {
            assertEquals(R.drawable.ic_locked, image(activity, area));
            TestApp.tap(TestApp.find(activity, area));
            assertEquals(string(R.string.newplan), TestApp.dialogMessage());
            TestApp.ok();
            // After OK the title is still My Plan, so a locked area shows only the dialog and does
            // not navigate.
            assertEquals("My Plan", TestApp.toolbar(activity));
        }

        // Health alone opens Health; the other areas ask to finish the plan.
        TestApp.answerQuestionnaires(false, false, true, false);
        // A new dashboard is opened because the changed answers show only on a freshly opened My
        // Plan.
        activity = openMyPlan();
        assertEquals("finish my plan", TestApp.text(activity, R.id.button_plan).getText().toString());
        assertEquals(R.mipmap.ic_health, image(activity, R.id.plan_health));
        assertEquals(R.drawable.ic_locked, image(activity, R.id.plan_confidence));
        TestApp.tap(TestApp.find(activity, R.id.plan_confidence));
        assertEquals(string(R.string.finishplan), TestApp.dialogMessage());
        TestApp.ok();

        // Motivation opens both Confidence and Support.
        TestApp.answerQuestionnaires(true, false, true, false);
        activity = openMyPlan();
        assertEquals(R.mipmap.ic_confidence, image(activity, R.id.plan_confidence));
        assertEquals(R.mipmap.ic_support, image(activity, R.id.plan_support));

        // Quitting needs all four questionnaires and a quit date; without a trigger the
        // button still asks to finish the plan.
        TestApp.answerQuestionnaires(true, true, true, true);
        activity = openMyPlan();
        assertEquals(R.drawable.ic_locked, image(activity, R.id.plan_quit));
        TestApp.tap(TestApp.find(activity, R.id.plan_quit));
        assertEquals(string(R.string.finishplan), TestApp.dialogMessage());
        TestApp.ok();
        // A quit date three days ahead is enough to unlock Quitting, but the button keeps "finish
        // my plan" because no strategy was suggested in this test.
        TestApp.quitDateInDays(3);
        activity = openMyPlan();
        assertEquals(R.mipmap.ic_quit, image(activity, R.id.plan_quit));
        assertEquals("finish my plan", TestApp.text(activity, R.id.button_plan).getText().toString());
    }

    @Test
    public void quittingPageFollowsTheQuitDate() {
        TestApp.answerQuestionnaires(true, true, true, true);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Positive offsets put the quit date ahead and negative ones behind. For example, "-20"
        // expects the CPD2 text with " 20 days." and only sections 1 and 4 shown, and "-1" uses
        // the singular " 1 day.".
        String[][] expected = {
                // days from today to the quit date, then the texts of the four sections (null: hidden)
                {"10", res.getString(R.string.QP_QUITTING_CPD1) + " 10 cigarettes per day.",
                        res.getString(R.string.QP_QUITTING_CUTDOWN3), res.getString(R.string.QP_QUITTING_QA3),
                        res.getString(R.string.QP_QUITTING_QUITDATE2)},
                {"0", res.getString(R.string.QP_QUITTING_CPD3), res.getString(R.string.QP_QUITTING_CUTDOWN1),
                        res.getString(R.string.QP_QUITTING_QA1), null},
                {"-1", res.getString(R.string.QP_QUITTING_CPD2) + " 1 day.", null, null,
                        res.getString(R.string.QP_QUITTING_QUITDATE4)},
                {"-20", res.getString(R.string.QP_QUITTING_CPD2) + " 20 days.", null, null,
                        res.getString(R.string.QP_QUITTING_QUITDATE5)}};
        int[][] sections = {{R.id.section1, R.id.text1}, {R.id.section2, R.id.text2},
                {R.id.section3, R.id.text3}, {R.id.section4, R.id.text4}};
        for (String[] row : expected) {
            // Each row stores its own quit date and opens a new dashboard, so no row sees the
            // previous row's page.
            TestApp.quitDateInDays(Integer.parseInt(row[0]));
            DashboardActivity activity = openMyPlan();
            TestApp.tap(TestApp.find(activity, R.id.plan_quit));
            for (int i = 0; i < 4; i++)
                if (row[i + 1] == null)
                    assertTrue(row[0] + " section " + (i + 1), hidden(activity, sections[i][0]));
                else
                    assertEquals(row[0] + " section " + (i + 1), row[i + 1], shown(activity, sections[i][0], sections[i][1]));
        }
    }

    @Test
    public void dayCountsAreWholeDaysAcrossTheChangeToSummerTime() {
        TestApp.answerQuestionnaires(true, true, true, true);
        // The default zone is saved because the loop changes it for the whole JVM; the finally
        // block restores it for later tests.
        TimeZone before = TimeZone.getDefault();
        try {
            // A quit date on the eve of the last change to summer time, so that the span to today
            // is a whole number of days less one hour; one of these zones made that change last.
            for (String id : new String[]{"America/New_York", "Australia/Sydney"}) {
                ZoneId zone = ZoneId.of(id);
                LocalDate today = LocalDate.now(zone);
                // previousTransition from the start of today gives the most recent offset change
                // before today; isGap is true only when clocks jumped forward.
                ZoneOffsetTransition last = zone.getRules().previousTransition(today.atStartOfDay(zone).toInstant());
                if (!last.isGap())
                    continue;
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // getDateTimeBefore is the local time just before the jump, on the change date D,
                // so the quit date is D minus one. For example, with D ten days before today, quit
                // is eleven days back, days is 11 and the elapsed time is 11×24−1 = 263 hours, yet
                // both screens must show 11.
                LocalDate quit = last.getDateTimeBefore().toLocalDate().minusDays(1);
                long days = ChronoUnit.DAYS.between(quit, today);
                // The negated count puts the quit date that many days in the past.
                TestApp.quitDateInDays((int) -days);
                DashboardActivity activity = openMyPlan();
                TestApp.tap(TestApp.find(activity, R.id.plan_quit));
                assertEquals(string(R.string.QP_QUITTING_CPD2) + " " + days + " days.", shown(activity, R.id.section1, R.id.text1));
                // The dashboard tab shows the same count in R.id.text, so both screens must count
                // whole calendar days the same way.
                TestApp.tap(activity.findViewById(R.id.textView_dashboard));
                assertEquals(string(R.string.QP_QUITTING_CPD2) + " " + days + " days.", TestApp.text(activity, R.id.text).getText().toString());
                // Only the first qualifying zone is tested; reaching the throw means neither
                // zone's last change was to summer time.
                return;
            }
            throw new AssertionError("neither zone changed to summer time last");
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
