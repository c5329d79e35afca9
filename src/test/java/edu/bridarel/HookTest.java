/*
 * Runs the HookActivity onboarding and its HookQuestionActivity survey under Robolectric.
 * startSurvey opens the survey from the start button and keeps the hook activity and the launch
 * intent in fields, so a test can hand the survey's result back to the hook. Question layouts
 * appear after a delay, so await polls with real sleeps and looper idles. fling feeds the survey a
 * three-event horizontal swipe. The tests cover a full run with its posted answers, skipping,
 * swiping between questions, and leaving by back.
 */
package edu.bridarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HookTest {

    private HookActivity hook;
    /**
     * receiveResult must be given the same intent the survey was started with, so it is kept here.
     */
    private Intent questionIntent;

    private HookQuestionActivity startSurvey() {
        TestApp.startDashboard(); // Globals.init, as the splash ran it
        hook = Robolectric.buildActivity(HookActivity.class).setup().get();
        hook.findViewById(R.id.button_hookstart).performClick();
        questionIntent = shadowOf(hook).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(HookQuestionActivity.class, questionIntent).setup().get();
    }

    /** Waits for the question's layout, which is swapped in 100 ms after it is asked for. */
    private static View await(Activity activity, int rowId) throws InterruptedException {
        // Up to 250 tries of 20 ms, about 5 s, before the null check fails the test.
        for (int i = 0; i < 250 && activity.findViewById(rowId) == null; i++) {
            Thread.sleep(20);
            // Sleeping lets real time pass for the delayed swap, and idling runs the main-looper
            // work that has come due.
            TestApp.idle();
        }
        View row = activity.findViewById(rowId);
        assertNotNull(row);
        return row;
    }

    private static void fling(Activity activity, float fromX, float toX) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // All three events are at y 200 with times 10 ms apart. As the tests use them, a move from
        // 400 to 100 goes forward and one from 100 to 400 goes back.
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
        // The 150 ms wait outlasts the 100 ms layout swap that the swipe sets off.
        Thread.sleep(150);
        TestApp.idle();
    }

    @Test
    public void answeringAllFourShowsTheMatchingBlurbAndPostsTheAnswers() throws Exception {
        HookQuestionActivity survey = startSurvey();
        await(survey, R.id.row_a2).performClick();
        await(survey, R.id.row_a7).performClick();
        await(survey, R.id.row_a9).performClick();    // very confident
        await(survey, R.id.row_a16).performClick();   // quit within 30 days: blurb 4
        assertTrue(survey.isFinishing());

        // The survey's result is passed back by hand so the hook shows its end screen and posts
        // the answers.
        shadowOf(hook).receiveResult(questionIntent, Activity.RESULT_OK, shadowOf(survey).getResultIntent());
        assertEquals(hook.getResources().getStringArray(R.array.hookendtext_array)[4],
                ((TextView) hook.findViewById(R.id.hookendtextview)).getText().toString());
        assertEquals(View.VISIBLE, hook.findViewById(R.id.layout_hook_end).getVisibility());
        assertEquals(View.GONE, hook.findViewById(R.id.layout_hook_welcome).getVisibility());
        JSONObject posted = TestApp.lastQueued("HookQuestions");
        // The posted values are the answer numbers themselves, one field per question.
        assertEquals(Arrays.asList(2, 7, 9, 16), Arrays.asList(posted.getInt("answerSmokingCause"),
                posted.getInt("answerEverQuit"), posted.getInt("answerConfidence"), posted.getInt("answerMotivation")));

        hook.findViewById(R.id.button_hookend).performClick();
        // The end button starts the dashboard and finishes the hook, so back does not return to
        // it.
        assertEquals(DashboardActivity.class.getName(), shadowOf(hook).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hook.isFinishing());
    }

    @Test
    public void skipShowsTheEndScreenWithoutPosting() {
        TestApp.startDashboard();
        HookActivity hook = Robolectric.buildActivity(HookActivity.class).setup().get();
        // Skipping goes straight to the end screen, and no HookQuestions report is queued.
        hook.findViewById(R.id.button_hookskip).performClick();
        assertEquals(View.VISIBLE, hook.findViewById(R.id.layout_hook_end).getVisibility());
        assertFalse(TestApp.queued().contains("HookQuestions"));
    }

    @Test
    public void swipesMoveBetweenQuestionsAndKeepTheAnswers() throws Exception {
        HookQuestionActivity survey = startSurvey();
        await(survey, R.id.row_a3).performClick();
        await(survey, R.id.row_a5);
        fling(survey, 100, 400);                       // back to question 1
        assertTrue(((CheckBox) await(survey, R.id.checkbox_a3)).isChecked());
        fling(survey, 400, 100);                       // forward to question 2, unanswered
        assertFalse(((CheckBox) await(survey, R.id.checkbox_a5)).isChecked());
        fling(survey, 400, 100);
        await(survey, R.id.row_a9);
        fling(survey, 400, 100);
        await(survey, R.id.row_a17).performClick();    // the fifth answer ends the survey
        fling(survey, 100, 400);                       // a swipe back while it closes
        await(survey, R.id.row_a9);
        fling(survey, 400, 100);
        // Back on the last question, the earlier answer a17 is still checked and a16 is not.
        assertTrue(((CheckBox) await(survey, R.id.checkbox_a17)).isChecked());
        assertFalse(((CheckBox) survey.findViewById(R.id.checkbox_a16)).isChecked());
    }

    @Test
    public void backLeavesTheSurveyWithoutAResult() throws Exception {
        HookQuestionActivity survey = startSurvey();
        await(survey, R.id.row_a1).performClick();
        await(survey, R.id.row_a5);
        // Back finishes the survey without setting a result, so no answers reach the hook and
        // nothing is posted.
        survey.onBackPressed();
        assertTrue(survey.isFinishing());
        assertNull(shadowOf(survey).getResultIntent());
        assertFalse(TestApp.queued().contains("HookQuestions"));
    }
}
