/*
 * Runs each plan questionnaire (health, quit method, smoking history and motivation) through the
 * dashboard's editor by tapping rows and answering their dialogs, then checks the labels shown,
 * the values kept in Globals and the queued report. Saved answers are read back from a fresh
 * Globals.MPHealth, MPMethod, MPHistory or MPMotivation whose init loads them, and live answers on
 * a page that is still open are read from the matching Globals getter. The Contacts provider feeds
 * a fixed list of names to the motivation page's supporter pickers, with READ_CONTACTS either
 * granted up front or requested and answered through the shadow activity. The remaining tests pin
 * the pages' rules: exclusive none and won't-say rows, number ranges, follow-up questions hidden
 * and cleared by a No, and a method question that changes with the smoking status.
 */
package edu.bridarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The plan editor's questionnaires, run from the dashboard, and the rules they follow. */
@RunWith(RobolectricTestRunner.class)
public class PlanFormsTest {

    /**
     * Stand-in for the phone's contacts (Robolectric has none): answers the Phone query with the
     * display names the test puts in.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Static so a test can set the names before Robolectric creates the provider; the last
         * names set stay in place until a test sets them again.
         */
        static String[] names = {};

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and order, and returns every name in a one-column
         * cursor in the order given.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            for (String name : names) cursor.addRow(new Object[]{name});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Set by open, so every helper below needs open to have run first.
     */
    private DashboardActivity app;

    /** A first-time user opens on My Plan; the plan button opens the editor, then the section. */
    private void open(int section) {
        app = TestApp.startDashboard();
        TestApp.tap(TestApp.find(app, R.id.button_plan));
        TestApp.tap(TestApp.find(app, section));
    }

    /** Taps a row, sets the picker of its dialog and presses OK. */
    private void pick(int row, int value) {
        TestApp.tap(TestApp.find(app, row));
        // setValue does not fire the picker's change listener, so these dialogs are checked only
        // through the value they read when OK is pressed.
        TestApp.inDialog(NumberPicker.class).setValue(value);
        TestApp.ok();
    }

    /** Taps a row, types into the text dialog and presses its positive button. */
    private void type(int row, String text) {
        TestApp.tap(TestApp.find(app, row));
        TestApp.inDialog(EditText.class).setText(text);
        TestApp.ok();
    }

    /** Taps a row whose dialog holds the day/hour/minute template and sets its pickers. */
    private void pickTemplate(int row, int... values) {
        // The template's three pickers hold whatever the row asks for, not only a day, hour and
        // minute: history_6 with 1, 0, 2020 shows "1 Jan 2020", while history_7 with 3, 2 shows "3
        // Months". Pickers beyond the values given are left untouched.
        TestApp.tap(TestApp.find(app, row));
        View tree = TestApp.dialog().getWindow().getDecorView();
        int[] ids = {R.id.pick_day, R.id.pick_hour, R.id.pick_minute};
        for (int i = 0; i < values.length; i++) ((NumberPicker) tree.findViewById(ids[i])).setValue(values[i]);
        TestApp.ok();
    }

