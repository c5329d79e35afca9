/*
 * Launches the splash twice in one test to check the first-run path and the later-run path. The
 * first launch goes to HookActivity and queues an InitCx report, then an AppStatus report with
 * status 1. The second goes to DashboardActivity, keeps the same CX id and adds only one
 * AppStatus. What the first launch stores carries into the second.
 */
package edu.bridarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Opens the app and returns where the splash goes after its 3 s. */
    private Intent launch() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Finding no started activity after 2 s shows the splash waits longer than that. The extra
        // 1 s then reaches its 3 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchRegistersAndOnboardsLaterOnesGoToTheDashboard() throws Exception {
        assertEquals(HookActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(Arrays.asList("InitCx", "AppStatus"), TestApp.queued());
        assertEquals(Globals.getCXID(), TestApp.lastQueued("InitCx").getString("cxId"));
        // An empty previousCxId marks a first registration. After a reset, DashboardTest instead
        // expects the old id here.
        assertEquals("", TestApp.lastQueued("InitCx").getString("previousCxId"));
        assertEquals(1, TestApp.lastQueued("AppStatus").getInt("statusId"));

        String cxId = Globals.getCXID();
        assertEquals(DashboardActivity.class.getName(), launch().getComponent().getClassName());
        // The install keeps its id: a later launch reports its status only.
        assertEquals(cxId, Globals.getCXID());
        assertEquals(Arrays.asList("InitCx", "AppStatus", "AppStatus"), TestApp.queued());
    }
}
