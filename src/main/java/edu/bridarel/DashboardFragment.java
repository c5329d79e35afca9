/*
 * Builds the Dashboard tab's root page. It reads the quit date from Globals and either shows the
 * new-plan prompt when there is none, or counts whole days between that date and today. The sign
 * of that count picks the quit-day, days-since or countdown text. The AppFragment overrides give
 * the page its title and keep the back arrow hidden.
 */
package edu.bridarel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Root page of the Dashboard tab: where the user stands against the quit date.
 */
public class DashboardFragment extends AppFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        TextView text = (TextView) view.findViewById(R.id.text);

        Date quitDate = Globals.getQuitDate();
        // A null quit date means no plan has been made, so the page stops here and shows only the
        // prompt.
        if (quitDate == null) {
            text.setText(R.string.newplan);
            return view;
        }

        // Whole days from the quit date to local midnight today, as on the quitting page.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
        Date current = new Date();
        try {
            // Formatting and then parsing through a date-only pattern drops the time of day,
            // leaving local midnight today. If parsing fails, current keeps the present time of
            // day.
            current = format.parse(format.format(current));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rounding rather than truncating absorbs days of 23 or 25 hours. For example, a quit date
        // three midnights back gives 259200000 / 86400000 = 3.0, which becomes 3.
        int difference = (int) Math.round((current.getTime() - quitDate.getTime()) / (1000.0 * 60 * 60 * 24));

        // Zero is the quit day and a positive count is days since quitting. A negative count is a
        // countdown, shown as its absolute value. A count of one, either way, takes the singular
        // "1 day."
        if (difference == 0)
            text.setText(R.string.QP_QUITTING_CPD3);
        else if (difference > 0)
            text.setText(getString(R.string.QP_QUITTING_CPD2) + (difference == 1 ? " 1 day." : " " + difference + " days."));
        else
            text.setText(getString(R.string.dashboard_countdown) + (difference == -1 ? " 1 day." : " " + -difference + " days."));
        return view;
    }

    @Override
    public int getTitleId() {
        return R.string.dashboard;
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }
}
