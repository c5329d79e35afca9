/*
 * Builds the quit-plan area: a hub of six section icons and one editor screen per section,
 * navigated with DashboardActivity pushFragment and popFragment. The health, method, history and
 * motivation editors each clone a shared section object from Globals, change the clone through
 * dialogs, and after each accepted answer merge it back and call update; all but health also call
 * a Network method. The quit-date editor writes through Globals.updateQuitDate, and the trigger
 * screens read and write triggers and strategies through Database and Globals, listing suggested
 * items first. Save buttons repeat the last merge and pop the screen.
 */
package edu.bridarel;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Hub of the plan: one icon per section, each opening that section's editor, with the icon image
 * showing whether the section is filled in.
 */
public class PlanFragment extends AppFragment {
    public int getTitleId() {
        return R.string.updateplan;
    }

    /**
     * Every icon starts with the layout's default image and switches to the section image only
     * when its condition holds. Each tap creates a new editor fragment and pushes it, so no editor
     * instance is reused between visits.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myplan_plan, container, false);
        // Opened here only for the hasSuggestedTrigger check and closed before returning; none of
        // the listeners below read it, which is why closing it at the end of this method is
        // possible.
        final Database db = new Database(getContext());
        ImageView motivationIcon = (ImageView) view.findViewById(R.id.plan_motivation);
        // Completion comes from the shared Globals section objects and is read once, when this
        // view is created, not when an editor returns.
        if (Globals.getMotivation().isComplete()) motivationIcon.setImageResource(R.mipmap.ic_motivation);
        motivationIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((DashboardActivity) getActivity()).pushFragment(new MotivationFragment());
            }
        });
        // The history, health and method icons follow the same pattern as motivation: isComplete
        // on the Globals object picks the filled image.
        ImageView historyIcon = (ImageView) view.findViewById(R.id.plan_history);
        if (Globals.getHistory().isComplete()) historyIcon.setImageResource(R.mipmap.ic_history);
        historyIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((DashboardActivity) getActivity()).pushFragment(new HistoryFragment());
            }
        });
        ImageView healthIcon = (ImageView) view.findViewById(R.id.plan_health);
        if (Globals.getHealth().isComplete()) healthIcon.setImageResource(R.mipmap.ic_health);
        healthIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((DashboardActivity) getActivity()).pushFragment(new HealthFragment());
            }
        });
        ImageView methodIcon = (ImageView) view.findViewById(R.id.plan_method);
        if (Globals.getMethod().isComplete()) methodIcon.setImageResource(R.mipmap.ic_quitmethod);
        methodIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((DashboardActivity) getActivity()).pushFragment(new MethodFragment());
            }
        });
        ImageView triggerIcon = (ImageView) view.findViewById(R.id.plan_trigger);
        // The trigger icon depends on Database.hasSuggestedTrigger rather than on a Globals flag,
        // which is why the database has to be open here.
        if (db.hasSuggestedTrigger()) triggerIcon.setImageResource(R.mipmap.ic_trigger);
        triggerIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((DashboardActivity) getActivity()).pushFragment(new TriggerFragment());
            }
        });
        ImageView quitDateIcon = (ImageView) view.findViewById(R.id.plan_quitdate);
        // The quit-date icon counts as done whenever getQuitDate returns non-null; no other check
        // is made on the date.
        if (Globals.getQuitDate() != null) quitDateIcon.setImageResource(R.mipmap.ic_quitdate);
        quitDateIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((DashboardActivity) getActivity()).pushFragment(new DateFragment());
            }
        });
        // Safe point to release the database because every listener above only pushes fragments.
        db.close();
        return view;
    }

    /**
     * Editor for the single quit date: three pickers for day, month and year, corrected live so no
     * impossible day stays selected, and written back on Save.
     */
    public static class DateFragment extends AppFragment {
        public int getTitleId() {
            return R.string.quitdate;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_myplan_plan_date, container, false);
            // Info icon: shows a centred explanation dialog whose text depends on the stored
            // smoking status.
            view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    String status = Globals.getHistory().status;
                    String[] statusArr = Globals.MPHistory.statusArr;
                    // When the status equals the fourth or fifth entry of statusArr the second
                    // message is shown, otherwise the first; the null check covers a history where
                    // no status has been chosen yet, which falls back to the first message.
                    if (status!= null && (status.equals(statusArr[3])||status.equals(statusArr[4])))
                        builder.setMessage(R.string.quitdate_msg2);
                    else
                        builder.setMessage(R.string.quitdate_msg);
                    // A null listener on the positive button just dismisses the dialog.
                    builder.setPositiveButton("OK", null);
                    ((TextView)builder.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                }
            });
            // Day picker allows 1 to 31 for every month; the change listener below pulls it back
            // for shorter months.
            final NumberPicker day = (NumberPicker) view.findViewById(R.id.pick_day);
            day.setMinValue(1);
            day.setMaxValue(31);
            final NumberPicker month = (NumberPicker) view.findViewById(R.id.pick_month);
            // Month values are 0 to 11 to match Calendar.MONTH, so the stored date can be loaded
            // directly; the save path adds 1 when building the text to parse.
            month.setMinValue(0);
            month.setMaxValue(11);
            month.setDisplayedValues(new String[]{ "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" });
            final NumberPicker year = (NumberPicker) view.findViewById(R.id.pick_year);
            // Year range 2000 to 3000 with wrapping turned off, so scrolling past either end stops
            // instead of jumping to the other end.
            year.setMinValue(2000);
            year.setMaxValue(3000);
            year.setWrapSelectorWheel(false);
            // Calendar starts at the current time and is moved to the stored quit date only when
            // one exists, so a first visit opens on today.
            Calendar calendar = Calendar.getInstance();
            Date quitdate = Globals.getQuitDate();
            if (quitdate != null) calendar.setTime(quitdate);
            day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
            month.setValue(calendar.get(Calendar.MONTH));
            year.setValue(calendar.get(Calendar.YEAR));
            // One listener is shared by all three pickers. After any change it reads the full date
            // and lowers the day until a non-lenient parse accepts it. Example: month February in
            // a non-leap year with day 31 fails at 31, 30 and 29 and settles on 28; day 31 in a
            // 30-day month settles on 30.
            NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int prev, int curr) {
                    int d = day.getValue();
                    // Adds 1 because the picker index is 0-based while the yyyy-MM-dd pattern
                    // reads months from 1.
                    int m = month.getValue() + 1;
                    int y = year.getValue();
                    // The pattern parses unpadded numbers as well, so a text such as year-4-7 is
                    // accepted without zero padding.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    // Non-lenient mode makes an out-of-range day throw instead of rolling over
                    // into the next month, which is what drives the correction loop.
                    df.setLenient(false);
                    // Ends because every month has at least 28 days and d only decreases, so at
                    // worst three failed attempts precede a valid day.
                    while (true) {
                        try {
                            df.parse(y + "-" + m + "-" + d);
                            break;
                        } catch (ParseException e) {
                            --d;
                            // Moves the picker to the lowered day on every failed attempt so the
                            // screen shows the corrected value once the loop ends.
                            day.setValue(d);
                        }
                    }
                }
            };
            day.setOnValueChangedListener(listener);
            month.setOnValueChangedListener(listener);
            year.setOnValueChangedListener(listener);
            // Save builds the same year-month-day text; the parser here keeps its default lenient
            // mode, which is enough because the listener has already corrected the day.
            view.findViewById(R.id.quitdate_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int d = day.getValue();
                    int m = month.getValue() + 1;
                    int y = year.getValue();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        // The date is stored locally first and only then sent with mpQuitDateAPI;
                        // if parsing throws, neither happens and the old date stays.
                        Globals.updateQuitDate(df.parse(y + "-" + m + "-" + d));
                        (new Network(getContext())).mpQuitDateAPI();
                    } catch (ParseException e) {
                        // A parse failure is only logged; the finally block still closes the
                        // screen, so the user sees no error.
                        e.printStackTrace();
                    } finally {
                        ((DashboardActivity) getActivity()).popFragment();
                    }
                }
            });
            return view;
        }
    }

    /**
     * Read-only summary of the trigger plan: for every trigger it lists the strategies currently
     * flagged as suggested, grouped under a header naming the trigger.
     */
    public static class TriggerFragment extends AppFragment {
        public int getTitleId() {
            return R.string.triggerstrat2;
        }

        /**
         * Builds the summary once when the view is created; editing happens on SelectFragment,
         * reached through the edit button.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_myplan_plan_trigger, container, false);
            // Info icon opens a centred explanation dialog, built the same way as on the other
            // plan screens.
            view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.triggers_msg);
                    builder.setPositiveButton("OK", null);
                    ((TextView)builder.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                }
            });
            Database db = new Database(getContext());
            LinearLayout list = (LinearLayout) view.findViewById(R.id.list);
            // Without any suggested trigger the list stays empty and only the edit button does
            // anything.
            if (db.hasSuggestedTrigger()) {
                // Triggers come from Globals in its own order, and the sections appear in that
                // order.
                for (String trigger : Globals.getTriggers()) {
                    ArrayList<JSONObject> strategies = db.getStrategies(trigger);
                    // A trigger with no strategy list is skipped entirely, header included.
                    if (strategies == null) continue;
                    ArrayList<String> suggestedStrategies = new ArrayList<>();
                    // optInt gives 0 for a missing suggested field, so such strategies are treated
                    // as not suggested; only a value of exactly 1 counts.
                    for (JSONObject strategy : strategies) if (strategy.optInt("suggested") == 1) suggestedStrategies.add(strategy.optString("strategyName"));
                    // Skipping here means a header is added only when at least one strategy item
                    // will follow it.
                    if (suggestedStrategies.size() == 0) continue;
                    // Header and item templates are inflated with no parent and then attached by
                    // addView, so the list keeps the order in which they are added.
                    View header = inflater.inflate(R.layout.template_section_header, null, false);
                    ((TextView) header.findViewById(R.id.title)).setText(trigger);
                    list.addView(header);
                    for (String strategyName : suggestedStrategies) {
                        View item = inflater.inflate(R.layout.template_strategy, null, false);
                        ((TextView) item.findViewById(R.id.textView)).setText(strategyName);
                        list.addView(item);
                    }
                }
            }
            // Closed before the edit listener is set up, which does not need the database.
            db.close();
            // The edit button opens the trigger selection screen, from which triggers and their
            // strategies are changed.
            view.findViewById(R.id.button_edit).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((DashboardActivity) getActivity()).pushFragment(new SelectFragment());
                }
            });
            return view;
        }

        /**
         * Selection screen listing every trigger: suggested ones first, user-added ones deletable
         * by button or swipe, and a dialog for adding new triggers with default strategies.
         */
        public static class SelectFragment extends AppFragment {
            public int getTitleId() {return R.string.select_trigger;}

            /**
             * Fills the list once on creation; every later add or delete calls updateList again,
             * because rows are rebuilt rather than changed in place.
             */
            public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.fragment_myplan_plan_trigger_select, container, false);
                Database db = new Database(getContext());
                final LinearLayout list = (LinearLayout) view.findViewById(R.id.list);
                updateList(inflater, list, db);
                // The add button opens a dialog with a filtered text field for the new trigger's
                // name.
                view.findViewById(R.id.trigger_add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText et = new EditText(getContext());
                        // Two filters run in order: a 48-character cap, then a check that rejects
                        // the whole inserted chunk if any character is not a letter, digit or
                        // space. Returning null keeps the chunk as typed, returning an empty
                        // string drops it, so pasting ab-c inserts nothing at all.
                        et.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(48),
                                new InputFilter() {
                                    public CharSequence filter(CharSequence src, int start, int end, Spanned d, int dstart, int dend) {
                                        for (; start < end; start++)
                                            if (Character.isLetterOrDigit(src.charAt(start)) || src.charAt(start) == ' ') continue;
                                            else return "";
                                        return null;
                                    }
                                }
                        });
                        // The dialog's text field is the only content; OK adds the trigger and
                        // Cancel just closes.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("New Trigger");
                        builder.setView(et);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Names made only of spaces are ignored, but an accepted name is
                                // stored untrimmed, so leading or trailing spaces stay part of it.
                                if (et.getText().toString().trim().length() > 0) {
                                    // Registers the name in Globals first, then seeds it in the
                                    // database with one strategy per entry of the
                                    // default_strategies resource array.
                                    Globals.addTrigger(et.getText().toString());
                                    Database db = new Database(getContext());
                                    String[] defaultStrategies = getContext().getResources().getStringArray(R.array.default_strategies);
                                    for (String s : defaultStrategies)
                                        db.addStrategy(et.getText().toString(), s);
                                    db.close();
                                    // Rebuilds the list so the new trigger appears; its position
                                    // depends on isSuggestedTrigger like every other row.
                                    updateList(inflater, list, db);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.create().show();
                    }
                });
                db.close();
                return view;
            }

            /**
             * Clears the list and rebuilds one row per trigger from Globals.getTriggers. Suggested
             * triggers are added as they are met and the rest are held back and appended
             * afterwards, so triggers A (not suggested), B (suggested), C (not suggested) show as
             * B, A, C. Triggers accepted by isUserTrigger get a delete button and swipe handling;
             * the others open their strategies on a plain tap.
             */
            private void updateList(LayoutInflater inflater, final LinearLayout list, final Database db) {
                // Removing all children first drops old rows together with their listeners, so
                // nothing from an earlier build stays active.
                list.removeAllViews();
                ArrayList<View> unsuggested = new ArrayList<>();
                for (final String trigger : Globals.getTriggers()) {
                    final View item = inflater.inflate(R.layout.template_strategies_item, null, false);
                    // Asked once per row and reused both for the checked image and for the
                    // grouping at the end of the loop.
                    boolean isSuggested = db.isSuggestedTrigger(trigger);
                    ((TextView) item.findViewById(R.id.text)).setText(trigger);
                    // Only suggested triggers get the checked image; other rows keep the
                    // template's default icon.
                    if (isSuggested) item.findViewById(R.id.icon).setBackgroundResource(R.mipmap.ic_hook_checkbox_checked);
                    // Whether a trigger was added by the user decides which interaction the row
                    // gets; built-in triggers cannot be removed from this screen.
                    if (Globals.isUserTrigger(getContext(), trigger)) {
                        item.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deleting removes the trigger through Globals and rebuilds the
                                // whole list so positions close up.
                                Globals.deleteTrigger(getContext(), trigger);
                                updateList(inflater, list, db);
                            }
                        });
                        // Swipe-left gesture on the row's inner view. Its fields live in this
                        // listener instance, one per row, and are reset on every press. Returning
                        // true consumes every event, so the view gets no separate click events and
                        // a tap is recognised here on release.
                        item.findViewById(R.id.trigger).setOnTouchListener(new View.OnTouchListener() {
                            private boolean isMove;
                            private float startX, x;
                            public boolean onTouch(View view, MotionEvent event) {
                                // Masking the action drops the pointer index bits so multi-touch
                                // variants still match the plain down, move and up cases.
                                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                    case MotionEvent.ACTION_DOWN:
                                        // Raw screen coordinates are used so the row's own
                                        // translation does not shift the measured position while
                                        // it moves.
                                        startX = event.getRawX();
                                        isMove = false;
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        // A finger less than 5 pixels left of the start, or
                                        // anywhere to its right, is not a drag. isMove is
                                        // recomputed on every move event, so sliding back near the
                                        // start turns the gesture into a tap again.
                                        if (startX - event.getRawX() < 5f) {
                                            isMove = false;
                                            break;
                                        }
                                        isMove = true;
                                        // Only positions left of the start move the row, and it
                                        // follows the finger, so its offset equals the drag
                                        // distance.
                                        if (event.getRawX() < startX)
                                            view.setTranslationX(event.getRawX() - startX);
                                        break;
                                    case MotionEvent.ACTION_UP:
                                        // Release without a drag is a tap.
                                        if (!isMove) {
                                            // A tap on a row that was left partly open snaps it
                                            // closed instead of opening the strategies screen.
                                            if (view.getTranslationX() < 0f) {
                                                view.setTranslationX(0f);
                                            } else {
                                                // Opens the strategy editor for this trigger; the
                                                // name is passed under the key trigger, which
                                                // StrategiesFragment reads when it builds its view.
                                                StrategiesFragment f = new StrategiesFragment();
                                                Bundle bundle = new Bundle();
                                                bundle.putString("trigger", trigger);
                                                f.setArguments(bundle);
                                                ((DashboardActivity) getActivity()).pushFragment(f);
                                            }
                                        } else {
                                            // Release after a drag: the outcome depends on how far
                                            // the row was moved compared with its width.
                                            x = view.getTranslationX();
                                            int w = view.getWidth();
                                            if (x < 0) {
                                                // Thresholds are fractions of the row width w.
                                                // Example with w = 500: a drag of 80 (16%) snaps
                                                // back to 0, one of 120 (24%) rests at -100, which
                                                // is 20% of the width, and one of 200 (40%) deletes
                                                // the trigger and rebuilds the list.
                                                if (-x < .2 * w)
                                                    view.setTranslationX(0f);
                                                else if (-x < .3 * w)
                                                    view.setTranslationX((int) (-w * .2));
                                                else {
                                                    // Deleting through the swipe has the same effect as
                                                    // the delete button: Globals removes the trigger and
                                                    // the list is rebuilt.
                                                    Globals.deleteTrigger(getContext(), trigger);
                                                    updateList(inflater, list, db);
                                                }
                                            }
                                        }
                                        break;
                                }
                                // Consuming every event keeps the parent from handling the gesture
                                // while the row is being dragged.
                                return true;
                            }
                        });
                    } else {
                        // Built-in triggers get a click listener on the whole row instead of the
                        // gesture, opening the strategy editor with the same trigger argument.
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                StrategiesFragment f = new StrategiesFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("trigger", trigger);
                                f.setArguments(bundle);
                                ((DashboardActivity) getActivity()).pushFragment(f);
                            }
                        });
                    }
                    // Grouping step: suggested rows go in straight away, others wait in
                    // unsuggested.
                    if (isSuggested) list.addView(item);
                    else unsuggested.add(item);
                }
                // Appending the held-back rows last keeps their original relative order below the
                // suggested ones.
                for (View item : unsuggested) list.addView(item);
            }

            /**
             * Edits which strategies are suggested for one trigger. status and strategyIds run
             * parallel to the loaded strategy list.
             */
            public static class StrategiesFragment extends AppFragment {
                /**
                 * Trigger whose strategies are edited; set from the fragment arguments and used as
                 * the key for every database call about strategies.
                 */
                private String trigger;
                /**
                 * Per row: the stored flag (0 or 1) plus 2 while the row has been toggled an odd
                 * number of times since the last rebuild, so values run from 0 to 3.
                 */
                private int[] status;
                /**
                 * Receives a copy of status when a row without swipe handling is tapped.
                 */
                private int[] tempStatus;
                private int[] strategyIds;

                public int getTitleId() { return R.string.strategies; }

                /**
                 * Builds the header and strategy list for the trigger from the arguments; adding a
                 * strategy, tapping, swiping and Done all go through the same open database object
                 * and updateStrategies.
                 */
                public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                    // The layout is inflated without a parent and returned as this fragment's
                    // view.
                    View view = inflater.inflate(R.layout.fragment_strategies, null, false);
                    // The none row in the layout is hidden here, so the screen shows only the
                    // strategies list.
                    view.findViewById(R.id.none_row).setVisibility(View.GONE);
                    final Database db = new Database(getContext());
                    // Both places in this code that open this screen put the trigger name under
                    // this key before pushing it.
                    trigger = getArguments().getString("trigger");
                    ((TextView) view.findViewById(R.id.trigger_name)).setText(trigger);
                    final LinearLayout list = (LinearLayout) view.findViewById(R.id.list);
                    // First fill of the list; status and strategyIds are sized here, so Done and
                    // the tap handlers rely on this call having run.
                    updateStrategies(inflater, list, db);
                    view.findViewById(R.id.add_strategy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final EditText et = new EditText(getContext());
                            // Same two filters as for trigger names: at most 48 characters, and
                            // any inserted chunk with a character other than a letter, digit or
                            // space is dropped whole.
                            et.setFilters(new InputFilter[]{
                                    new InputFilter.LengthFilter(48),
                                    new InputFilter() {
                                        public CharSequence filter(CharSequence src, int start, int end, Spanned d, int dstart, int dend) {
                                            for (; start < end; start++)
                                                if (Character.isLetterOrDigit(src.charAt(start)) || src.charAt(start) == ' ') continue;
                                                else return "";
                                            return null;
                                        }
                                    }
                            });
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.strategy_used);
                            builder.setView(et);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Names made only of spaces are ignored; an accepted name is
                                    // stored untrimmed under this trigger and the list is rebuilt,
                                    // which re-reads every flag from the database.
                                    if (et.getText().toString().trim().length() > 0) {
                                        db.addStrategy(trigger, et.getText().toString());
                                        // Re-reading is harmless for earlier taps because each tap
                                        // has already written its row to the database.
                                        updateStrategies(inflater, list, db);
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", null);
                            builder.create().show();
                        }
                    });
                    view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Rows at 2 or 3 were toggled an odd number of times: 2 began
                            // unsuggested and is written as suggested, 3 began suggested and is
                            // written as not. Rows at 0 or 1 are left as stored. Example: status
                            // [3, 0, 2] writes row 0 false and row 2 true.
                            for (int i = 0; i < strategyIds.length; ++i)
                                if (status[i] >= 2) db.updateStrategy(strategyIds[i], status[i] % 2 == 0);
                            (new Network(getContext())).mpTriggerAPI(trigger);
                            ((DashboardActivity) getActivity()).popFragment(2);
                        }
                    });
                    db.close();
                    return view;
                }

                /**
                 * Rebuilds the rows for the current trigger, checked strategies first and
                 * unchecked after. A null list leaves the screen empty and keeps status and
                 * strategyIds from the previous call.
                 */
                private void updateStrategies(LayoutInflater inflater, final LinearLayout list, final Database db) {
                    // Old rows, and the listeners holding their old indexes, are dropped before
                    // the fresh list is built.
                    list.removeAllViews();
                    // Strategies are read as JSON objects carrying at least strategyName,
                    // strategyId and suggested, accessed with opt methods so missing keys give
                    // defaults.
                    final ArrayList<JSONObject> strategies = db.getStrategies(trigger);
                    if (strategies == null) return;
                    ArrayList<View> unsuggested = new ArrayList<>();
                    // status, tempStatus and strategyIds are rebuilt on every refresh and sized to
                    // the freshly loaded list. Pending marks start over from the stored flags,
                    // and row positions line up with strategies.
                    status = new int[strategies.size()];
                    tempStatus = new int[strategies.size()];
                    strategyIds = new int[strategies.size()];

                    // Position i is the shared index into strategies, status and strategyIds for
                    // this row.
                    for (int i = 0;i < strategies.size(); ++i) {
                        // Copied to a final local so every row's listeners capture their own
                        // position rather than the loop variable.
                        final int idx = i;
                        final JSONObject item = strategies.get(i);
                        // One template row per strategy, inflated without a parent and added to
                        // the list at the end in grouped order.
                        final View view = inflater.inflate(R.layout.template_strategies_item, null, false);
                        TextView tv = (TextView) view.findViewById(R.id.text);
                        final CheckBox icon = (CheckBox) view.findViewById(R.id.icon);
                        tv.setText(item.optString("strategyName"));
                        // strategyIds keeps the database id for each row position, because
                        // updateStrategy is keyed by id while delete and isUserStrategy go by
                        // trigger and name.
                        strategyIds[idx] = item.optInt("strategyId");
                        final String strategy = item.optString("strategyName");
                        // Only strategies that isUserStrategy accepts for this trigger can be
                        // deleted; the others get a simple click toggle.
                        if (db.isUserStrategy(trigger, strategy)) {
                            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The delete button removes the strategy by trigger and name
                                    // and rebuilds the list so the arrays match the new row count.
                                    db.deleteStrategy(trigger, strategy);
                                    updateStrategies(inflater, list, db);
                                }
                            });
                            // Same swipe gesture as on the trigger list, with the same 5-pixel
                            // dead zone and width thresholds, but a tap without drag toggles the
                            // strategy instead of opening another screen.
                            view.findViewById(R.id.trigger).setOnTouchListener(new View.OnTouchListener() {
                                private boolean isMove;
                                private float startX, x;
                                public boolean onTouch(View view, MotionEvent event) {
                                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                        case MotionEvent.ACTION_DOWN:
                                            startX = event.getRawX();
                                            isMove = false;
                                            break;
                                        case MotionEvent.ACTION_MOVE:
                                            // Drags shorter than 5 pixels to the left, or to the
                                            // right, are not moves, so the release is handled as a
                                            // tap.
                                            if (startX - event.getRawX() < 5f) {
                                                isMove = false;
                                                break;
                                            }
                                            isMove = true;
                                            if (event.getRawX() < startX)
                                                view.setTranslationX(event.getRawX() - startX);
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            if (!isMove) {
                                                // A tap on a row that was left partly open only
                                                // closes it; the break skips the toggle, so closing
                                                // a row never changes its flag.
                                                if (view.getTranslationX() < 0f) { view.setTranslationX(0f); break; }
                                                // Each tap adds 2 and wraps at 4, so the low bit
                                                // keeps the flag loaded from the database and a
                                                // value of 2 or more marks a pending change. A
                                                // suggested strategy goes from 1 to 3 and is written
                                                // as not suggested. An unsuggested one goes from 0
                                                // to 2 and is written as suggested. A second tap
                                                // returns 3 to 1 or 2 to 0, and that row is written
                                                // back as loaded: 1 or 2 is checked, 0 or 3 is not.
                                                status[idx] = (status[idx] + 2) % 4;
                                                // The checkbox is flipped rather than set from
                                                // status; it stays in step because every toggle
                                                // changes both status and the box together.
                                                icon.setChecked(!icon.isChecked());
                                                // Writes every row, as the built-in rows do: status
                                                // 1 or 2 is stored as suggested, 0 or 3 as not.
                                                // Example: status [1, 3, 2] stores true, false,
                                                // true.
                                                for (int i = 0; i < strategyIds.length; ++i)
                                                    db.updateStrategy(strategyIds[i], status[i] == 1 || status[i] == 2);
                                            } else {
                                                // Release after a drag uses the same width fractions
                                                // as the trigger list: under 20% snaps back, 20% to
                                                // 30% rests at a fifth of the width, 30% or more
                                                // deletes.
                                                x = view.getTranslationX();
                                                int w = view.getWidth();
                                                if (x < 0) {
                                                    if (-x < .2 * w)
                                                        view.setTranslationX(0f);
                                                    else if (-x < .3 * w)
                                                        view.setTranslationX((int) (-w * .2));
                                                    else {
                                                        // Deleting by swipe matches the delete button: the
                                                        // row is removed by trigger and name and the list is
                                                        // rebuilt.
                                                        db.deleteStrategy(trigger, strategy);
                                                        updateStrategies(inflater, list, db);
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                    return true;
                                }
                            });
                        } else {
                            // Built-in strategies cannot be deleted; a click anywhere on the row
                            // toggles them.
                            view.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Same 2-step wrap as the swipe rows: 0 becomes 2, 2 becomes
                                    // 0, 1 becomes 3 and 3 becomes 1.
                                    status[idx] = (status[idx] + 2) % 4;
                                    // Every tap rewrites all rows, not just this one, so the
                                    // database holds the on-screen state after each tap even if
                                    // Done is never pressed.
                                    for (int i = 0; i < strategyIds.length; ++i)
                                        db.updateStrategy(strategyIds[i], status[i] == 1 || status[i] == 2);
                                    // The copy is taken after the toggle, so it holds the row's
                                    // new status value.
                                    tempStatus[idx] = status[idx];
                                    icon.setChecked(!icon.isChecked());
                                }
                            });
                        }
                        // Stored flag for this strategy; optInt gives 0 when the field is missing,
                        // so such a strategy starts unchecked.
                        int suggested = item.optInt("suggested");
                        // status was allocated earlier in this call and is still 0 at this index,
                        // so the row comes out checked exactly when the stored flag is 1.
                        boolean checked = suggested == 1 || status[idx] == 2;
                        icon.setChecked(checked);
                        // Seeds the tap state with the stored flag after the listeners were
                        // created; they read status when tapped, so they see this value.
                        status[idx] = suggested;
                        // Checked rows are added at once and unchecked ones held back, giving
                        // checked strategies first in their loaded order.
                        if (checked) list.addView(view);
                        else unsuggested.add(view);
                    }
                    // Unchecked rows follow in their loaded order.
                    for (View view : unsuggested) list.addView(view);
                }
            }
        }
    }

    /**
     * Editor for the health answers: two checkbox groups, each with a noneHealth or noneMental
     * option and a wontHealth or wontMental option that exclude the listed items, plus two picker
     * questions.
     */
    public static class HealthFragment extends AppFragment {
        public int getTitleId() { return R.string.health; }

        /**
         * Every tap updates the working clone and merges it into Globals at once, so answers are
         * kept even if Save is never pressed; no network call is made from this screen.
         */
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_myplan_plan_health, container, false);
            // Info icon with a centred explanation dialog, built like the other plan screens.
            view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.health_msg);
                    builder.setPositiveButton("OK", null);
                    ((TextView)builder.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                }
            });
            CheckBox ch1 = (CheckBox) view.findViewById(R.id.ch1);
            CheckBox ch2 = (CheckBox) view.findViewById(R.id.ch2);
            CheckBox ch3 = (CheckBox) view.findViewById(R.id.ch3);
            CheckBox ch4 = (CheckBox) view.findViewById(R.id.ch4);
            CheckBox ch5 = (CheckBox) view.findViewById(R.id.ch5);
            CheckBox ch6 = (CheckBox) view.findViewById(R.id.ch6);
            CheckBox cm1 = (CheckBox) view.findViewById(R.id.cm1);
            CheckBox cm2 = (CheckBox) view.findViewById(R.id.cm2);
            CheckBox cm3 = (CheckBox) view.findViewById(R.id.cm3);
            CheckBox cm4 = (CheckBox) view.findViewById(R.id.cm4);
            CheckBox cm5 = (CheckBox) view.findViewById(R.id.cm5);
            CheckBox cm6 = (CheckBox) view.findViewById(R.id.cm6);
            CheckBox cm7 = (CheckBox) view.findViewById(R.id.cm7);
            View h1 = view.findViewById(R.id.h1);
            View h2 = view.findViewById(R.id.h2);
            View h3 = view.findViewById(R.id.h3);
            View h4 = view.findViewById(R.id.h4);
            View h5 = view.findViewById(R.id.h5);
            View h6 = view.findViewById(R.id.h6);
            View m1 = view.findViewById(R.id.m1);
            View m2 = view.findViewById(R.id.m2);
            View m3 = view.findViewById(R.id.m3);
            View m4 = view.findViewById(R.id.m4);
            View m5 = view.findViewById(R.id.m5);
            View m6 = view.findViewById(R.id.m6);
            View m7 = view.findViewById(R.id.m7);
            View md = view.findViewById(R.id.medication);
            View doc = view.findViewById(R.id.doctor);
            final TextView text_med = (TextView) view.findViewById(R.id.text_med);
            final TextView text_doc = (TextView) view.findViewById(R.id.text_doctor);
            final ImageView ic_med = (ImageView) view.findViewById(R.id.icon_med);
            final ImageView ic_doc = (ImageView) view.findViewById(R.id.icon_doctor);

            // Works on a clone so the shared health object changes only through merge; each
            // handler merges the whole clone and then calls update on the result.
            final Globals.MPHealth health = (Globals.MPHealth)Globals.getHealth().clone();
            // The same answer labels serve both the medication and the doctor pickers.
            final String[] choices = Globals.MPHealth.choices;
            // Checkboxes start from the clone; the clickable rows around them, not the boxes,
            // carry the listeners below.
            ch1.setChecked(health.highBloodPressure);
            ch2.setChecked(health.diabetes);
            ch3.setChecked(health.heartAttack);
            ch4.setChecked(health.stroke);
            ch5.setChecked(health.noneHealth);
            ch6.setChecked(health.wontHealth);
            cm1.setChecked(health.anxiety);
            cm2.setChecked(health.depression);
            cm3.setChecked(health.bipolar);
            cm4.setChecked(health.schizophrenia);
            cm5.setChecked(health.alcohol);
            cm6.setChecked(health.noneMental);
            cm7.setChecked(health.wontMental);
            // A null medication leaves the row's default text and icon; a stored answer is shown
            // with the filled bullet image.
            if (health.medication != null) {
                text_med.setText(health.medication);
                ic_med.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }
            if (health.doctor != null) {
                text_doc.setText(health.doctor);
                ic_doc.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }
            // Turning a condition on clears noneHealth and wontHealth and their boxes, since
            // neither fits with a listed condition; turning it off changes nothing else.
            h1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.highBloodPressure = !health.highBloodPressure;
                    ch1.setChecked(health.highBloodPressure);
                    if (health.highBloodPressure) {
                        health.noneHealth = health.wontHealth = false;
                        ch5.setChecked(false);
                        ch6.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Same rule as the first condition: checking this one clears the two exclusive options
            // of the group.
            h2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.diabetes = !health.diabetes;
                    ch2.setChecked(health.diabetes);
                    if (health.diabetes) {
                        health.noneHealth = health.wontHealth = false;
                        ch5.setChecked(false);
                        ch6.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Same exclusion rule, applied when this condition is turned on.
            h3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.heartAttack = !health.heartAttack;
                    ch3.setChecked(health.heartAttack);
                    if (health.heartAttack) {
                        health.noneHealth = health.wontHealth = false;
                        ch5.setChecked(false);
                        ch6.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Same exclusion rule for the fourth condition in the group.
            h4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.stroke = !health.stroke;
                    ch4.setChecked(health.stroke);
                    if (health.stroke) {
                        health.noneHealth = health.wontHealth = false;
                        ch5.setChecked(false);
                        ch6.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Turning noneHealth on clears the four conditions and wontHealth, so after this tap
            // it is the only checked box of the group.
            h5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.noneHealth = !health.noneHealth;
                    ch5.setChecked(health.noneHealth);
                    if (health.noneHealth) {
                        health.highBloodPressure = health.diabetes = health.heartAttack = health.stroke = health.wontHealth = false;
                        ch1.setChecked(false);
                        ch2.setChecked(false);
                        ch3.setChecked(false);
                        ch4.setChecked(false);
                        ch6.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Mirror of the noneHealth row: turning wontHealth on clears the four conditions and
            // noneHealth.
            h6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.wontHealth = !health.wontHealth;
                    ch6.setChecked(health.wontHealth);
                    if (health.wontHealth) {
                        health.highBloodPressure = health.diabetes = health.heartAttack = health.stroke = health.noneHealth = false;
                        ch1.setChecked(false);
                        ch2.setChecked(false);
                        ch3.setChecked(false);
                        ch4.setChecked(false);
                        ch5.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // The mental group follows the same rule with noneMental and wontMental; the two
            // groups never clear each other.
            m1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.anxiety = !health.anxiety;
                    cm1.setChecked(health.anxiety);
                    if (health.anxiety) {
                        health.noneMental = health.wontMental = false;
                        cm6.setChecked(false);
                        cm7.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Same mental-group rule: checking this item clears noneMental and wontMental.
            m2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.depression = !health.depression;
                    cm2.setChecked(health.depression);
                    if (health.depression) {
                        health.noneMental = health.wontMental = false;
                        cm6.setChecked(false);
                        cm7.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Same mental-group exclusion when this item is turned on.
            m3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.bipolar = !health.bipolar;
                    cm3.setChecked(health.bipolar);
                    if (health.bipolar) {
                        health.noneMental = health.wontMental = false;
                        cm6.setChecked(false);
                        cm7.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Same mental-group exclusion when this item is turned on.
            m4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.schizophrenia = !health.schizophrenia;
                    cm4.setChecked(health.schizophrenia);
                    if (health.schizophrenia) {
                        health.noneMental = health.wontMental = false;
                        cm6.setChecked(false);
                        cm7.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Same mental-group exclusion for the last listed item.
            m5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.alcohol = !health.alcohol;
                    cm5.setChecked(health.alcohol);
                    if (health.alcohol) {
                        health.noneMental = health.wontMental = false;
                        cm6.setChecked(false);
                        cm7.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Turning noneMental on clears the five mental items and wontMental, leaving it the
            // only checked box of that group.
            m6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.noneMental = !health.noneMental;
                    cm6.setChecked(health.noneMental);
                    if (health.noneMental) {
                        health.anxiety = health.depression = health.bipolar = health.schizophrenia = health.alcohol = health.wontMental = false;
                        cm1.setChecked(false);
                        cm2.setChecked(false);
                        cm3.setChecked(false);
                        cm4.setChecked(false);
                        cm5.setChecked(false);
                        cm7.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Mirror of noneMental: turning wontMental on clears the five items and noneMental.
            m7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    health.wontMental = !health.wontMental;
                    cm7.setChecked(health.wontMental);
                    if (health.wontMental) {
                        health.anxiety = health.depression = health.bipolar = health.schizophrenia = health.alcohol = health.noneMental = false;
                        cm1.setChecked(false);
                        cm2.setChecked(false);
                        cm3.setChecked(false);
                        cm4.setChecked(false);
                        cm5.setChecked(false);
                        cm6.setChecked(false);
                    }
                    Globals.getHealth().merge(health).update();
                }
            });
            // Medication picker: shows the choices labels, preselects the stored answer by exact
            // string match, and on OK stores the label itself, not its index.
            md.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final NumberPicker np = new NumberPicker(getContext());
                    np.setMinValue(0);
                    np.setMaxValue(choices.length - 1);
                    np.setDisplayedValues(choices);
                    np.setWrapSelectorWheel(false);
                    // Blocking descendant focus keeps the picker's text field from taking focus,
                    // so the keyboard does not open and the wheel is used instead.
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    if (health.medication != null) {
                        // An answer not found in choices leaves the picker on index 0, the first
                        // label.
                        for (int i = 0; i <= np.getMaxValue(); ++i)
                            if (health.medication.equals(choices[i])) {
                                np.setValue(i);
                                break;
                            }
                    }
                    builder.setView(np);
                    builder.setTitle("Taking Medications?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            text_med.setText(choices[np.getValue()]);
                            ic_med.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            // The label chosen is shown at once with the filled bullet and then
                            // merged into Globals.
                            health.medication = choices[np.getValue()];
                            Globals.getHealth().merge(health).update();
                        }
                    });
                    builder.create().show();
                }
            });
            // Doctor picker works like the medication picker over the same choices array, storing
            // into the doctor field.
            doc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final NumberPicker np = new NumberPicker(getContext());
                    np.setMinValue(0);
                    np.setMaxValue(choices.length - 1);
                    np.setDisplayedValues(choices);
                    np.setWrapSelectorWheel(false);
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    if (health.doctor != null) {
                        for (int i = 0; i <= np.getMaxValue(); ++i)
                            if (health.doctor.equals(choices[i])) {
                                np.setValue(i);
                                break;
                            }
                    }
                    builder.setView(np);
                    builder.setTitle("Talk to doctor about quitting?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            text_doc.setText(choices[np.getValue()]);
                            ic_doc.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            health.doctor = choices[np.getValue()];
                            Globals.getHealth().merge(health).update();
                        }
                    });
                    builder.create().show();
                }
            });
            // Save merges the clone one more time, which the per-tap merges have already done, and
            // then leaves the screen.
            view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Globals.getHealth().merge(health).update();
                    ((DashboardActivity) getActivity()).popFragment();
                }
            });
            return view;
        }
    }

    /**
     * Editor for the quit method: one current question whose meaning depends on method.current,
     * and a follow-up future question.
     */
    public static class MethodFragment extends AppFragment {
        public int getTitleId() {return R.string.quitmethod;}

        /**
         * Loads answers from a clone of the shared method object; every OK merges the clone and
         * calls mpQuitMethodAPI.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_myplan_plan_method, container, false);
            view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.mp_method_msg);
                    builder.setPositiveButton("OK", null);
                    ((TextView)builder.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                }
            });
            // current_q is the question label; it is changed only when method.current is true,
            // otherwise the layout text stays.
            final TextView current_q = (TextView) view.findViewById(R.id.current_q);
            final TextView current_t = (TextView) view.findViewById(R.id.current_text);
            final TextView future_t = (TextView) view.findViewById(R.id.future_text);
            final ImageView currentIcon = (ImageView) view.findViewById(R.id.current_icon);
            final ImageView futureIcon = (ImageView) view.findViewById(R.id.future_icon);
            final View future = view.findViewById(R.id.future);
            View current_v = view.findViewById(R.id.current_select);
            View future_v = view.findViewById(R.id.future_select);

            // method.current selects the question: when true the first row shows currentAid,
            // otherwise cutdown. Answers are stored as 1 for Yes and 0 for No; other values match
            // no case and leave the row at its layout default.
            final Globals.MPMethod method = (Globals.MPMethod)Globals.getMethod().clone();
            if (method.current) {
                current_q.setText(R.string.method_aid_Q);
                // With current set, a Yes for currentAid hides the future row, and a No shows the
                // futureAid answer if one exists.
                switch (method.currentAid) {
                    case 0:
                        currentIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                        current_t.setText("No");
                        switch (method.futureAid) {
                            case 0:
                                futureIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                future_t.setText("No");
                                break;
                            case 1:
                                futureIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                future_t.setText("Yes");
                                break;
                        }
                        break;
                    case 1:
                        currentIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                        current_t.setText("Yes");
                        // A Yes to the current question needs no follow-up, so the future row is
                        // hidden from the start.
                        future.setVisibility(View.GONE);
                        break;
                }
            } else {
                // Without current, the first row shows cutdown and the future row is always filled
                // from futureAid when it holds 0 or 1.
                switch (method.cutdown) {
                    case 0:
                        currentIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                        current_t.setText("No");
                        break;
                    case 1:
                        currentIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                        current_t.setText("Yes");
                        break;
                }
                switch (method.futureAid) {
                    case 0:
                        futureIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                        future_t.setText("No");
                        break;
                    case 1:
                        futureIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                        future_t.setText("Yes");
                        break;
                }
            }
            current_v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final NumberPicker np = new NumberPicker(getContext());
                    np.setMinValue(0);
                    np.setMaxValue(1);
                    // Yes sits at index 0 and No at index 1, so stored = 1 - index: picking Yes
                    // stores 1 and No stores 0.
                    final String[] cs = new String[]{"Yes", "No"};
                    np.setDisplayedValues(cs);
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    builder.setView(np);
                    // The title and the field read depend on method.current, matching what the
                    // first row shows.
                    if (method.current) {
                        builder.setTitle(R.string.method_aid_prompt);
                        // Preselects only when an answer exists; a negative value means unanswered
                        // and the picker stays on its first label, Yes.
                        if (method.currentAid >= 0) np.setValue(1 - method.currentAid);
                    } else {
                        builder.setTitle(R.string.method_cutdown_prompt);
                        if (method.cutdown >= 0) np.setValue(1 - method.cutdown);
                    }
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            current_t.setText(cs[np.getValue()]);
                            currentIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            // With current set, a Yes resets futureAid to -1 and hides its row so
                            // no stale follow-up answer stays; a No reveals the row for the
                            // follow-up question.
                            if (method.current) {
                                method.currentAid = 1 - np.getValue();
                                if (method.currentAid == 0) {
                                    future.setVisibility(View.VISIBLE);
                                } else {
                                    method.futureAid = -1;
                                    future_t.setText("");
                                    future.setVisibility(View.GONE);
                                }
                            } else {
                                // Without current, the answer goes to cutdown and the future row
                                // is left as it is.
                                method.cutdown = 1 - np.getValue();
                            }
                            // Merged and sent at once; Save repeats the same two calls.
                            Globals.getMethod().merge(method).update();
                            (new Network(getContext())).mpQuitMethodAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            future_v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final NumberPicker np = new NumberPicker(getContext());
                    np.setMinValue(0);
                    np.setMaxValue(1);
                    final String[] cs = new String[]{"Yes", "No"};
                    np.setDisplayedValues(cs);
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    // Preselects the stored futureAid, again mapped as 1 - value onto the Yes and
                    // No indexes.
                    if (method.futureAid >= 0) np.setValue(1 - method.futureAid);
                    builder.setView(np);
                    builder.setTitle(R.string.method_future_aid_prompt);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            future_t.setText(cs[np.getValue()]);
                            futureIcon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            // Same 1 - index mapping: Yes stores 1, No stores 0.
                            method.futureAid = 1 - np.getValue();
                            Globals.getMethod().merge(method).update();
                            (new Network(getContext())).mpQuitMethodAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            // Save repeats the merge and the network call even when nothing changed, then leaves
            // the screen.
            view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Globals.getMethod().merge(method).update();
                    (new Network(getContext())).mpQuitMethodAPI();
                    ((DashboardActivity) getActivity()).popFragment();
                }
            });
            return view;
        }
    }

    /**
     * Editor for the smoking history: ten answer rows, two of which reveal nested follow-up
     * sections, each answer merged and sent as soon as its dialog is confirmed.
     */
    public static class HistoryFragment extends AppFragment {
        public int getTitleId() {return R.string.smokehistory2;}

        /**
         * Fills every row from a clone of the shared history and attaches one dialog per row;
         * status changes also adjust method.current so the method screen asks the matching
         * question.
         */
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_myplan_plan_history, container, false);
            // Info icon opening a centred explanation dialog, built like the other plan screens.
            view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.history_msg);
                    builder.setPositiveButton("OK", null);
                    ((TextView)builder.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                }
            });
            final View h1 = view.findViewById(R.id.history_1);
            final View h2 = view.findViewById(R.id.history_2);
            final View h3 = view.findViewById(R.id.history_3);
            final View h4 = view.findViewById(R.id.history_4);
            final View h5 = view.findViewById(R.id.history_5);
            final View h6 = view.findViewById(R.id.history_6);
            final View h7 = view.findViewById(R.id.history_7);
            final View h8 = view.findViewById(R.id.history_8);
            final View h9 = view.findViewById(R.id.history_9);
            final View h10 = view.findViewById(R.id.history_10);
            final TextView text1 = (TextView) view.findViewById(R.id.text1);
            final TextView text2 = (TextView) view.findViewById(R.id.text2);
            final TextView text3 = (TextView) view.findViewById(R.id.text3);
            final TextView text4 = (TextView) view.findViewById(R.id.text4);
            final TextView text5 = (TextView) view.findViewById(R.id.text5);
            final TextView text6 = (TextView) view.findViewById(R.id.text6);
            final TextView text7 = (TextView) view.findViewById(R.id.text7);
            final TextView text8 = (TextView) view.findViewById(R.id.text8);
            final TextView text9 = (TextView) view.findViewById(R.id.text9);
            final TextView text10 = (TextView) view.findViewById(R.id.text10);
            final ImageView icon1 = (ImageView) view.findViewById(R.id.icon1);
            final ImageView icon2 = (ImageView) view.findViewById(R.id.icon2);
            final ImageView icon3 = (ImageView) view.findViewById(R.id.icon3);
            final ImageView icon4 = (ImageView) view.findViewById(R.id.icon4);
            final ImageView icon5 = (ImageView) view.findViewById(R.id.icon5);
            final ImageView icon6 = (ImageView) view.findViewById(R.id.icon6);
            final ImageView icon7 = (ImageView) view.findViewById(R.id.icon7);
            final ImageView icon8 = (ImageView) view.findViewById(R.id.icon8);
            final ImageView icon9 = (ImageView) view.findViewById(R.id.icon9);
            final ImageView icon10 = (ImageView) view.findViewById(R.id.icon10);
            // inner1 holds the follow-up rows about the last quit, inner2 those about a longer
            // quit; their visibility follows everQuit and longerQuit.
            final View inner1 = view.findViewById(R.id.sub1);
            final View inner2 = view.findViewById(R.id.sub2);

            // Yes and No labels indexed by 1 - value, so a stored 1 shows Yes and 0 shows No.
            final String[] choices = new String[]{"Yes", "No"};
            // Clone of the shared history; dialogs change it and merge it back rather than editing
            // the shared object directly.
            final Globals.MPHistory history = (Globals.MPHistory)Globals.getHistory().clone();
            if (history.status != null) {
                text1.setText(history.status);
                icon1.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }
            // Numeric answers use negative values for unanswered and string answers use null; only
            // answered rows get text and the filled bullet.
            if (history.perDay >= 0) {
                text2.setText(history.perDay + " cigs");
                icon2.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }
            if (history.spend >= 0) {
                // Shown as whole dollars with a fixed .00, so a stored 7 appears as $7.00.
                text3.setText("$" + history.spend + ".00");
                icon3.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }
            if (history.ageStarted >= 0) {
                text4.setText(history.ageStarted + " years old");
                icon4.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }
            // A stored everQuit of 1 opens the first follow-up section; the longerQuit check below
            // does the same for the second.
            if (history.everQuit >= 0) {
                text5.setText(choices[1 - history.everQuit]);
                icon5.setImageResource(R.mipmap.ic_orange_bulletpoint);
                if (history.everQuit == 1) inner1.setVisibility(View.VISIBLE);
            }
            if (history.lastQuitWhen != null) {
                text6.setText(history.lastQuitWhen);
                icon6.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }
            if (history.lastQuitLen != null) {
                text7.setText(history.lastQuitLen);
                icon7.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }
            if (history.longerQuit >= 0) {
                text8.setText(choices[1 - history.longerQuit]);
                icon8.setImageResource(R.mipmap.ic_orange_bulletpoint);
                if (history.longerQuit == 1) inner2.setVisibility(View.VISIBLE);
            }
            if (history.longerQuitLen != null) {
                text9.setText(history.longerQuitLen);
                icon9.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }
            if (history.longerQuitWhen != null) {
                text10.setText(history.longerQuitWhen);
                icon10.setImageResource(R.mipmap.ic_orange_bulletpoint);
            }

            // Status picker over statusArr; OK stores the chosen label, merges, adjusts the method
            // flag and sends the history.
            h1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final NumberPicker np = new NumberPicker(getContext());
                    final String[] cs = Globals.MPHistory.statusArr;
                    np.setMinValue(0);
                    np.setMaxValue(cs.length - 1);
                    np.setDisplayedValues(cs);
                    np.setWrapSelectorWheel(false);
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    // Preselects the stored status by exact match; a label not in statusArr leaves
                    // the picker on index 0.
                    if (history.status != null) {
                        for (int i = 0; i <= np.getMaxValue(); ++i)
                            if (history.status.equals(cs[i])) {
                                np.setValue(i);
                                break;
                            }
                    }
                    builder.setView(np);
                    builder.setTitle("Smoking Status?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            text1.setText(cs[np.getValue()]);
                            icon1.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            history.status = cs[np.getValue()];
                            Globals.getHistory().merge(history).update();
                            // After the status is stored, method.current is brought in line with
                            // it: the fourth or fifth statusArr entry needs it true, any other
                            // status needs it false. A new MPMethod is merged only when the flag
                            // disagrees, so nothing is merged when it already matches.
                            if (history.status.equals(Globals.MPHistory.statusArr[3]) || history.status.equals(Globals.MPHistory.statusArr[4])) {
                                if (!Globals.getMethod().current) {
                                    // The fresh MPMethod carries current set to true and is merged
                                    // into the shared method object before update.
                                    Globals.MPMethod method = new Globals.MPMethod();
                                    method.current = true;
                                    Globals.getMethod().merge(method).update();
                                }
                            } else if (Globals.getMethod().current) {
                                // A default MPMethod is merged when the new status does not call
                                // for current.
                                Globals.getMethod().merge(new Globals.MPMethod()).update();
                            }
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            h2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText et = new EditText(getContext());
                    // Number input type limits the keyboard to digits, so negative or decimal text
                    // is not normally entered.
                    et.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                    et.setHint("valid range: 0 to 99");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Cigs Per Day");
                    builder.setView(et);
                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Empty or out-of-range input leaves perDay unchanged, yet the history
                            // is still merged and sent. The accepted range is 0 to 99, so 0 is
                            // accepted and 100 rejected.
                            if (et.getText().toString().trim().length() > 0 ) {
                                int perday;
                                try {
                                    perday = Integer.parseInt(et.getText().toString());
                                } catch (NumberFormatException e) {
                                    perday = -1; // too many digits: out of range
                                }
                                // The label, bullet and stored value change together and only for
                                // accepted input.
                                if (perday >= 0 && perday < 100) {
                                    text2.setText(perday + " cigs");
                                    icon2.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                    history.perDay = perday;
                                }
                            }
                            Globals.getHistory().merge(history).update();
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.create().show();
                }
            });
            h3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText et = new EditText(getContext());
                    et.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // This dialog has no hint text, unlike the other two number dialogs.
                    builder.setTitle("$ Per Pack");
                    builder.setView(et);
                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (et.getText().toString().trim().length() > 0 ) {
                                int spend;
                                try {
                                    spend = Integer.parseInt(et.getText().toString());
                                } catch (NumberFormatException e) {
                                    spend = -1; // too many digits: out of range
                                }
                                // Accepted range is 0 to 100 inclusive, so 100 is stored while 101
                                // is rejected.
                                if (spend >= 0 && spend <= 100) {
                                    text3.setText("$" + spend + ".00");
                                    icon3.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                    history.spend = spend;
                                }
                            }
                            // Merged and sent even when the input was rejected, in which case the
                            // stored spend is unchanged.
                            Globals.getHistory().merge(history).update();
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.create().show();
                }
            });
            h4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText et = new EditText(getContext());
                    et.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                    et.setHint("valid range: 1 to 99");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Started Smoking Age");
                    builder.setView(et);
                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (et.getText().toString().trim().length() > 0 ) {
                                int ageStarted;
                                try {
                                    ageStarted = Integer.parseInt(et.getText().toString());
                                } catch (NumberFormatException e) {
                                    ageStarted = -1; // too many digits: out of range
                                }
                                // Accepted range is 1 to 99, matching the hint: 0 and 100 are both
                                // rejected.
                                if (ageStarted > 0 && ageStarted < 100) {
                                    text4.setText(ageStarted + " years old");
                                    icon4.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                    history.ageStarted = ageStarted;
                                }
                            }
                            Globals.getHistory().merge(history).update();
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.create().show();
                }
            });
            h5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final NumberPicker np = new NumberPicker(getContext());
                    np.setMinValue(0);
                    np.setMaxValue(1);
                    np.setDisplayedValues(choices);
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    // Preselects Yes for 1 and No for 0; an unanswered value leaves the picker on
                    // Yes.
                    if (history.everQuit >= 0) np.setValue(1 - history.everQuit);
                    builder.setView(np);
                    builder.setTitle("Ever Quit Smoking?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            text5.setText(choices[np.getValue()]);
                            icon5.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            history.everQuit = 1 - np.getValue();
                            // A No clears every follow-up answer in both nested sections, resets
                            // their labels and icons to the add image, and hides both sections, so
                            // no follow-up answer outlives a No.
                            if (history.everQuit == 0) {
                                inner1.setVisibility(View.GONE);
                                inner2.setVisibility(View.GONE);
                                text6.setText("");
                                text7.setText("");
                                text8.setText("");
                                text9.setText("");
                                text10.setText("");
                                icon6.setImageResource(R.mipmap.ic_add_orange);
                                icon7.setImageResource(R.mipmap.ic_add_orange);
                                icon8.setImageResource(R.mipmap.ic_add_orange);
                                icon9.setImageResource(R.mipmap.ic_add_orange);
                                icon10.setImageResource(R.mipmap.ic_add_orange);
                                history.lastQuitWhen = null;
                                history.lastQuitLen = null;
                                // longerQuit goes back to -1, the unanswered marker, while the
                                // string answers become null.
                                history.longerQuit = -1;
                                history.longerQuitWhen = null;
                                history.longerQuitLen = null;
                            } else {
                                // A Yes shows only the first section; the second stays as it was
                                // until longerQuit is answered Yes.
                                inner1.setVisibility(View.VISIBLE);
                            }
                            Globals.getHistory().merge(history).update();
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            h6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Last Quit Date");
                    // The shared selector layout is reused with pick_hour holding the month and
                    // pick_minute the year.
                    final View date = inflater.inflate(R.layout.template_date_time_selector, null, false);
                    final NumberPicker day = (NumberPicker) date.findViewById(R.id.pick_day);
                    day.setMinValue(1);
                    day.setMaxValue(31);
                    final NumberPicker month = (NumberPicker) date.findViewById(R.id.pick_hour);
                    month.setMinValue(0);
                    month.setMaxValue(11);
                    month.setDisplayedValues(new String[]{ "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" });
                    final NumberPicker year = (NumberPicker) date.findViewById(R.id.pick_minute);
                    // The initial range 1900 to 2500 is narrowed to today's year further down once
                    // the value is set.
                    year.setMinValue(1900);
                    year.setMaxValue(2500);
                    year.setWrapSelectorWheel(false);
                    Calendar calendar = Calendar.getInstance();
                    // Today's year, month and day, kept final for the listener, cap the pickers so
                    // a past quit date cannot be later than today.
                    final int yyyy = calendar.get(Calendar.YEAR);
                    final int mm = calendar.get(Calendar.MONTH);
                    final int dd = calendar.get(Calendar.DAY_OF_MONTH);
                    // Stored format: day without padding, short month name and four-digit year;
                    // month names follow the default locale, and the same pattern parses the
                    // stored text back.
                    final SimpleDateFormat df2 = new SimpleDateFormat("d MMM yyyy");
                    // An unparsable stored text is only logged and the pickers fall back to today.
                    if (history.lastQuitWhen != null) {
                        try {
                            calendar.setTime(df2.parse(history.lastQuitWhen));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
                    month.setValue(calendar.get(Calendar.MONTH));
                    year.setValue(calendar.get(Calendar.YEAR));
                    // Lowering the maximum after the value is set clamps a stored year later than
                    // today's down to today's year.
                    year.setMaxValue(yyyy);
                    // Initial caps: in today's year the months stop at today's month, and in that
                    // month the days stop at today's day; any earlier year allows all 12 months
                    // and 31 days.
                    if (year.getValue() == yyyy) {
                        month.setMaxValue(mm);
                        if (month.getValue() == mm) day.setMaxValue(dd);
                        else day.setMaxValue(31);
                    } else {
                        month.setMaxValue(11);
                        day.setMaxValue(31);
                    }
                    // Shared by all three pickers: recomputes the caps for the chosen year and
                    // month, then lowers the day until a non-lenient parse accepts it.
                    NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int prev, int curr) {
                            int d = day.getValue();
                            int m = month.getValue() + 1;
                            int y = year.getValue();
                            // Caps are redone on every change, so moving from today's year to an
                            // earlier one opens all months again, and moving back restricts them.
                            if(y == yyyy) {
                                month.setMaxValue(mm);
                                // m - 1 turns the 1-based month back into the picker index; only
                                // today's month limits the days to today's day, since later months
                                // are already capped away.
                                if (m-1 >= mm) day.setMaxValue(dd); else day.setMaxValue(31);
                            } else {
                                month.setMaxValue(11);
                                day.setMaxValue(31);
                            }
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            df.setLenient(false);
                            // Same walk-down as on the quit-date screen: a day past the month's
                            // end is lowered until it parses, for example 31 in a 30-day month
                            // becomes 30.
                            while (true) {
                                try {
                                    df.parse(y + "-" + m + "-" + d);
                                    break;
                                } catch (ParseException e) {
                                    --d;
                                    day.setValue(d);
                                }
                            }
                        }
                    };
                    day.setOnValueChangedListener(listener);
                    month.setOnValueChangedListener(listener);
                    year.setOnValueChangedListener(listener);
                    builder.setView(date);
                    // The pickers' values are parsed with the lenient default and reformatted to
                    // the stored d MMM yyyy form.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int d = day.getValue();
                            int m = month.getValue() + 1;
                            int y = year.getValue();
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                // Parsing and formatting happen before any field changes, so a
                                // parse error leaves the answer, label and icon untouched.
                                String quitwhen = df2.format(df.parse(y + "-" + m + "-" + d));
                                history.lastQuitWhen = quitwhen;
                                text6.setText(quitwhen);
                                icon6.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Merged and sent whether or not the date was accepted.
                            Globals.getHistory().merge(history).update();
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            h7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Quit for how long?");
                    // Length picker reusing the selector layout: pick_day holds a count from 1 to
                    // 30, pick_hour holds the unit, and the third column is hidden.
                    final View time = inflater.inflate(R.layout.template_date_time_selector, null, false);
                    final NumberPicker number = (NumberPicker) time.findViewById(R.id.pick_day);
                    number.setMinValue(1);
                    number.setMaxValue(30);
                    number.setWrapSelectorWheel(false);
                    final String[] units = {"Day", "Week", "Month", "Year"};
                    final NumberPicker unit = (NumberPicker) time.findViewById(R.id.pick_hour);
                    unit.setMinValue(0);
                    unit.setMaxValue(units.length - 1);
                    unit.setDisplayedValues(units);
                    unit.setWrapSelectorWheel(false);
                    time.findViewById(R.id.pick_minute).setVisibility(View.GONE);
                    // Stored as count, one space, unit, for example 3 Weeks; the count is parsed
                    // back and the unit matched with or without a trailing s.
                    if (history.lastQuitLen != null) {
                        String[] tmp = history.lastQuitLen.split(" ");
                        // Assumes the stored text starts with a number followed by a space; the
                        // text written by this dialog has that form.
                        number.setValue(Integer.parseInt(tmp[0]));
                        for (int i = 0;i < units.length; ++i) {
                            if (tmp[1].equals(units[i] + "s") || tmp[1].equals(units[i])) {
                                unit.setValue(i);
                                break;
                            }
                        }
                    }
                    builder.setView(time);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int num = number.getValue();
                            int ut = unit.getValue();
                            // The s is added unless the count is 1, so 1 and Month give 1 Month
                            // while 2 and Day give 2 Days.
                            history.lastQuitLen = num + " " + ( num == 1 ? units[ut] : units[ut] + "s");
                            text7.setText(history.lastQuitLen);
                            icon7.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            Globals.getHistory().merge(history).update();
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            // Longer-quit question: Yes and No mapped as 1 - index like the other yes/no rows.
            h8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final NumberPicker np = new NumberPicker(getContext());
                    np.setMinValue(0);
                    np.setMaxValue(1);
                    np.setDisplayedValues(choices);
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    if (history.longerQuit >= 0) np.setValue(1 - history.longerQuit);
                    builder.setView(np);
                    builder.setTitle("Quit for a longer time?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            text8.setText(choices[np.getValue()]);
                            icon8.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            history.longerQuit = 1 - np.getValue();
                            // A No clears the longer-quit follow-up answers, resets their labels
                            // and icons and hides the second section; a Yes reveals it.
                            if (history.longerQuit == 0) {
                                inner2.setVisibility(View.GONE);
                                text9.setText("");
                                text10.setText("");
                                icon9.setImageResource(R.mipmap.ic_add_orange);
                                icon10.setImageResource(R.mipmap.ic_add_orange);
                                history.longerQuitWhen = null;
                                history.longerQuitLen = null;
                            } else {
                                inner2.setVisibility(View.VISIBLE);
                            }
                            Globals.getHistory().merge(history).update();
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            // Same count-and-unit dialog as the last quit length, storing into longerQuitLen with
            // the same text format.
            h9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Quit for how long?");
                    final View time = inflater.inflate(R.layout.template_date_time_selector, null, false);
                    final NumberPicker number = (NumberPicker) time.findViewById(R.id.pick_day);
                    number.setMinValue(1);
                    number.setMaxValue(30);
                    number.setWrapSelectorWheel(false);
                    final String[] units = {"Day", "Week", "Month", "Year"};
                    final NumberPicker unit = (NumberPicker) time.findViewById(R.id.pick_hour);
                    unit.setMinValue(0);
                    unit.setMaxValue(units.length - 1);
                    unit.setDisplayedValues(units);
                    unit.setWrapSelectorWheel(false);
                    time.findViewById(R.id.pick_minute).setVisibility(View.GONE);
                    // Loads a stored length back into the pickers with the same split on the
                    // single space.
                    if (history.longerQuitLen != null) {
                        String[] tmp = history.longerQuitLen.split(" ");
                        number.setValue(Integer.parseInt(tmp[0]));
                        for (int i = 0;i < units.length; ++i) {
                            if (tmp[1].equals(units[i] + "s") || tmp[1].equals(units[i])) {
                                unit.setValue(i);
                                break;
                            }
                        }
                    }
                    builder.setView(time);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int num = number.getValue();
                            int ut = unit.getValue();
                            // Same plural rule: the unit gets an s unless the count is 1.
                            history.longerQuitLen = num + " " + ( num == 1 ? units[ut] : units[ut] + "s");
                            text9.setText(history.longerQuitLen);
                            icon9.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            Globals.getHistory().merge(history).update();
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            // Same date dialog as the last quit date, capped at today and stored in d MMM yyyy
            // form, writing longerQuitWhen.
            h10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Longer Quit - Quit Date");
                    final View date = inflater.inflate(R.layout.template_date_time_selector, null, false);
                    final NumberPicker day = (NumberPicker) date.findViewById(R.id.pick_day);
                    Calendar calendar = Calendar.getInstance();
                    day.setMinValue(1);
                    day.setMaxValue(31);
                    final NumberPicker month = (NumberPicker) date.findViewById(R.id.pick_hour);
                    month.setMinValue(0);
                    month.setMaxValue(11);
                    month.setDisplayedValues(new String[]{ "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" });
                    final NumberPicker year = (NumberPicker) date.findViewById(R.id.pick_minute);
                    year.setMinValue(1900);
                    year.setMaxValue(2500);
                    year.setWrapSelectorWheel(false);
                    // Taken from the fresh calendar before it is moved to any stored date, so
                    // these always describe today.
                    final int yyyy = calendar.get(Calendar.YEAR);
                    final int mm = calendar.get(Calendar.MONTH);
                    final int dd = calendar.get(Calendar.DAY_OF_MONTH);
                    final SimpleDateFormat df2 = new SimpleDateFormat("d MMM yyyy");
                    if (history.longerQuitWhen != null) {
                        try {
                            calendar.setTime(df2.parse(history.longerQuitWhen));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
                    month.setValue(calendar.get(Calendar.MONTH));
                    year.setValue(calendar.get(Calendar.YEAR));
                    // Clamps a later stored year to today's year, as in the last quit date dialog.
                    year.setMaxValue(yyyy);
                    if (year.getValue() == yyyy) {
                        month.setMaxValue(mm);
                        if (month.getValue() == mm) day.setMaxValue(dd);
                        else day.setMaxValue(31);
                    } else {
                        month.setMaxValue(11);
                        day.setMaxValue(31);
                    }
                    // Same listener as the last quit date: recompute caps for the chosen year and
                    // month, then walk the day down until it parses.
                    NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
                        @Override
                        public void onValueChange(NumberPicker picker, int prev, int curr) {
                            int d = day.getValue();
                            int m = month.getValue() + 1;
                            int y = year.getValue();
                            if(y == yyyy) {
                                month.setMaxValue(mm);
                                if (m-1 >= mm) day.setMaxValue(dd); else day.setMaxValue(31);
                            } else {
                                month.setMaxValue(11);
                                day.setMaxValue(31);
                            }
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            df.setLenient(false);
                            while (true) {
                                try {
                                    df.parse(y + "-" + m + "-" + d);
                                    break;
                                } catch (ParseException e) {
                                    --d;
                                    day.setValue(d);
                                }
                            }
                        }
                    };
                    day.setOnValueChangedListener(listener);
                    month.setOnValueChangedListener(listener);
                    year.setOnValueChangedListener(listener);
                    builder.setView(date);
                    // Parses the picker values leniently and stores the reformatted date; a parse
                    // error leaves the previous answer.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            int d = day.getValue();
                            int m = month.getValue() + 1;
                            int y = year.getValue();
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                String quitwhen = df2.format(df.parse(y + "-" + m + "-" + d));
                                history.longerQuitWhen = quitwhen;
                                text10.setText(quitwhen);
                                icon10.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            Globals.getHistory().merge(history).update();
                            (new Network(getContext())).mpSmokeHistAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            // Save merges the clone, reapplies the status-to-method rule, sends the history and
            // leaves the screen.
            view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Globals.getHistory().merge(history).update();
                    // Repeats the rule from the status dialog, with a null check because Save can
                    // be pressed before any status has been chosen.
                    if (history.status != null && (history.status.equals(Globals.MPHistory.statusArr[3]) || history.status.equals(Globals.MPHistory.statusArr[4]))) {
                        if (!Globals.getMethod().current) {
                            Globals.MPMethod method = new Globals.MPMethod();
                            method.current = true;
                            Globals.getMethod().merge(method).update();
                        }
                    } else if (Globals.getMethod().current) {
                        Globals.getMethod().merge(new Globals.MPMethod()).update();
                    }
                    (new Network(getContext())).mpSmokeHistAPI();
                    ((DashboardActivity) getActivity()).popFragment();
                }
            });
            return view;
        }
    }

    /**
     * Editor for motivation: three free-text reasons, confidence and support levels from fixed
     * lists, and up to three supporters chosen from the phone's contacts.
     */
    public static class MotivationFragment extends AppFragment {
        public int getTitleId() {return R.string.motivation;}

        /**
         * Working copy kept as a field, as are the contact views below, because processContact
         * builds listeners outside onCreateView and is also called from
         * onRequestPermissionsResult.
         */
        private Globals.MPMotivation motivation;
        /**
         * Contact-slot icons and labels, one per slot 1 to 3, updated when a supporter is picked.
         */
        private ImageView ic1;
        private ImageView ic2;
        private ImageView ic3;
        private TextView tc1;
        private TextView tc2;
        private TextView tc3;

        /**
         * Fills all rows from a clone of the shared motivation, then wires one dialog per row;
         * accepted answers are merged and sent at once.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_myplan_plan_motivation, container, false);
            view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.motivation_msg);
                    builder.setPositiveButton("OK", null);
                    ((TextView)builder.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                }
            });
            View r1 = view.findViewById(R.id.reason1);
            View r2 = view.findViewById(R.id.reason2);
            View r3 = view.findViewById(R.id.reason3);
            View rc = view.findViewById(R.id.confidence);
            View rs = view.findViewById(R.id.support);
            View c1 = view.findViewById(R.id.contact1);
            View c2 = view.findViewById(R.id.contact2);
            View c3 = view.findViewById(R.id.contact3);
            TextView tr1 = (TextView) view.findViewById(R.id.textr1);
            TextView tr2 = (TextView) view.findViewById(R.id.textr2);
            TextView tr3 = (TextView) view.findViewById(R.id.textr3);
            TextView trc = (TextView) view.findViewById(R.id.textc);
            TextView trs = (TextView) view.findViewById(R.id.texts);
            tc1 = (TextView) view.findViewById(R.id.textc1);
            tc2 = (TextView) view.findViewById(R.id.textc2);
            tc3 = (TextView) view.findViewById(R.id.textc3);
            ImageView ir1 = (ImageView) view.findViewById(R.id.iconr1);
            ImageView ir2 = (ImageView) view.findViewById(R.id.iconr2);
            ImageView ir3 = (ImageView) view.findViewById(R.id.iconr3);
            ImageView irc = (ImageView) view.findViewById(R.id.iconc);
            ImageView irs = (ImageView) view.findViewById(R.id.icons);
            ic1 = (ImageView) view.findViewById(R.id.iconc1);
            ic2 = (ImageView) view.findViewById(R.id.iconc2);
            ic3 = (ImageView) view.findViewById(R.id.iconc3);

            // Clone of the shared motivation, edited by the dialogs and merged back after each
            // accepted answer.
            motivation = (Globals.MPMotivation)Globals.getMotivation().clone();
            // Only answered items get their text and the filled bullet; null answers keep the
            // layout defaults.
            if (motivation.reason1 != null) { tr1.setText(motivation.reason1); ir1.setImageResource(R.mipmap.ic_orange_bulletpoint); }
            if (motivation.reason2 != null) { tr2.setText(motivation.reason2); ir2.setImageResource(R.mipmap.ic_orange_bulletpoint); }
            if (motivation.reason3 != null) { tr3.setText(motivation.reason3); ir3.setImageResource(R.mipmap.ic_orange_bulletpoint); }
            if (motivation.confidence != null) { trc.setText(motivation.confidence); irc.setImageResource(R.mipmap.ic_orange_bulletpoint); }
            if (motivation.support != null) { trs.setText(motivation.support); irs.setImageResource(R.mipmap.ic_orange_bulletpoint); }
            if (motivation.contact1 != null) { tc1.setText(motivation.contact1); ic1.setImageResource(R.mipmap.ic_orange_bulletpoint); }
            if (motivation.contact2 != null) { tc2.setText(motivation.contact2); ic2.setImageResource(R.mipmap.ic_orange_bulletpoint); }
            if (motivation.contact3 != null) { tc3.setText(motivation.contact3); ic3.setImageResource(R.mipmap.ic_orange_bulletpoint); }
            // Reason dialogs use the same 48-character letter, digit and space filter as the
            // trigger names.
            r1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText et = new EditText(getContext());
                    et.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(48),
                            new InputFilter() {
                                public CharSequence filter(CharSequence src, int start, int end, Spanned d, int dstart, int dend) {
                                    for (; start < end; start++)
                                        if (Character.isLetterOrDigit(src.charAt(start)) || src.charAt(start) == ' ') continue;
                                        else return "";
                                    return null;
                                }
                            }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.quit_reason_Q);
                    builder.setView(et);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Blank input is ignored completely: no merge and no network call;
                            // accepted text is stored untrimmed.
                            if (!et.getText().toString().trim().isEmpty()) {
                                motivation.reason1 = et.getText().toString();
                                tr1.setText(motivation.reason1);
                                ir1.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                Globals.getMotivation().merge(motivation).update();
                                (new Network(getContext())).mpMotivationAPI();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.create().show();
                }
            });
            // Second reason: same dialog and rules as the first, writing reason2.
            r2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText et = new EditText(getContext());
                    et.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(48),
                            new InputFilter() {
                                public CharSequence filter(CharSequence src, int start, int end, Spanned d, int dstart, int dend) {
                                    for (; start < end; start++)
                                        if (Character.isLetterOrDigit(src.charAt(start)) || src.charAt(start) == ' ') continue;
                                        else return "";
                                    return null;
                                }
                            }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.quit_reason_Q);
                    builder.setView(et);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!et.getText().toString().trim().isEmpty()) {
                                motivation.reason2 = et.getText().toString();
                                tr2.setText(motivation.reason2);
                                ir2.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                Globals.getMotivation().merge(motivation).update();
                                (new Network(getContext())).mpMotivationAPI();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.create().show();
                }
            });
            // Third reason: same dialog and rules, writing reason3.
            r3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText et = new EditText(getContext());
                    et.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(48),
                            new InputFilter() {
                                public CharSequence filter(CharSequence src, int start, int end, Spanned d, int dstart, int dend) {
                                    for (; start < end; start++)
                                        if (Character.isLetterOrDigit(src.charAt(start)) || src.charAt(start) == ' ') continue;
                                        else return "";
                                    return null;
                                }
                            }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.quit_reason_Q);
                    builder.setView(et);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!et.getText().toString().trim().isEmpty()) {
                                motivation.reason3 = et.getText().toString();
                                tr3.setText(motivation.reason3);
                                ir3.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                Globals.getMotivation().merge(motivation).update();
                                (new Network(getContext())).mpMotivationAPI();
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.create().show();
                }
            });
            // Confidence picker over confidenceLevels, preselecting the stored label by exact
            // match; OK stores the label itself.
            rc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final NumberPicker np = new NumberPicker(getContext());
                    final String[] cs = Globals.MPMotivation.confidenceLevels;
                    np.setMinValue(0);
                    np.setMaxValue(cs.length - 1);
                    np.setDisplayedValues(cs);
                    np.setWrapSelectorWheel(false);
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    if (motivation.confidence != null) {
                        // A stored label not in the list leaves the picker on its first entry.
                        for (int i = 0; i <= np.getMaxValue(); ++i) {
                            if (motivation.confidence.equals(cs[i])) {
                                np.setValue(i);
                                break;
                            }
                        }
                    }
                    builder.setView(np);
                    builder.setTitle("Confidence Level");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            motivation.confidence = cs[np.getValue()];
                            trc.setText(motivation.confidence);
                            irc.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            Globals.getMotivation().merge(motivation).update();
                            (new Network(getContext())).mpMotivationAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            // Support picker over supportLevels, built and stored the same way as confidence.
            rs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final NumberPicker np = new NumberPicker(getContext());
                    final String[] cs = Globals.MPMotivation.supportLevels;
                    np.setMinValue(0);
                    np.setMaxValue(cs.length - 1);
                    np.setDisplayedValues(cs);
                    np.setWrapSelectorWheel(false);
                    np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    if (motivation.support != null) {
                        for (int i = 0; i <= np.getMaxValue(); ++i) {
                            if (motivation.support.equals(cs[i])) {
                                np.setValue(i);
                                break;
                            }
                        }
                    }
                    builder.setView(np);
                    builder.setTitle("Support Level");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            motivation.support = cs[np.getValue()];
                            trs.setText(motivation.support);
                            irs.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            Globals.getMotivation().merge(motivation).update();
                            (new Network(getContext())).mpMotivationAPI();
                        }
                    });
                    builder.create().show();
                }
            });
            // Each contact row gets its own listener; 101, 102 and 103 both pick the slot and
            // serve as the permission request code.
            c1.setOnClickListener(processContact(101));
            c2.setOnClickListener(processContact(102));
            c3.setOnClickListener(processContact(103));
            // Save merges once more, sends the motivation and leaves the screen, even if every
            // answer was already merged.
            view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Globals.getMotivation().merge(motivation).update();
                    (new Network(getContext())).mpMotivationAPI();
                    ((DashboardActivity) getActivity()).popFragment();
                }
            });
            return view;
        }

        /**
         * Returns a listener for one contact slot: with READ_CONTACTS granted it loads contact
         * names into a sorted picker and stores the chosen name in the slot that requestCode
         * selects; without it, it asks for the permission.
         */
        private View.OnClickListener processContact(final int requestCode) {
            return new View.OnClickListener() {
                public void onClick(View view) {
                    // Missing permission means the picker is not shown; the fragment's own
                    // requestPermissions is used, so the answer returns to this fragment's
                    // onRequestPermissionsResult with the slot's code.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
                        Toast.makeText(getContext(), "Please grant the app permission to contacts to access this function", Toast.LENGTH_LONG).show();
                    } else {
                        // Phone data rows are queried, one row per phone number, so a contact with
                        // two numbers appears twice in the picker; only the display name column is
                        // read.
                        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
                        // No rows means nothing to pick, so the cursor is closed and a message
                        // shown instead of an empty picker.
                        if (cursor.getCount() <= 0) {
                            Toast.makeText(getContext(), "No contact found!", Toast.LENGTH_LONG).show();
                            cursor.close();
                            return;
                        }
                        // Sized to the row count; idx moves on only after a name has been read.
                        final String[] cs = new String[cursor.getCount()];
                        int idx = 0;
                        if (cursor.moveToFirst())
                            do {
                                try {
                                    cs[idx] = cursor.getString(0);
                                    idx++;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } while (cursor.moveToNext());
                        // Closed once all names are copied, before the dialog is built.
                        cursor.close();
                        // Natural String order, which is case-sensitive: uppercase letters sort
                        // before lowercase, so Zed comes before bob.
                        Arrays.sort(cs);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        final NumberPicker np = new NumberPicker(getContext());
                        np.setMinValue(0);
                        // The picker's range covers every name read, from index 0 to the last
                        // entry of cs.
                        np.setMaxValue(cs.length - 1);
                        np.setDisplayedValues(cs);
                        np.setWrapSelectorWheel(false);
                        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        builder.setView(np);
                        builder.setTitle("Select a Supporter");
                        // The slot decides which stored contact preselects the picker and which
                        // field, label and icon OK writes.
                        switch (requestCode) {
                            case 101:
                                // Preselects the stored supporter when its name is still among the
                                // contacts; otherwise the picker stays on the first name.
                                if (motivation.contact1 != null) {
                                    for (int i = 0; i <= np.getMaxValue(); ++i) {
                                        if (motivation.contact1.equals(cs[i])) {
                                            np.setValue(i);
                                            break;
                                        }
                                    }
                                }
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The chosen name is stored as text, not as a contact id,
                                        // and merged and sent at once.
                                        motivation.contact1 = cs[np.getValue()];
                                        tc1.setText(motivation.contact1);
                                        ic1.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                        Globals.getMotivation().merge(motivation).update();
                                        (new Network(getContext())).mpMotivationAPI();
                                    }
                                });
                                break;
                            case 102:
                                // Second slot: same lookup and storage as the first, writing
                                // contact2.
                                if (motivation.contact2 != null) {
                                    for (int i = 0; i <= np.getMaxValue(); ++i) {
                                        if (motivation.contact2.equals(cs[i])) {
                                            np.setValue(i);
                                            break;
                                        }
                                    }
                                }
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        motivation.contact2 = cs[np.getValue()];
                                        tc2.setText(motivation.contact2);
                                        ic2.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                        Globals.getMotivation().merge(motivation).update();
                                        (new Network(getContext())).mpMotivationAPI();
                                    }
                                });
                                break;
                            case 103:
                                // Third slot: same lookup and storage, writing contact3.
                                if (motivation.contact3 != null) {
                                    for (int i = 0; i <= np.getMaxValue(); ++i) {
                                        if (motivation.contact3.equals(cs[i])) {
                                            np.setValue(i);
                                            break;
                                        }
                                    }
                                }
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        motivation.contact3 = cs[np.getValue()];
                                        tc3.setText(motivation.contact3);
                                        ic3.setImageResource(R.mipmap.ic_orange_bulletpoint);
                                        Globals.getMotivation().merge(motivation).update();
                                        (new Network(getContext())).mpMotivationAPI();
                                    }
                                });
                                break;
                        }
                        // Shown after the switch so the positive button set for the slot is part
                        // of the dialog.
                        builder.create().show();
                    }
                }
            };
        }

        /**
         * Handles only the three contact codes. On grant the slot's listener runs at once with a
         * null view, which its body never reads, so the picker opens without a second tap; on
         * refusal the same message as before is shown again.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // If request is cancelled, the result arrays are empty.
            switch (requestCode) {
                case 101:
                case 102:
                case 103:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        processContact(requestCode).onClick(null);
                    } else {
                        Toast.makeText(getContext(), "Please grant the app permission to contacts to access this function", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }
}