    private String text(int id) {
        return TestApp.text(app, id).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) TestApp.find(app, id)).isChecked();
    }

    private boolean shown(int id) {
        // isShown also needs every parent to be visible, so a row inside a hidden sub group reads
        // false.
        return TestApp.find(app, id).isShown();
    }

    @Test
    public void healthAnswersAreStoredAndCompleteTheSection() {
        open(R.id.plan_health);
        // Row h1 ticks high blood pressure and m6 ticks none for the mental group, as the stored
        // flags show.
        TestApp.tap(TestApp.find(app, R.id.h1));
        TestApp.tap(TestApp.find(app, R.id.m6));
        // The Yes/No pickers list Yes at 0 and No at 1.
        pick(R.id.medication, 1);
        pick(R.id.doctor, 0);
        assertEquals("No", text(R.id.text_med));
        assertEquals("Yes", text(R.id.text_doctor));
        TestApp.tap(TestApp.find(app, R.id.button_save));

        assertEquals("Update My Plan", TestApp.toolbar(app));
        // A fresh MPHealth loaded by init reads what the save stored, not the editor's live copy.
        Globals.MPHealth stored = new Globals.MPHealth();
        stored.init();
        assertTrue(stored.highBloodPressure && stored.noneMental && stored.isComplete());
        assertEquals("No", stored.medication);
        assertEquals("Yes", stored.doctor);
    }

    @Test
    public void quitMethodAsksCutDownForASmokerAndQueuesTheAnswers() throws Exception {
        open(R.id.plan_method);
        // For a smoker, the current question asks about cutting down rather than about a quit aid.
        assertEquals("Do you plan to cut down before your quit date?", text(R.id.current_q));
        pick(R.id.current_select, 1);
        pick(R.id.future_select, 0);
        assertEquals("No", text(R.id.current_text));
        assertEquals("Yes", text(R.id.future_text));
        TestApp.tap(TestApp.find(app, R.id.button_save));

        Globals.MPMethod stored = new Globals.MPMethod();
        stored.init();
        // The No picked at index 1 is stored as 0 and the Yes at index 0 as 1, while the report
        // sends the words.
        assertEquals(0, stored.cutdown);
        assertEquals(1, stored.futureAid);
        assertTrue(stored.isComplete());
        JSONObject sent = TestApp.lastQueued("MPQuitMethod");
        assertEquals("No", sent.getString("planToCutDown"));
        assertEquals("Yes", sent.getString("planUseQuitAid"));
    }

    @Test
    public void smokingHistoryWithBothQuitGroupsIsStoredAndQueued() throws Exception {
        open(R.id.plan_history);
        // Status index 0 is stored as statusArr[0]; the typed numbers are shown with units, and
        // the spend in a dollar format.
        pick(R.id.history_1, 0);
        type(R.id.history_2, "20");
        type(R.id.history_3, "8");
        type(R.id.history_4, "16");
        // The first follow-up group stays hidden until Yes is picked for history_5, and the second
        // until Yes is picked for history_8.
        assertFalse(shown(R.id.sub1));
        pick(R.id.history_5, 0);
        assertTrue(shown(R.id.sub1));
        pickTemplate(R.id.history_6, 1, 0, 2020);
        pickTemplate(R.id.history_7, 3, 2);
        assertFalse(shown(R.id.sub2));
        pick(R.id.history_8, 0);
        assertTrue(shown(R.id.sub2));
        pickTemplate(R.id.history_9, 1, 3);
        pickTemplate(R.id.history_10, 1, 0, 2015);
        assertEquals("20 cigs", text(R.id.text2));
        assertEquals("$8.00", text(R.id.text3));
        assertEquals("16 years old", text(R.id.text4));
        assertEquals("1 Jan 2020", text(R.id.text6));
        assertEquals("3 Months", text(R.id.text7));
        assertEquals("1 Year", text(R.id.text9));
        assertEquals("1 Jan 2015", text(R.id.text10));
        TestApp.tap(TestApp.find(app, R.id.button_save));

        Globals.MPHistory stored = new Globals.MPHistory();
        stored.init();
        assertEquals(Globals.MPHistory.statusArr[0], stored.status);
        // Yes to both quit questions is stored as 1 in everQuit and in longerQuit.
        assertEquals(1, stored.everQuit);
        assertEquals(1, stored.longerQuit);
        assertTrue(stored.isComplete());
        JSONObject sent = TestApp.lastQueued("MPSmokeHist");
        assertEquals(20, sent.getInt("cigPerDay"));
        // The report sends dates as month/day/year with a midnight time, unlike the day,
        // month-name and year label on screen.
        assertEquals("01/01/2020 12:00  AM", sent.getString("lastQuitWhen"));
        assertEquals("1 Year", sent.getString("longerQuitLen"));
    }

    @Test
    public void motivationTakesReasonsLevelsAndSupportersFromContacts() throws Exception {
        // The names are given unsorted; the picks below show the picker lists them as Bob, Zoe,
        // adam, uppercase before lowercase, as plain string order puts them.
        Contacts.names = new String[]{"Zoe", "adam", "Bob"};
        // Registering under ContactsContract.AUTHORITY routes the page's contacts query to the
        // provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Granting in advance lets the contact rows open their pickers at once, without the
        // permission request that the next test covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        open(R.id.plan_motivation);
        type(R.id.reason1, "Save money");
        type(R.id.reason2, "My kids");
        type(R.id.reason3, "Breathe");
        // Confidence index 1 stores "Confident", and support index 0 stores "A lot".
        pick(R.id.confidence, 1);
        pick(R.id.support, 0);
        pick(R.id.contact1, 0);
        pick(R.id.contact2, 1);
        pick(R.id.contact3, 2);
        assertEquals("Bob", text(R.id.textc1));
        TestApp.tap(TestApp.find(app, R.id.button_save));

        Globals.MPMotivation stored = new Globals.MPMotivation();
        stored.init();
        assertEquals("My kids", stored.reason2);
        assertEquals("Confident", stored.confidence);
        assertEquals("A lot", stored.support);
        assertEquals("Zoe", stored.contact2);
        assertEquals("adam", stored.contact3);
        assertTrue(stored.isComplete());
        JSONObject sent = TestApp.lastQueued("MPMotivation");
        assertEquals("Save money", sent.getString("reason1"));
        // A chosen supporter is flagged with 1 in the report, as person3Selected shows for the
        // third slot.
        assertEquals(1, sent.getInt("person3Selected"));
    }

    @Test
    public void grantingContactsOpensThePickerOfTheTappedSlot() {
        Contacts.names = new String[]{"Ann", "Ben"};
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // READ_CONTACTS is not granted here, so tapping a contact row starts the system permission
        // request instead of a picker.
        open(R.id.plan_motivation);
        TestApp.tap(TestApp.find(app, R.id.contact2));
        ShadowActivity shadow = shadowOf(app);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());

        // The system grants and answers the fragment that asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // receiveResult hands the permission answer back through the activity, and idle lets the
        // page react and open its dialog.
        shadow.receiveResult(request, android.app.Activity.RESULT_OK, answer);
        TestApp.idle();
        assertNotNull("the tapped slot's picker opens", TestApp.dialog());
        TestApp.inDialog(NumberPicker.class).setValue(1);
        TestApp.ok();

        // Only the tapped second slot is filled: index 1 of Ann, Ben is Ben, and the first slot
        // stays null.
        assertEquals("Ben", text(R.id.textc2));
        assertEquals("Ben", Globals.getMotivation().contact2);
        assertNull(Globals.getMotivation().contact1);
    }

    @Test
    public void noneAndWontSayExcludeTheOtherRowsOfTheirGroup() {
        open(R.id.plan_health);
        // h1 and h2 are ordinary rows; h5 is the health group's none row, which clears them, and
        // h6 is its won't-say row, which clears h5.
        TestApp.tap(TestApp.find(app, R.id.h1));
        TestApp.tap(TestApp.find(app, R.id.h2));
        TestApp.tap(TestApp.find(app, R.id.h5));
        assertTrue(checked(R.id.ch5) && !checked(R.id.ch1) && !checked(R.id.ch2));
        TestApp.tap(TestApp.find(app, R.id.h6));
        assertTrue(checked(R.id.ch6) && !checked(R.id.ch5));
        // Ticking an ordinary row clears the won't-say row, and tapping a ticked row unticks it.
        TestApp.tap(TestApp.find(app, R.id.h3));
        TestApp.tap(TestApp.find(app, R.id.h4));
        assertTrue(checked(R.id.ch3) && checked(R.id.ch4) && !checked(R.id.ch6));
        TestApp.tap(TestApp.find(app, R.id.h3));
        assertTrue(checked(R.id.ch4) && !checked(R.id.ch3));

        // In the mental group, m7 and m6 are the exclusive rows and each clears the other; ticking
        // the ordinary m5 clears m6.
        TestApp.tap(TestApp.find(app, R.id.m1));
        TestApp.tap(TestApp.find(app, R.id.m7));
        assertTrue(checked(R.id.cm7) && !checked(R.id.cm1));
        TestApp.tap(TestApp.find(app, R.id.m6));
        assertTrue(checked(R.id.cm6) && !checked(R.id.cm7));
        TestApp.tap(TestApp.find(app, R.id.m5));
        assertTrue(checked(R.id.cm5) && !checked(R.id.cm6));

        // The editor's live MPHealth already holds the ticks: the rows left ticked show up as
        // stroke and alcohol being true, while heartAttack and every none and won't-say flag are
        // false.
        Globals.MPHealth health = Globals.getHealth();
        assertTrue(health.stroke && health.alcohol);
        assertFalse(health.heartAttack || health.noneHealth || health.wontHealth || health.noneMental || health.wontMental);
    }

    @Test
    public void historyNumbersOutsideTheirRangesAreRejected() {
        open(R.id.plan_history);
        // Each entry is outside its range, so nothing is stored: the values stay -1, meaning
        // unanswered, and the labels stay empty.
        type(R.id.history_2, "100");
        type(R.id.history_3, "101");
        type(R.id.history_4, "0");
        Globals.MPHistory history = Globals.getHistory();
        assertEquals(-1, history.perDay);
        assertEquals(-1, history.spend);
        assertEquals(-1, history.ageStarted);
        assertEquals("", text(R.id.text2) + text(R.id.text3) + text(R.id.text4));

        // The accepted bounds are inclusive: 0 cigarettes and $100 pass where 100 per day and $101
        // failed, and age takes 99 but not 0 or 100, so the last entry leaves 99.
        type(R.id.history_2, "0");
        type(R.id.history_3, "100");
        type(R.id.history_4, "99");
        type(R.id.history_4, "100");
        assertEquals(0, Globals.getHistory().perDay);
        assertEquals(100, Globals.getHistory().spend);
        assertEquals(99, Globals.getHistory().ageStarted);
        assertEquals("99 years old", text(R.id.text4));

        // More digits than a number holds are rejected the same way.
        for (int row : new int[]{R.id.history_2, R.id.history_3, R.id.history_4})
            type(row, "99999999999");
        assertEquals(0, Globals.getHistory().perDay);
        assertEquals(100, Globals.getHistory().spend);
        assertEquals(99, Globals.getHistory().ageStarted);
    }

    @Test
    public void noToAQuitClearsTheAnswersThatFollowIt() {
        open(R.id.plan_history);
        pick(R.id.history_5, 0);
        pickTemplate(R.id.history_7, 2, 1);
        pick(R.id.history_8, 0);
        pickTemplate(R.id.history_9, 5, 0);

        // No to history_8 hides the second group and clears its length, but the first group's
        // answer stays.
        pick(R.id.history_8, 1);
        assertFalse(shown(R.id.sub2));
        assertEquals("", text(R.id.text9));
        assertNull(Globals.getHistory().longerQuitLen);
        assertEquals("2 Weeks", Globals.getHistory().lastQuitLen);

        pick(R.id.history_8, 0);
        pickTemplate(R.id.history_9, 5, 0);
        // No to history_5 clears both groups: everQuit becomes 0, longerQuit goes back to -1 and
        // both lengths become null.
        pick(R.id.history_5, 1);
        assertFalse(shown(R.id.sub1));
        Globals.MPHistory history = Globals.getHistory();
        assertEquals(0, history.everQuit);
        assertEquals(-1, history.longerQuit);
        assertNull(history.lastQuitLen);
        assertNull(history.longerQuitLen);
        assertEquals("", text(R.id.text7) + text(R.id.text8) + text(R.id.text9));
    }

    @Test
    public void aStatusOfNotSmokingAsksTheAidQuestionWhoseYesHidesTheFutureRow() {
        open(R.id.plan_history);
        // Status index 3 makes the method page ask about a current quit aid instead of about
        // cutting down.
        pick(R.id.history_1, 3);
        TestApp.tap(TestApp.find(app, R.id.button_save));
        TestApp.tap(TestApp.find(app, R.id.plan_method));
        assertEquals("Are you using a quit aid now?", text(R.id.current_q));
        pick(R.id.future_select, 0);
        // Yes to the current aid hides the future row and resets futureAid to -1, yet the page
        // still counts as complete.
        pick(R.id.current_select, 0);
        assertFalse(shown(R.id.future));
        assertEquals(-1, Globals.getMethod().futureAid);
        assertTrue(Globals.getMethod().isComplete());
        // Switching to No shows the future row again with no answer, so the section stays
        // incomplete until it is answered anew.
        pick(R.id.current_select, 1);
        assertTrue(shown(R.id.future));
        assertEquals(0, Globals.getMethod().currentAid);
        assertEquals("", text(R.id.future_text));
        assertFalse(Globals.getMethod().isComplete());
    }
}
