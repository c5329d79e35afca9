package edu.bridarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test helpers: start the dashboard as a later launch does, find views, answer dialogs, and read
 * the queued reports.
 */
class TestApp {

    /** Globals.init as MainActivity runs it, then DashboardActivity as the splash starts it. */
    static DashboardActivity startDashboard() {
        Globals.init(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    static View find(DashboardActivity activity, int id) {
        return activity.findViewById(R.id.display).findViewById(id);
    }

    static TextView text(DashboardActivity activity, int id) {
        return (TextView) find(activity, id);
    }

    static String toolbar(DashboardActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView_toolbar)).getText().toString();
    }

    static void tap(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view of that type in the latest dialog, such as its EditText or NumberPicker. */
    static <T extends View> T inDialog(Class<T> type) {
        return first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** A finger event at x on the view, as the view's touch listener receives it. */
    static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Turns a wheel as a finger does: the value changes and the picker's listener is told. */
    static void turn(NumberPicker picker, int value) {
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        idle();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the latest dialog, such as DialogInterface.BUTTON_POSITIVE. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The names of the queued reports in tb_network, oldest first, such as "AppStatus". */
    static List<String> queued() {
        List<String> names = new ArrayList<>();
        List<JSONObject> rows = new Database(RuntimeEnvironment.getApplication()).getNetworks();
        if (rows != null)
            for (JSONObject row : rows) {
                String url = row.optString("APIUrl");
                names.add(url.substring(url.lastIndexOf('/') + 1));
            }
        return names;
    }

    /** The body of the last queued report with that name. */
    static JSONObject lastQueued(String name) throws Exception {
        JSONObject found = null;
        List<JSONObject> rows = new Database(RuntimeEnvironment.getApplication()).getNetworks();
        if (rows != null)
            for (JSONObject row : rows)
                if (row.optString("APIUrl").endsWith("/" + name))
                    found = new JSONObject(row.optString("content"));
        return found;
    }

    /** The stored row of a trigger's strategy with that name, or null. */
    static JSONObject strategy(String trigger, String name) {
        List<JSONObject> rows = new Database(RuntimeEnvironment.getApplication()).getStrategies(trigger);
        if (rows != null)
            for (JSONObject row : rows)
                if (row.optString("strategyName").equals(name))
                    return row;
        return null;
    }

    /** Stores the four questionnaires as their editor pages save them. */
    static void answerQuestionnaires(boolean motivation, boolean history, boolean health, boolean method) {
        Globals.init(RuntimeEnvironment.getApplication());
        if (motivation) {
            Globals.MPMotivation m = Globals.getMotivation();
            m.reason1 = "My kids";
            m.confidence = Globals.MPMotivation.confidenceLevels[0];
            m.support = Globals.MPMotivation.supportLevels[1];
            m.update();
        }
        if (history) {
            Globals.MPHistory h = Globals.getHistory();
            h.status = Globals.MPHistory.statusArr[0];
            h.perDay = 10;
            h.spend = 8;
            h.ageStarted = 16;
            h.everQuit = 0;
            h.update();
        }
        if (health) {
            Globals.MPHealth h = Globals.getHealth();
            h.noneHealth = true;
            h.noneMental = true;
            h.medication = "No";
            h.doctor = "Yes";
            h.update();
        }
        if (method) {
            Globals.MPMethod m = Globals.getMethod();
            m.cutdown = 1;
            m.futureAid = 1;
            m.update();
        }
    }

    /** A quit date a number of days from today's local midnight, as DateFragment stores it. */
    static void quitDateInDays(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        Globals.updateQuitDate(c.getTime());
    }
}
