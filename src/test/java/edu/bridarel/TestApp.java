package edu.bridarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
}
