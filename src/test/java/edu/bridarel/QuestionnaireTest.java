/*
 * Sets fields of fresh Globals questionnaire objects directly, without any screen, and checks
 * isComplete after each change. Each test starts from a minimal, complete or nearly complete set
 * of answers and adds or removes one answer at a time, so each assertion pins down a single rule.
 * A value of -1 marks a numeric answer as unanswered and null marks a text one, while 0 counts as
 * an answer.
 */
package edu.bridarel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When each plan questionnaire counts as done (isComplete), which unlocks the plan's areas. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    @Test
    public void motivationNeedsOneReasonConfidenceAndSupportButNoContact() {
        Globals.MPMotivation m = new Globals.MPMotivation();
        m.confidence = "Confident";
        m.support = "Some";
        // Confidence and support alone are not enough; any one of the three reasons then completes
        // the section.
        assertFalse(m.isComplete());
        m.reason3 = "Health";
        assertTrue(m.isComplete());
        m.reason3 = null;
        m.reason2 = "Kids";
        assertTrue(m.isComplete());
        m.reason2 = null;
        m.reason1 = "Money";
        assertTrue(m.isComplete());
        m.support = null;
        assertFalse(m.isComplete());
        m.support = "Some";
        m.confidence = null;
        assertFalse(m.isComplete());
    }

    /**
     * A smoker who never quit: every base answer is given, and 0 counts as answered for the
     * numbers.
     */
    private static Globals.MPHistory neverQuit() {
        Globals.MPHistory h = new Globals.MPHistory();
        h.status = Globals.MPHistory.statusArr[0];
        h.perDay = 0;
        h.spend = 0;
        h.ageStarted = 15;
        h.everQuit = 0;
        return h;
    }

    @Test
    public void historyNeedsEveryBaseAnswerAndTheFollowUpsItsQuitAnswersOpen() {
        assertTrue(neverQuit().isComplete());
        Globals.MPHistory h = neverQuit();
        h.status = null;
        assertFalse(h.isComplete());
        h = neverQuit();
        h.perDay = -1;
        assertFalse(h.isComplete());
        h = neverQuit();
        h.spend = -1;
        assertFalse(h.isComplete());
        h = neverQuit();
        h.ageStarted = -1;
        assertFalse(h.isComplete());
        h = neverQuit();
        h.everQuit = -1;
        assertFalse(h.isComplete());

        // Yes to ever quit requires the last quit's date and length and the longer-quit question,
        // which stays unanswered until it is set here.
        h = neverQuit();
        h.everQuit = 1;
        h.lastQuitWhen = "1 Jan 2020";
        h.lastQuitLen = "2 Weeks";
        assertFalse(h.isComplete());
        h.longerQuit = 0;
        assertTrue(h.isComplete());
        h.lastQuitLen = null;
        assertFalse(h.isComplete());
        h.lastQuitLen = "2 Weeks";
        h.lastQuitWhen = null;
        assertFalse(h.isComplete());

        h.lastQuitWhen = "1 Jan 2020";
        // Yes to a longer quit adds its own length and date, and both are needed.
        h.longerQuit = 1;
        h.longerQuitLen = "1 Year";
        assertFalse(h.isComplete());
        h.longerQuitWhen = "1 Jan 2015";
        assertTrue(h.isComplete());
        h.longerQuitLen = null;
        assertFalse(h.isComplete());
    }

    private static Globals.MPHealth answered() {
        Globals.MPHealth h = new Globals.MPHealth();
        h.medication = "No";
        h.doctor = "Don't want to answer";
        return h;
    }

    @Test
    public void healthNeedsBothAnswersAndARowInEachGroupWhereNoneAndWontSayCount() {
        Globals.MPHealth h = answered();
        // A ticked row in the health group alone is not enough; each of the two groups needs one.
        h.diabetes = true;
        assertFalse(h.isComplete());
        h.depression = true;
        assertTrue(h.isComplete());
        h.medication = null;
        assertFalse(h.isComplete());
        h = answered();
        h.doctor = null;
        h.diabetes = h.depression = true;
        assertFalse(h.isComplete());

        h = answered();
        // The none and won't-say rows count as a group's answer, in either group.
        h.noneHealth = true;
        h.wontMental = true;
        assertTrue(h.isComplete());
        h = answered();
        h.wontHealth = true;
        h.noneMental = true;
        assertTrue(h.isComplete());
        h.noneMental = false;
        assertFalse(h.isComplete());
    }

    @Test
    public void methodNeedsCutDownAndFutureAidOrForOneNotSmokingTheAidAnswers() {
        Globals.MPMethod m = new Globals.MPMethod();
        // With current false, its default, currentAid is ignored, and both cutdown and futureAid
        // must be answered.
        m.currentAid = 1;
        m.cutdown = 0;
        assertFalse(m.isComplete());
        m.futureAid = 0;
        assertTrue(m.isComplete());
        m.cutdown = -1;
        assertFalse(m.isComplete());

        m = new Globals.MPMethod();
        // With current true, currentAid is required; a Yes (1) makes futureAid unnecessary, while
        // a No (0) needs it.
        m.current = true;
        m.cutdown = 1;
        m.futureAid = 1;
        assertFalse(m.isComplete());
        m.currentAid = 0;
        assertTrue(m.isComplete());
        m.futureAid = -1;
        assertFalse(m.isComplete());
        m.currentAid = 1;
        assertTrue(m.isComplete());
    }
}
