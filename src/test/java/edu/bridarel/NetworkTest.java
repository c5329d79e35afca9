/*
 * Robolectric tests of the app's server calls against a stub API server run as a separate java
 * process from stubs/api-server. startServer launches it and checks its first output line. A
 * daemon thread then moves each later line into lines, and received pulls a given count so tests
 * can assert which calls arrived, in what order and with what JSON bodies. Calls that cannot be
 * sent or are refused are kept in the app's queue, read through TestApp.queued, and resent after a
 * later successful call. stopServer ends the process after every test.
 */
package edu.bridarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Network against the stand-in for the study server (stubs/api-server), which the test JVM
 * reaches as api.example (pom.xml's argLine). Each test starts it when it needs it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the reader thread and drained by received; the blocking queue lets received wait
     * with a timeout across threads.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Stays null in a test that never starts the server; stopServer checks for that.
     */
    private Process server;

    private void startServer() throws Exception {
        // Runs ApiServer.java in source-file mode with the running JVM's java and passes it the
        // .p12 keystore; stderr is merged so a startup error appears as the first line.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dfile.encoding=UTF-8", "stubs/api-server/ApiServer.java", "stubs/api-server/api.example.p12")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the process prints its first line; null means it exited before printing
        // anything.
        String first = out.readLine();
        assertTrue("the stand-in did not start: " + first, first != null && first.startsWith("ApiServer"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                // the stand-in stopped
            }
        });
        // As a daemon the reader cannot keep the JVM alive, and its loop ends when the stream
        // closes after destroy.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the stand-in and launches the app, taking the launch's InitCx and AppStatus. */
    private void launchWithServer() throws Exception {
        startServer();
        Globals.init(app);
        // Consuming the launch's two calls makes the next received start with the test's own
        // calls.
        received(2);
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for exit makes sure the process is gone before the next test starts another.
            server.waitFor();
        }
    }

    /** The next count lines the stand-in printed: "Name {body}", or "400 Name {body}" when it refused one. */
    private List<String> received(int count) throws Exception {
        List<String> got = new ArrayList<>();
        // Each line may take up to 10 seconds, and the loop stops early on a timeout, so fewer
        // than count lines can come back.
        for (String line; got.size() < count && (line = lines.poll(10, TimeUnit.SECONDS)) != null; ) got.add(line);
        // One more short wait catches an unexpected extra call, so a test asking for received(1)
        // after two calls gets both lines and its equality check fails.
        String extra = lines.poll(200, TimeUnit.MILLISECONDS);
        if (extra != null) got.add(extra);
        return got;
    }

    private static List<String> names(List<String> lines) {
        List<String> names = new ArrayList<>();
        // The name is everything before " {", so a refused call yields "400 InitCx"; a line
        // without " {" makes substring throw.
        for (String line : lines) names.add(line.substring(0, line.indexOf(" {")));
        return names;
    }

    private JSONObject body(String line) throws Exception {
        return new JSONObject(line.substring(line.indexOf(" {") + 1));
    }

    /**
     * The strategyDesc of each entry of a LogTrigger body's strategies. Android's JSONObject.put
     * keeps the ArrayList as it is and writes its toString, so the list arrives as one string.
     */
    private static List<String> strategies(JSONObject body) throws Exception {
        JSONArray list = new JSONArray(body.getString("strategies"));
        List<String> descs = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) descs.add(list.getJSONObject(i).getString("strategyDesc"));
        return descs;
    }

    @Test
    public void aCallMadeWhileTheServerIsDownIsQueuedAndSentAgainAfterTheNextSuccess() throws Exception {
        // No server is running yet, so the launch's InitCx and AppStatus fail and are queued,
        // followed by the LogTrigger from addLog.
        Globals.init(app);
        new Database(app).addLog("Feeling bored", "3/5/2024 14:30");
        assertEquals(List.of("InitCx", "AppStatus", "LogTrigger"), TestApp.queued());
        // Entry 2 is the LogTrigger's stored content, later compared character for character with
        // what the server receives.
        String log = new Database(app).getNetworks().get(2).getString("content");

        startServer();
        Globals.init(app); // a later launch: AppStatus goes through, then the queue oldest first
        List<String> got = received(4);
        // The new launch's own AppStatus arrives first, followed by the queued calls.
        assertEquals(List.of("AppStatus", "InitCx", "AppStatus", "LogTrigger"), names(got));
        assertEquals("LogTrigger " + log, got.get(3));
        assertEquals(List.of(), TestApp.queued());
    }

    @Test
    public void theServerReceivesTheLogTimeModeAndStrategiesAndTheQuitDatesAsTheAppFormatsThem() throws Exception {
        launchWithServer();
        Database db = new Database(app);
        db.addLog("Feeling bored", "3/5/2024 14:30");
        JSONObject added = body(received(1).get(0));
        // "3/5/2024 14:30" arrives zero-padded in 12-hour form with two spaces before PM; dataMode
        // is 1 for an added log and 2 for an edit, and a log without strategies sends an empty
        // string.
        assertEquals("03/05/2024 2:30  PM", added.getString("triggerTime"));
        assertEquals(1, added.getInt("dataMode"));
        assertEquals("", added.getString("strategies"));
        int logId = added.getInt("logId");
        // The strategies argument is split on '#', so "Drink water#Chew gum" arrives as two
        // entries.
        db.updateLog(logId, "Feeling bored", "3/5/2024 9:05", "No", "Drink water#Chew gum");
        // This text has commas and parentheses but no '#', and it must arrive as one entry.
        String social = "Go on social media (Facebook, Snapchat, Instagram, etc.)";
        db.updateLog(logId, "Feeling bored", "3/5/2024 9:05", "No", social);
        List<String> got = received(2);
        JSONObject edited = body(got.get(0));
        assertEquals("03/05/2024 9:05  AM", edited.getString("triggerTime"));
        assertEquals(2, edited.getInt("dataMode"));
        assertEquals(logId, edited.getInt("logId"));
        assertEquals(List.of("Drink water", "Chew gum"), strategies(edited));
        assertEquals(List.of(social), strategies(body(got.get(1))));

        Globals.MPHistory history = Globals.getHistory();
        history.everQuit = 1;
        history.lastQuitWhen = "5 Mar 2024";
        history.longerQuitWhen = "20 Dec 2023";
        new Network(app).mpSmokeHistAPI();
        JSONObject hist = body(received(1).get(0));
        // Dates stored as "5 Mar 2024" are sent as that day at midnight in the same format as
        // trigger times.
        assertEquals("03/05/2024 12:00  AM", hist.getString("lastQuitWhen"));
        assertEquals("12/20/2023 12:00  AM", hist.getString("longerQuitWhen"));
        assertEquals(0, hist.getInt("everQuit"));
        assertEquals(List.of(), TestApp.queued());
    }

    @Test
    public void aCallIsQueuedOfflineOrWhenRefusedAndOnlyWhatTheServerTakesLeavesTheQueue() throws Exception {
        launchWithServer();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The Robolectric default network is kept so it can be restored before the call that must
        // reach the server.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the call is queued without any request reaching the server.
        new Network(app).phoneCallAPI(); // no network: not even tried
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // An Ethernet connection counts as neither wifi nor mobile, so this call is also only
        // queued.
        new Network(app).appStatusAPI(3); // connected, but neither wifi nor mobile
        shadowOf(cm).setActiveNetworkInfo(mobile);
        new Network(app).initCxAPI("", null, null); // no cxId: the stand-in answers 400
        // The server reports the refusal with a "400 " prefix, and the refused call joins the
        // queue.
        assertEquals(List.of("400 InitCx"), names(received(1)));
        assertEquals(List.of("PhoneCall", "AppStatus", "InitCx"), TestApp.queued());

        new Network(app).feedbackAPI("Thanks");
        // Feedback succeeds and triggers resending the queue in order; InitCx is refused again and
        // is the only call left queued.
        assertEquals(List.of("Feedback", "PhoneCall", "AppStatus", "400 InitCx"), names(received(4)));
        assertEquals(List.of("InitCx"), TestApp.queued());
    }

    @Test
    public void feedbackWithAccentedLettersArrivesAsTyped() throws Exception {
        launchWithServer();
        // setup drives the activity through its start-up lifecycle, so its feedback button is
        // ready to tap.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        TestApp.tap(menu.findViewById(R.id.button_feedback));
        TestApp.inDialog(EditText.class).setText("Merci, señor");
        TestApp.ok();
        // The ñ survives because the server runs with UTF-8 file encoding and startServer reads
        // its output as UTF-8.
        assertEquals("Merci, señor", body(received(1).get(0)).getString("userFeedback"));
    }
}
