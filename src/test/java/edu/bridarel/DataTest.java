/*
 * Checks the Database helper and Globals on a started app. db() opens a new Database over the
 * application context for each call, so every assertion goes through what has been stored. It
 * covers the default strategies for each trigger, user-added strategies and the suggested flag. It
 * also covers log rows with the LogTrigger report each change queues, and the saved trigger list.
 */
package edu.bridarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Database's strategy and log tables, and Globals' trigger list, on a started app.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Database db() {
        return new Database(context());
    }

    @Test
    public void eachDefaultTriggerHasItsOwnDefaultStrategies() {
        // The dashboard is started first, so the app's data is set up before any table is read.
        TestApp.startDashboard();
        String[] triggers = context().getResources().getStringArray(R.array.log_triggers);
        // The first default strategy of each row of addDefaultStrategies, in log_triggers order.
        String[] firsts = {"Meditate", "Step away until others are done smoking",
                "Drink coffee in a non-smoking area", "Go for a walk", "Watch a video on YouTube",
                "Talk to someone I trust", "Have breakfast earlier", "Listen to music",
                "Problem solve: what can I do to work through the situation",
                "Use a toothpick or straw to keep mouth busy", "Brush my teeth",
                "Remind myself the craving will pass in a few minutes", "Listen to audio book or podcast",
                "Listen to music", "Avoid smokers"};
        // The lengths must match before the loop, or a trigger added to the resource would go
        // unchecked.
        assertEquals(firsts.length, triggers.length);
        for (int i = 0; i < triggers.length; i++) {
            List<JSONObject> strategies = db().getStrategies(triggers[i]);
            // The trigger name is passed as the assertion message, so a failure names its row.
            assertEquals(triggers[i], firsts[i], strategies.get(0).optString("strategyName"));
            for (JSONObject strategy : strategies) {
                assertEquals(0, strategy.optInt("suggested"));
                assertEquals(0, strategy.optInt("userDefined"));
            }
        }
        // A trigger with no strategies gives null, not an empty list.
        assertNull(db().getStrategies("Walking the dog"));
    }

    @Test
    public void onlyStrategiesAddedByTheUserAreUserStrategies() {
        TestApp.startDashboard();
        db().addStrategy("Driving", "Sing along");

        assertEquals(1, TestApp.strategy("Driving", "Sing along").optInt("userDefined"));
        assertTrue(db().isUserStrategy("Driving", "Sing along"));
        // A default strategy of the same trigger, and the same name under another trigger, both
        // fail. The check therefore matches the trigger and strategy pair.
        assertFalse(db().isUserStrategy("Driving", "Chew on a cinnamon stick"));
        assertFalse(db().isUserStrategy("Feeling bored", "Sing along"));
    }

    @Test
    public void suggestedFlagsMarkTheirTriggerOnly() {
        TestApp.startDashboard();
        assertFalse(db().hasSuggestedTrigger());
        int id = TestApp.strategy("Driving", "Take a different route").optInt("strategyId");

        // Setting the flag on one strategy marks only its trigger, and hasSuggestedTrigger turns
        // true. Clearing that one flag turns both back to false.
        db().updateStrategy(id, true);
        assertEquals(1, TestApp.strategy("Driving", "Take a different route").optInt("suggested"));
        assertTrue(db().isSuggestedTrigger("Driving"));
        assertFalse(db().isSuggestedTrigger("Feeling bored"));
        assertTrue(db().hasSuggestedTrigger());

        db().updateStrategy(id, false);
        assertFalse(db().isSuggestedTrigger("Driving"));
        assertFalse(db().hasSuggestedTrigger());
    }

    @Test
    public void logRowsAreAddedUpdatedAndDeletedWithTheirReports() throws Exception {
        TestApp.startDashboard();
        Database db = db();
        assertNull(db.getLog());

        db.addLog("Driving", "3/4/2025 14:30");
        JSONObject row = db.getLog().get(0);
        // A new row has an empty smoke answer and empty strategies until it is updated.
        assertEquals("", row.getString("smokeCig"));
        assertEquals("", row.getString("strategies"));
        JSONObject report = TestApp.lastQueued("LogTrigger");
        // dataMode tells the reports apart: 1 for an add, 2 for an update and 3 for a delete, as
        // this test asserts in turn.
        assertEquals(1, report.getInt("dataMode"));
        assertEquals(row.getInt("logId"), report.getInt("logId"));
        // The stored 24-hour time is reported in a zero-padded 12-hour form, with two spaces
        // before the marker.
        assertEquals("03/04/2025 2:30  PM", report.getString("triggerTime"));

        db.updateLog(row.getInt("logId"), "Driving", "3/4/2025 14:30", "Yes", "Chew gum#Drink water");
        assertEquals("Chew gum#Drink water", db.getLog().get(0).getString("strategies"));
        assertEquals(2, TestApp.lastQueued("LogTrigger").getInt("dataMode"));

        db.deleteLog(row.getInt("logId"));
        assertNull(db.getLog());
        report = TestApp.lastQueued("LogTrigger");
        assertEquals(3, report.getInt("dataMode"));
        assertEquals("Yes", report.getString("smokeCig"));
        // The delete report carries the values the row last had, including the updated smoke
        // answer. For the strategies, only containment is checked.
        assertTrue(report.getString("strategies").contains("Drink water"));

        // Deleting a row that is not there reports nothing.
        db.deleteLog(99);
        // Three LogTrigger reports in all: one add, one update and one delete, with nothing for
        // the missing id.
        assertEquals(3, Collections.frequency(TestApp.queued(), "LogTrigger"));
    }

    @Test
    public void triggerListKeepsUserTriggersFirstAndIsStored() {
        TestApp.startDashboard();
        List<String> defaults = Arrays.asList(context().getResources().getStringArray(R.array.log_triggers));
        // Before any change, the list matches the log_triggers resource in its order.
        assertEquals(defaults, Globals.getTriggers());

        Globals.addTrigger("Walking the dog");
        Globals.addTrigger("Cleaning");
        // A repeated add is ignored rather than moved to the front, so Cleaning, the later new
        // name, stays first.
        Globals.addTrigger("Walking the dog");
        db().addStrategy("Walking the dog", "Take a walk");
        // Running init again reloads the list, so the asserts below prove it was stored and not
        // only held in memory.
        Globals.init(context());
        assertEquals(Arrays.asList("Cleaning", "Walking the dog"), Globals.getTriggers().subList(0, 2));
        assertEquals(defaults.size() + 2, Globals.getTriggers().size());
        // Added names count as user triggers and defaults do not.
        assertTrue(Globals.isUserTrigger(context(), "Walking the dog"));
        assertFalse(Globals.isUserTrigger(context(), "Feeling stressed"));

        // Deleting a user trigger queues MPDeleteTrigger as the last report and removes its
        // strategies from the database.
        Globals.deleteTrigger(context(), "Walking the dog");
        assertEquals("MPDeleteTrigger", TestApp.queued().get(TestApp.queued().size() - 1));
        assertNull(db().getStrategies("Walking the dog"));
        Globals.init(context());
        assertFalse(Globals.getTriggers().contains("Walking the dog"));
        assertEquals("Cleaning", Globals.getTriggers().getFirst());
    }
}
