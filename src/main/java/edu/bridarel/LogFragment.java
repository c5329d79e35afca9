/*
 * Builds the smoking-trigger log screens: a list of logged triggers grouped by day, a flow for
 * logging a new trigger with a time and strategies, and an editor for an existing entry.
 * LogFragment reads entries from Database and groups them by day. Tapping a row opens
 * LogEditFragment, and swiping it left can delete it. TriggersFragment takes a time from
 * DateTimePickerListener and a trigger, then pushes its StrategiesFragment, which writes the new
 * entry with addLog. LogEditFragment keeps its form in fields so it can be refilled after its own
 * StrategiesFragment reports a selection through a callback, and it saves with updateLog. Times
 * move between screens as "M/d/yyyy HH:mm" text, and several strategies are stored as one string
 * joined by "#".
 */
package edu.bridarel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

    /**
     * Top log screen: shows each stored entry under a header for its day, newest day first, and
     * holds the button that starts logging a new trigger.
     */
    public class LogFragment extends AppFragment {


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reads the log from Database on every call, so the list matches the stored entries at
            // the moment the view is made.
            final View view = inflater.inflate(R.layout.fragment_log, container, false);

            // The log_icon also works as an info button: tapping it shows the explanation dialog.
            // It is hidden while entries exist and shown again when the last section is removed.
            view.findViewById(R.id.log_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder msgBuilder = new AlertDialog.Builder(getContext());
                    msgBuilder.setTitle(R.string.smoking_trigger);
                    msgBuilder.setMessage(R.string.log_msg);
                    msgBuilder.setPositiveButton("OK", null);
                    // show() returns the dialog once its views exist, which is why the message
                    // TextView can only be found and centered after this call.
                    AlertDialog msg = msgBuilder.show();
                    TextView msgView = (TextView) msg.findViewById(android.R.id.message);
                    msgView.setGravity(Gravity.CENTER);
                }

            });

            Database db = new Database(getContext());
            // When getLog returns null, no section is built and log_icon keeps the visibility its
            // layout gives it.
            ArrayList<JSONObject> logs = db.getLog();
            if (logs != null) {
                view.findViewById(R.id.log_icon).setVisibility(View.GONE);

                // sdf parses the stored triggerTime text, sdfday turns it into the zero-padded day
                // key used for grouping and headers, and sdftime gives the hour and minute shown
                // on each row.
                SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy HH:mm");
                SimpleDateFormat sdfday = new SimpleDateFormat("MM/dd/yyyy");
                final SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");
                // Maps each day key to its entries; a key is created only when its first entry is
                // added.
                HashMap<String, ArrayList<JSONObject>> logbyday = new HashMap<String, ArrayList<JSONObject>>();
                for (JSONObject json : logs) {
                    try {
                        // Reformatting through sdfday makes the key zero-padded, so a one-digit
                        // month and its padded form land in the same section. An entry whose
                        // triggerTime does not parse throws here, is printed, and is left out of
                        // every section.
                        String day = sdfday.format(sdf.parse(json.optString("triggerTime")));
                        if (!logbyday.containsKey(day))
                            logbyday.put(day, new ArrayList<JSONObject>());
                        logbyday.get(day).add(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Orders the day keys newest first by parsing them back into dates with the same
                // day pattern.
                ArrayList<String> days = new ArrayList<String>(logbyday.keySet());
                Collections.sort(days, new Comparator<String>() {
                    @Override
                    public int compare(String day1, String day2) {
                        try {
                            Date date1 = sdfday.parse(day1);
                            Date date2 = sdfday.parse(day2);
                            if (date2.after(date1))
                                return 1;
                            else
                                return -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                final LinearLayout list = (LinearLayout) view.findViewById(R.id.log_list);
                // Cleared before filling, so no rows from an earlier pass stay behind.
                list.removeAllViews();

                for (String day : days) {
                    final ArrayList<JSONObject> dlogs = logbyday.get(day);
                    // Each section is one LinearLayout whose first child is the header title, with
                    // entry rows appended after it; the child-count-of-one checks below depend on
                    // that layout.
                    LinearLayout dayLayout = (LinearLayout) inflater.inflate(R.layout.template_section_header, null);
                    ((TextView) dayLayout.findViewById(R.id.title)).setText(day);

                    // Within a day, entries are ordered newest first by the difference of their
                    // millisecond times, e.g. entries at 09:15 and 18:40 list 18:40 first. An
                    // entry that fails to parse compares as equal.
                    Collections.sort(dlogs, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject json1, JSONObject json2) {
                            long time1;
                            long time2;
                            try {
                                time1 = sdf.parse(json1.optString("triggerTime")).getTime();
                                time2 = sdf.parse(json2.optString("triggerTime")).getTime();
                            } catch (Exception e) {
                                e.printStackTrace();
                                return 0;
                            }

                            return (int) (time2 - time1);
                        }
                    });

                    // One row per entry; each row gets its own delete button and swipe handler
                    // bound to that entry's JSON and logId.
                    for (final JSONObject json : dlogs) {
                        final View template = inflater.inflate(R.layout.template_log_item, null);
                        // Final copy of the section so the listeners below can remove rows from it
                        // and detect when only its header is left.
                        final LinearLayout dayLayout_tmp = dayLayout;
                        template.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletes the database row first, then the view; if the database
                                // call or the logId lookup throws, the row stays on screen and the
                                // error is printed.
                                try {
                                    Database db = new Database(getContext());
                                    db.deleteLog(json.getInt("logId"));
                                    dayLayout_tmp.removeView(template);
                                    // only the day title is left
                                    if(dayLayout_tmp.getChildCount() == 1) {
                                        // An emptied section is removed as a whole, and when no
                                        // sections remain the empty-state icon comes back.
                                        list.removeView(dayLayout_tmp);
                                        if (list.getChildCount() == 0) {
                                            view.findViewById(R.id.log_icon).setVisibility(View.VISIBLE);
                                        }
                                    }
                                    db.close();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        try {
                            TextView trigger = (TextView) template.findViewById(R.id.trigger);
                            // Row text is the time of day and the trigger name. A parse failure
                            // jumps to the catch below, so the row is still added with a working
                            // delete button but without text or touch handling.
                            String triggerText = sdftime.format(sdf.parse(json.optString("triggerTime")));
                            // Entries whose smoking answer is "No" are drawn in the app's orange.
                            if(json.optString("smokeCig").equals("No")) {
                                trigger.setTextColor(ContextCompat.getColor(getContext(), R.color.app_orange));
                            }
                            trigger.setText(triggerText + " - " + json.optString("triggerName"));
                            trigger.setOnTouchListener(new View.OnTouchListener() {
                                // Per-gesture state: preX is the raw x where the finger went down,
                                // and isHorizontal records whether the gesture has become a left
                                // swipe.
                                float preX;
                                boolean isHorizontal;
                                @Override
                                public boolean onTouch(View v, MotionEvent motionEvent) {
                                    // Masking with 0xff drops the pointer-index bits, so
                                    // multi-touch events still match the plain action constants.
                                    int action = 0xff & motionEvent.getAction();

                                    switch (action) {
                                        case MotionEvent.ACTION_DOWN:
                                            // Each new touch starts from this point and counts as
                                            // not a swipe yet.
                                            preX = motionEvent.getRawX();
                                            isHorizontal = false;
                                            break;
                                        case MotionEvent.ACTION_MOVE:
                                            // sum is how far the finger is left of where it went
                                            // down, in pixels. Less than 5 px, or any move to the
                                            // right, counts as no swipe, so jitter during a tap
                                            // does not move the row and moving back right cancels
                                            // the swipe.
                                            float sum = preX - motionEvent.getRawX();
                                            if(sum < 5){
                                                isHorizontal = false;
                                                break;
                                            }
                                            // Once the finger is at least 5 px left, the row
                                            // follows it: a finger 40 px left of its start puts
                                            // the row at -40.
                                            if (motionEvent.getRawX() < preX)
                                                isHorizontal = true;
                                            if (isHorizontal)
                                                v.setTranslationX(motionEvent.getRawX() - preX);
                                            break;
                                        case MotionEvent.ACTION_UP:
                                            // On release the row's current offset decides what
                                            // happens.
                                            float x = v.getTranslationX();
                                            // Not a swipe: a row left half-open by an earlier
                                            // swipe is closed; otherwise the tap opens
                                            // LogEditFragment with the entry's JSON as its
                                            // argument.
                                            if(!isHorizontal){
                                                if(x < 0) v.setTranslationX(0);
                                                else {
                                                    LogEditFragment fragment = new LogEditFragment();
                                                    Bundle args = new Bundle();
                                                    args.putString("json", json.toString());
                                                    fragment.setArguments(args);
                                                    ((DashboardActivity) getActivity()).pushFragment(fragment);
                                                }

                                            }
                                            else if (x < 0) {
                                                // swipe left: snap back, half-open, or delete
                                                int w = v.getWidth();
                                                // With a row 500 px wide, a release 80 px left snaps
                                                // back, 150 px left rests at -100, and 200 px or
                                                // more deletes the entry.
                                                if (-x < 0.2 * w)
                                                    v.setTranslationX(0);
                                                else if (-x < 0.4 * w)
                                                    v.setTranslationX((int) (-0.2 * w));
                                                else {
                                                    // Same delete path as the button: database row, then
                                                    // view, then an empty section, then the empty-state
                                                    // icon.
                                                    try {
                                                        Database db = new Database(getContext());
                                                        db.deleteLog(json.getInt("logId"));
                                                        dayLayout_tmp.removeView(template);
                                                        if (dayLayout_tmp.getChildCount() == 1) {
                                                            list.removeView(dayLayout_tmp);
                                                            if (list.getChildCount() == 0)
                                                                view.findViewById(R.id.log_icon).setVisibility(View.VISIBLE);
                                                        }
                                                        db.close();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Returning true consumes every event, so taps on this row are
                                    // handled only through ACTION_UP above.
                                    return true;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dayLayout.addView(template);

                    }
                    list.addView(dayLayout);
                }
            }

            // The log button starts the add flow by pushing TriggersFragment through
            // DashboardActivity.pushFragment.
            view.findViewById(R.id.log_trigger).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DashboardActivity) getActivity()).pushFragment(new TriggersFragment());
                }
            });

            return view;
        }

        @Override
        public int getTitleId() {
            // Title resource for this screen.
            return R.string.log;
        }

        @Override
        public boolean hasBackButton() {
            // This screen reports that it has no back button.
            return false;
        }

        /**
         * Second step of logging: the user sets a time, then taps a trigger from the Globals list
         * or adds a new one. Tapping a trigger carries both values to StrategiesFragment.
         */
        public static class TriggersFragment extends AppFragment {

            /**
             * Stored on the fragment instance rather than in the view, so the chosen time is put
             * back into the field whenever onCreateView runs again on this instance. It stays null
             * until a trigger has been tapped with a time set.
             */
            private String savedTime = null;

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.fragment_log_add, container, false);

                final LinearLayout triggers = (LinearLayout) view.findViewById(R.id.triggerlist);
                final TextView triggerTime = (TextView) view.findViewById(R.id.trigger_time_select);

                updateList(triggers, triggerTime);

                if (savedTime != null)
                    triggerTime.setText(savedTime);
                // The time field opens the day, hour and minute picker, which writes "M/d/yyyy
                // HH:mm" text back into it.
                triggerTime.setOnClickListener(new DateTimePickerListener(getContext(), triggerTime));

                view.findViewById(R.id.trigger_add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final EditText triggerName = new EditText(getContext());
                        // New trigger names are capped at 48 characters.
                        InputFilter inputFilter = new InputFilter.LengthFilter(48);
                        InputFilter inputFilter2 = new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                for (int i = start; i < end; i++) {
                                    // Rejects the whole inserted chunk if any character is not a
                                    // letter, digit or space: pasting "ab-c" inserts nothing.
                                    // Returning null keeps the input as typed.
                                    if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != ' ') {
                                        return "";
                                    }
                                }
                                return null;
                            }
                        };
                        InputFilter[] inputFilters = new InputFilter[]{inputFilter, inputFilter2};
                        triggerName.setFilters(inputFilters);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("What trigger are you experiencing?");
                        builder.setView(triggerName);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A blank or space-only name is ignored; otherwise the name is
                                // saved untrimmed, exactly as typed, in both Globals and Database.
                                if (triggerName.getText().toString().trim().length() > 0) {
                                    Globals.addTrigger(triggerName.getText().toString());

                                    Database db = new Database(getContext());
                                    // Every default strategy is stored for the new trigger, so
                                    // StrategiesFragment finds a stored list for it straight away.
                                    String[] default_strategies = getContext().getResources().getStringArray(R.array.default_strategies);
                                    for(String strategy: default_strategies){
                                        db.addStrategy(triggerName.getText().toString(), strategy);
                                    }
                                    db.close();
                                    // Rebuilds the rows so the new trigger shows up at once.
                                    updateList(triggers, triggerTime);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.create().show();
                    }
                });

                return view;
            }

            @Override
            public int getTitleId(){
                return R.string.addtrigger;
            }

            /**
             * Rebuilds the trigger list from Globals in the order it returns: one styled row per
             * trigger, each followed by a 2-pixel divider.
             */
            private void updateList(LinearLayout list, final TextView time){
                list.removeAllViews();
                List<String> triggers = Globals.getTriggers();
                for (final String trigger : triggers) {
                    TextView triggerText;
                    // The four-argument TextView constructor that applies a style resource exists
                    // only from API 21, so older devices get unstyled rows and dividers.
                    if (Build.VERSION.SDK_INT >= 21) {
                        triggerText = new TextView(getContext(), null, 0, R.style.TriggerListItem);
                    }
                    else {
                        triggerText = new TextView(getContext(), null,0);
                    }
                    triggerText.setText(trigger);
                    triggerText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String triggerTime = time.getText().toString();
                            // Refuses to go on without a time and shows an explanation instead.
                            if (triggerTime.length() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.trigger_missing_time);
                                builder.setMessage(R.string.trigger_missing_time_message);
                                builder.setPositiveButton("OK", null);
                                builder.create().show();
                            } else {
                                // Keeps the time on the fragment before leaving, so the next
                                // onCreateView restores it.
                                savedTime = triggerTime;
                                Bundle args = new Bundle();
                                args.putString("trigger", trigger);
                                args.putString("time", triggerTime);
                                StrategiesFragment fragment = new StrategiesFragment();
                                fragment.setArguments(args);
                                ((DashboardActivity) getActivity()).pushFragment(fragment);
                            }
                        }
                    });
                    list.addView(triggerText);
                    TextView divider;
                    if(Build.VERSION.SDK_INT >= 21) {
                        divider = new TextView(getContext(), null, 0, R.style.Divider);
                    }
                    else {
                        divider = new TextView(getContext(), null, 0);
                    }
                    divider.setHeight(2);
                    list.addView(divider);
                }
            }

            /**
             * Last step of logging: lists the strategies stored for the chosen trigger and writes
             * the new log entry when its log button is pressed.
             */
            public static class StrategiesFragment extends AppFragment {

                @Override
                public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                    View view = inflater.inflate(R.layout.fragment_log_strategies, container, false);

                    // Expects the "trigger" and "time" arguments set by TriggersFragment.
                    final Bundle args = getArguments();
                    String trigger = args.getString("trigger");
                    Database db = new Database(getContext());

                    ArrayList<JSONObject> strategies = db.getStrategies(trigger);
                    LinearLayout list = (LinearLayout) view.findViewById(R.id.strategies_list);
                    // When getStrategies returns null, the default strategies from resources are
                    // listed instead and the title names the trigger directly.
                    if (strategies == null) {
                        TextView title = (TextView) view.findViewById(R.id.strategies_title);
                        title.setText(getResources().getString(R.string.strategies_title) + " when " + trigger);
                        String[] default_strategies = getContext().getResources().getStringArray(R.array.default_strategies);
                        for (String strategy : default_strategies) {
                            View tmp = inflater.inflate(R.layout.template_strategy, container, false);
                            ((TextView) tmp.findViewById(R.id.textView)).setText(strategy);
                            list.addView(tmp);
                        }
                    } else {
                        // Triggers the user added get the "... when <trigger>" title, and built-in
                        // triggers get a title taken from a resource array.
                        if(Globals.isUserTrigger(getContext(), trigger)){
                            TextView title = (TextView) view.findViewById(R.id.strategies_title);
                            title.setText(getResources().getString(R.string.strategies_title) + " when " + trigger);
                        }
                        else{
                            String[] log_triggers = getResources().getStringArray(R.array.log_triggers);
                            String[] specific_strategies_title = getResources().getStringArray(R.array.specific_strategies_title);
                            HashMap<String, String> map = new HashMap<String, String>();
                            // Pairs log_triggers with specific_strategies_title by index, up to
                            // the shorter array, so entry i of one gives the title for entry i of
                            // the other.
                            for(int i = 0; i < Math.min(log_triggers.length, specific_strategies_title.length); i++)
                                map.put(log_triggers[i], specific_strategies_title[i]);
                            String targetTrigger = map.get(trigger);
                            TextView title = (TextView) view.findViewById(R.id.strategies_title);
                            title.setText(getResources().getString(R.string.strategies_title) + " " + targetTrigger);
                        }
                        // suggested strategies first, the rest after
                        ArrayList<View> views = new ArrayList<View>();
                        for (JSONObject strategy : strategies) {
                            View tmp = inflater.inflate(R.layout.template_strategy, container, false);
                            ((TextView) tmp.findViewById(R.id.textView)).setText(strategy.optString("strategyName"));
                            // Rows with suggested == 1 go straight into the list, and the others
                            // wait in views; each group keeps its database order.
                            if(strategy.optInt("suggested") == 1)
                                list.addView(tmp);
                            else
                                views.add(tmp);
                        }
                        for(View strategy : views)
                            list.addView(strategy);
                    }

                    view.findViewById(R.id.strategies_log).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Globals.showLogMessage decides whether a reminder dialog comes
                            // first. Each path ends the same way: addLog with the trigger and
                            // time, then popFragment(2) on the activity, then closing the
                            // database.
                            if (Globals.showLogMessage()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.log_update_title);
                                builder.setMessage(R.string.log_update_message);
                                builder.setPositiveButton("Got It", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Database db = new Database(getContext());
                                        db.addLog(trigger, args.getString("time"));
                                        ((DashboardActivity) getActivity()).popFragment(2);
                                        db.close();
                                    }
                                });
                                builder.setNegativeButton("Don't Show Again", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Same as the positive button, but first turns the
                                        // reminder off through Globals.noShowLogMessage.
                                        Globals.noShowLogMessage();
                                        Database db = new Database(getContext());
                                        db.addLog(trigger, args.getString("time"));
                                        ((DashboardActivity) getActivity()).popFragment(2);
                                        db.close();
                                    }
                                });
                                builder.create().show();
                            } else {
                                Database db = new Database(getContext());
                                db.addLog(trigger, args.getString("time"));
                                ((DashboardActivity) getActivity()).popFragment(2);
                                db.close();
                            }
                        }
                    });

                    return view;
                }

                @Override
                public int getTitleId(){
                    return R.string.strategies;
                }
            }
        }

        /**
         * Edits one existing log entry (date, trigger, smoking answer and up to three strategies)
         * and saves it back with updateLog under the entry's logId.
         */
        public static class LogEditFragment extends AppFragment {

            /**
             * These fields hold the form while the strategy picker is open, so a later
             * onCreateView on this instance can refill it. savedId stays null until the first
             * strategy tap, and that null is how onCreateView tells a first build from a refill.
             */
            Integer savedId = null;
            String savedDate = null;
            String savedTrigger = null;
            String savedSmoked = null;
            String[] savedStrategies = null;
            /**
             * strategyResult is what the picker last reported, and resultFlag says whether it has
             * reported since it was opened. When resultFlag is false, the snapshot in
             * savedStrategies is shown again.
             */
            String[] strategyResult = null;
            boolean resultFlag = false;

            @Override
            public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.fragment_log_edit, null, false);

                final ImageView smoke_icon = (ImageView) view.findViewById(R.id.ic_smoke);
                final TextView dateText = (TextView) view.findViewById(R.id.textView_date);
                final TextView triggerText = (TextView) view.findViewById(R.id.textView_trigger);
                final TextView smokeText = (TextView) view.findViewById(R.id.textView_smoke);
                final TextView strategyText = (TextView) view.findViewById(R.id.textView_strategy);
                final TextView strategy2Text = (TextView) view.findViewById(R.id.textView_strategy2);
                final TextView strategy3Text = (TextView) view.findViewById(R.id.textView_strategy3);
                // Stays -1 only when the arguments cannot be read as JSON; a JSON object without
                // logId gives 0 through optInt.
                int id_tmp = -1;

                if (savedId != null) {
                    id_tmp = savedId;
                    dateText.setText(savedDate);
                    triggerText.setText(savedTrigger);
                    smokeText.setText(savedSmoked);
                    if (resultFlag)
                        doStrategies(view, strategyResult);
                    else
                        doStrategies(view, savedStrategies);
                } else {
                    Bundle args = getArguments();
                    try {
                        JSONObject json = new JSONObject(args.getString("json"));
                        id_tmp = json.optInt("logId");
                        dateText.setText(json.optString("triggerTime"));
                        triggerText.setText(json.optString("triggerName"));
                        smokeText.setText(json.optString("smokeCig"));
                        // A non-empty smoking answer switches the icon to the orange bullet.
                        if (smokeText.getText().length() != 0)
                            smoke_icon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                        String strategies = json.optString("strategies");
                        if (strategies.length() != 0) {
                            // The stored strategies are one string joined with "#", so "Walk#Call"
                            // becomes two lines. An empty string leaves the strategy lines as the
                            // layout sets them.
                            String[] strategy = strategies.split("#");
                            doStrategies(view, strategy);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Final copy so the listeners below can use the id.
                final int id = id_tmp;

                // The date field opens the shared picker, which writes "M/d/yyyy HH:mm" back into
                // it.
                dateText.setOnClickListener(new DateTimePickerListener(getContext(), dateText));

                triggerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String original = triggerText.getText().toString();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // Shows every trigger from Globals on a non-wrapping wheel. It starts on
                        // the current trigger if found, otherwise on the first. Blocking
                        // descendant focus stops the wheel's text field from taking focus and
                        // opening the keyboard.
                        final NumberPicker np = new NumberPicker(getContext());
                        List<String> triggers = Globals.getTriggers();
                        final String[] arr = triggers.toArray(new String[0]);
                        np.setMinValue(0);
                        np.setMaxValue(triggers.size() - 1);
                        np.setDisplayedValues(arr);
                        np.setWrapSelectorWheel(false);
                        np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        String target = triggerText.getText().toString();
                        for (int i = 0; i < arr.length; i++) {
                            if (arr[i].equals(target)) {
                                np.setValue(i);
                                break;
                            }
                        }

                        builder.setView(np);
                        builder.setTitle(R.string.trigger);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The wheel's index maps straight back into arr, the same array it
                                // displays.
                                triggerText.setText(arr[np.getValue()]);
                                // a different trigger clears the chosen strategies
                                if (!original.equals(triggerText.getText().toString()))
                                    doStrategies(view, null);
                            }
                        });
                        builder.create().show();
                    }
                });

                smokeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        final NumberPicker np = new NumberPicker(getContext());
                        np.setMinValue(0);
                        np.setMaxValue(1);
                        // Index 0 is "Yes" and 1 is "No"; the wheel starts on "Yes" because a new
                        // NumberPicker starts at its minimum.
                        final String[] cs = {"Yes", "No"};
                        np.setDisplayedValues(cs);
                        np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                        builder.setView(np);
                        builder.setTitle(R.string.smokeQ);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                smokeText.setText(cs[np.getValue()]);
                                // Any chosen answer marks the line as answered with the orange
                                // bullet.
                                smoke_icon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                            }
                        });
                        builder.create().show();
                    }
                });

                View.OnClickListener strategy_listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Before opening the picker, copies the whole form into the fields so a
                        // later onCreateView can refill it.
                        savedId = id;
                        savedDate = dateText.getText().toString();
                        savedTrigger = triggerText.getText().toString();
                        savedSmoked = smokeText.getText().toString();

                        Bundle args = new Bundle();
                        ArrayList<String> tmpList = new ArrayList<String>();
                        String s1 = strategyText.getText().toString();
                        // Each of the three texts goes into the arguments as s1 to s3, even when
                        // empty, while savedStrategies keeps only the non-empty ones. For example,
                        // "Walk", "", "" gives arguments Walk, empty, empty and savedStrategies
                        // {"Walk"}.
                        args.putString("s1", s1);
                        if(s1.length() > 0) tmpList.add(s1);
                        String s2 = strategy2Text.getText().toString();
                        args.putString("s2", s2);
                        if(s2.length() > 0) tmpList.add(s2);
                        String s3 = strategy3Text.getText().toString();
                        args.putString("s3", s3);
                        if(s3.length() > 0) tmpList.add(s3);

                        savedStrategies = tmpList.toArray(new String[0]);
                        // Cleared so that, until the picker reports, the snapshot is what gets
                        // restored.
                        resultFlag = false;

                        StrategiesFragment fragment = new StrategiesFragment();
                        args.putString("trigger", savedTrigger);
                        fragment.setArguments(args);
                        // The picker reports each change through this callback. The result is only
                        // stored here, and doStrategies applies it the next time onCreateView
                        // runs.
                        fragment.setCallback(new StrategiesFragment.Callback() {
                            @Override
                            public void callback(String[] strategies, boolean flag) {
                                strategyResult = strategies;
                                resultFlag = flag;
                            }
                        });
                        ((DashboardActivity) getActivity()).pushFragment(fragment);
                    }
                };

                // All three strategy lines open the same picker.
                strategyText.setOnClickListener(strategy_listener);
                strategy2Text.setOnClickListener(strategy_listener);
                strategy3Text.setOnClickListener(strategy_listener);

                view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A save needs both a smoking answer and a first strategy; each missing
                        // one gets its own dialog, and nothing is written.
                        if (smokeText.getText().length() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.missing_answer);
                            builder.setMessage(R.string.missing_smoke);
                            builder.setPositiveButton("OK", null);
                            builder.create().show();
                        } else if (strategyText.getText().length() == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.missing_answer);
                            builder.setMessage(R.string.missing_strategy);
                            builder.setPositiveButton("OK", null);
                            builder.create().show();
                        } else {
                            Database db = new Database(getContext());
                            // Joins the lines with "#", the separator onCreateView splits on. A
                            // third strategy is added only when a second is present, so "A", "",
                            // "C" saves just "A".
                            String strategies = strategyText.getText().toString();
                            String secondstrategy = strategy2Text.getText().toString();
                            if (secondstrategy.length() != 0) {
                                strategies += "#" + secondstrategy;
                                String thirdstrategy = strategy3Text.getText().toString();
                                if (thirdstrategy.length() != 0)
                                    strategies += "#" + thirdstrategy;
                            }
                            // Writes the edited fields back to the row with this id.
                            db.updateLog(id,
                                    triggerText.getText().toString(),
                                    dateText.getText().toString(),
                                    smokeText.getText().toString(),
                                    strategies);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(R.string.cheerLog);
                            builder.setPositiveButton("Got It", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ((DashboardActivity) getActivity()).popFragment();
                                }
                            });
                            // The message view is looked up after show(), once the dialog's views
                            // exist, then centered at text size 14.
                            AlertDialog msg = builder.show();
                            TextView msgView = (TextView) msg.findViewById(android.R.id.message);
                            msgView.setGravity(Gravity.CENTER);
                            msgView.setTextSize(14);
                            // The database is closed as soon as the dialog is up, without waiting
                            // for Got It.
                            db.close();
                        }
                    }
                });

                return view;
            }

            /**
             * Fills the three strategy lines from an array. All three texts are cleared first.
             * With null, it shows the add icon and hides lines two and three. Otherwise it shows
             * the first three entries at most and makes visible each line that gets one. An empty
             * array only clears the texts.
             */
            private void doStrategies( View line, String[] strategy) {

                ImageView strategies_icon = (ImageView) line.findViewById(R.id.ic_strategy);
                final TextView strategiesText = (TextView) line.findViewById(R.id.textView_strategy);
                final TextView secondText = (TextView) line.findViewById(R.id.textView_strategy2);
                final TextView thirdText = (TextView) line.findViewById(R.id.textView_strategy3);
                final View second_strategy_line = line.findViewById(R.id.strategy2);
                final View third_strategy_line = line.findViewById(R.id.strategy3);
                strategiesText.setText("");
                secondText.setText("");
                thirdText.setText("");

                if(strategy == null){
                    strategies_icon.setImageResource(R.mipmap.ic_add_orange);
                    second_strategy_line.setVisibility(View.GONE);
                    third_strategy_line.setVisibility(View.GONE);
                }
                else {
                    if(strategy.length >= 1) {
                        strategies_icon.setImageResource(R.mipmap.ic_orange_bulletpoint);
                        strategiesText.setText(strategy[0]);
                        if(strategy.length >= 2) {
                            second_strategy_line.setVisibility(View.VISIBLE);
                            secondText.setText(strategy[1]);
                            if(strategy.length >= 3){
                                third_strategy_line.setVisibility(View.VISIBLE);
                                thirdText.setText(strategy[2]);
                            }
                        }
                    }
                }
            }

            @Override
            public int getTitleId(){
                return R.string.edit_log;
            }

            /**
             * Multi-select picker for up to limit strategies of one trigger, with a separate None
             * choice. It reports each change and the final choice through Callback, always with
             * flag true.
             */
            public static class StrategiesFragment extends AppFragment {
                private final int limit = 3;
                /**
                 * count is the number of checked rows, or -1 while None is chosen. select[i] says
                 * whether row i of list is checked, and it is recreated whenever the rows are
                 * rebuilt.
                 */
                private int count = 0;
                private boolean[] select;
                private Callback callback;
                /**
                 * A separate LogEditFragment created with this picker. Its savedStrategies serves
                 * here as the record of the current choice, used to restore checks after a new
                 * strategy is added.
                 */
                LogEditFragment mLog = new LogEditFragment();

                /**
                 * Receives the chosen names, {"None"}, or null when nothing is chosen.
                 */
                interface Callback{
                    void callback(String[] strategies, boolean flag);
                }

                @Override
                public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                    View view = inflater.inflate(R.layout.fragment_strategies, null, false);

                    final LinearLayout list = (LinearLayout) view.findViewById(R.id.list);
                    final CheckBox noneIcon = (CheckBox) view.findViewById(R.id.ic_none);

                    final Bundle args = getArguments();
                    final String trigger = args.getString("trigger");
                    // The current three strategy texts from the edit form, with empty strings for
                    // unused lines.
                    String s1 = args.getString("s1");
                    String s2 = args.getString("s2");
                    String s3 = args.getString("s3");
                    // Starts the record with all three values, empty ones included.
                    mLog.savedStrategies = new String[3];
                    mLog.savedStrategies[0] = s1;
                    mLog.savedStrategies[1] = s2;
                    mLog.savedStrategies[2] = s3;
                    ((TextView) view.findViewById(R.id.trigger_name)).setText(trigger);
                    Database db = new Database(getContext());

                    // Kept in a one-element array so the add-strategy listener can swap in the
                    // reloaded list, which a captured local could not be reassigned to.
                    final ArrayList<JSONObject>[] strategies = new ArrayList[]{db.getStrategies(trigger)};
                    updateStrategies(inflater, list, strategies[0], noneIcon);
                    // count of -1 means "None" is selected
                    if (s1.equals("None")) {
                        count = -1;
                        noneIcon.setChecked(true);
                    } else {
                        // Otherwise ticks each row whose name equals one of the three current
                        // strategies and counts it; an empty s2 or s3 matches only a row whose
                        // name is empty.
                        for (int i = 0; i < list.getChildCount(); i++) {
                            View line = list.getChildAt(i);
                            TextView strategy = (TextView) line.findViewById(R.id.text);
                            CheckBox check_icon = (CheckBox) line.findViewById(R.id.icon);
                            String str = strategy.getText().toString();
                            if (str.equals(s1) || str.equals(s2) || str.equals(s3)) {
                                count++;
                                select[i] = true;
                                check_icon.setChecked(true);
                            }
                        }
                    }

                    view.findViewById(R.id.none_row).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Toggles None. Turning it off leaves nothing chosen; turning it on
                            // drops all row choices by rebuilding the rows unchecked. Neither path
                            // calls the callback, so this choice reaches the edit screen through
                            // Done or a later row tap.
                            if (noneIcon.isChecked()) {
                                count = 0;
                                mLog.savedStrategies = null;
                                noneIcon.setChecked(false);
                            } else {
                                count = -1;
                                mLog.savedStrategies = new String[]{"None"};
                                select = new boolean[select.length];
                                noneIcon.setChecked(true);
                                updateStrategies(inflater, list, strategies[0], noneIcon);
                            }
                        }
                    });

                    view.findViewById(R.id.add_strategy).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final EditText strategyName = new EditText(getContext());
                            // Same rules as new trigger names: at most 48 characters, letters,
                            // digits and spaces only.
                            InputFilter inputFilter = new InputFilter.LengthFilter(48);
                            InputFilter inputFilter2 = new InputFilter() {
                                @Override
                                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                    for (int i = start; i < end; i++) {
                                        if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != ' ') {
                                            return "";
                                        }
                                    }
                                    return null;
                                }
                            };
                            InputFilter[] inputFilters = new InputFilter[]{inputFilter, inputFilter2};
                            strategyName.setFilters(inputFilters);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.strategy_used);
                            builder.setView(strategyName);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    if (strategyName.getText().toString().trim().length() > 0) {
                                        Database db = new Database(getContext());
                                        // Stores the new strategy, reloads the trigger's list and
                                        // rebuilds the rows. The rebuild resets select and
                                        // unchecks every row, which is why the saved choice is
                                        // reapplied below.
                                        db.addStrategy(trigger, strategyName.getText().toString());
                                        strategies[0] = db.getStrategies(trigger);
                                        updateStrategies(inflater, list, strategies[0], noneIcon);
                                        db.close();

                                        // No saved list restores no choice, and missing later
                                        // entries default to "None". A first entry of "None"
                                        // restores the None state.
                                        String strategy1 = "";
                                        String strategy2 = "None";
                                        String strategy3 = "None";
                                        if (mLog.savedStrategies != null && mLog.savedStrategies.length >= 1) {
                                            strategy1 = mLog.savedStrategies[0];
                                            if (mLog.savedStrategies.length >= 2) {
                                                strategy2 = mLog.savedStrategies[1];
                                                if (mLog.savedStrategies.length >= 3)
                                                    strategy3 = mLog.savedStrategies[2];
                                            }
                                        }
                                        // Reapplies the saved choice to the rebuilt rows. noneIcon
                                        // is not touched here, so it keeps the state it had before
                                        // the add.
                                        count = 0;
                                        if (strategy1.equals("None")) {
                                            count = -1;
                                        } else {
                                            for (int i = 0; i < list.getChildCount(); i++) {
                                                View line = list.getChildAt(i);
                                                TextView strategy = (TextView) line.findViewById(R.id.text);
                                                CheckBox check_icon = (CheckBox) line.findViewById(R.id.icon);
                                                String str = strategy.getText().toString();
                                                if (str.equals(strategy1) || str.equals(strategy2) || str.equals(strategy3)) {
                                                    count++;
                                                    select[i] = true;
                                                    check_icon.setChecked(true);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", null);
                            builder.create().show();
                        }
                    });

                    view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Done reports the final choice and leaves: {"None"} when None is on,
                            // null when nothing is checked, otherwise the checked names in row
                            // order, at most limit of them. For example, select {true, false,
                            // true} gives the names of rows 0 and 2.
                            if (count < 0) {

                                callback.callback(new String[]{"None"}, true);
                            } else if (count == 0) {
                                callback.callback(null, true);
                            } else {
                                ArrayList<String> strategies = new ArrayList<String>();
                                int c = 0;
                                for (int i = 0; i < select.length; i++) {
                                    if (select[i]) {
                                        TextView strategy = (TextView) list.getChildAt(i).findViewById(R.id.text);
                                        String str = strategy.getText().toString();
                                        strategies.add(str);
                                        if (++c == limit)
                                            break;
                                    }
                                }
                                callback.callback(strategies.toArray(new String[0]), true);
                            }

                            ((DashboardActivity) getActivity()).popFragment();
                        }
                    });

                    return view;
                }

                /**
                 * Replaces all rows with the strategies stored for the trigger, or with the
                 * defaults when logs is null. It resizes select to the new row count, so every row
                 * starts unchecked.
                 */
                private void updateStrategies(LayoutInflater inflater, LinearLayout list, ArrayList<JSONObject> logs, final CheckBox noneIcon) {
                    list.removeAllViews();

                    String[] strategies = getContext().getResources().getStringArray(R.array.default_strategies);
                    if (logs != null) {
                        strategies = new String[logs.size()];
                        for (int i = 0; i < logs.size(); i++)
                            strategies[i] = logs.get(i).optString("strategyName");
                    }
                    select = new boolean[strategies.length];

                    for (int i = 0; i < strategies.length; i++) {
                        final View line = inflater.inflate(R.layout.template_strategies_item, null, false);
                        TextView strategy = (TextView) line.findViewById(R.id.text);
                        final CheckBox check_icon = (CheckBox) line.findViewById(R.id.icon);
                        strategy.setText(strategies[i]);
                        final int idx = i;
                        line.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping a row while None is on clears None first, so the tap
                                // then counts as a normal selection.
                                if (count < 0) {
                                    count = 0;
                                    noneIcon.setChecked(false);
                                }

                                // Unchecking always works, but checking works only while fewer
                                // than limit rows are checked. With three checked, a fourth tap
                                // leaves the selection as it is but still reports below.
                                if (check_icon.isChecked()) {
                                    count--;
                                    select[idx] = false;
                                    check_icon.setChecked(false);
                                } else if (count < limit) {
                                    count++;
                                    select[idx] = true;
                                    check_icon.setChecked(true);
                                }

                                // Every tap reports the current choice at once, so the edit screen
                                // receives it even if Done is never pressed.
                                if (count < 0) {
                                    callback.callback(new String[]{"None"}, true);
                                } else if (count == 0) {
                                    mLog.savedStrategies = null;
                                    callback.callback(null, true);
                                } else {
                                    ArrayList<String> strategies = new ArrayList<String>();
                                    int c = 0;
                                    for (int i = 0; i < select.length; i++) {
                                        if (select[i]) {
                                            // Goes up two parents from the tapped row to a view
                                            // containing the list, then finds the list by id to
                                            // read row names by index.
                                            LinearLayout list = (LinearLayout) ((View) view.getParent().getParent()).findViewById(R.id.list);
                                            if (list != null) {
                                                TextView strategy = (TextView) list.getChildAt(i).findViewById(R.id.text);
                                                String str = strategy.getText().toString();
                                                strategies.add(str);
                                            }
                                            if (++c == limit)
                                                break;
                                        }
                                    }

                                    // Keeps the record current, so adding a strategy later
                                    // restores this selection.
                                    mLog.savedStrategies = strategies.toArray(new String[0]);
                                    callback.callback(strategies.toArray(new String[0]), true);

                                }
                            }
                        });
                        list.addView(line);
                    }


                }

                /**
                 * Must be called before any row tap or Done press, since both call callback
                 * directly.
                 */
                public void setCallback(Callback callback) {
                    this.callback = callback;
                }

                @Override
                public int getTitleId(){
                    return R.string.strategies;
                }
            }
        }

        /**
         * Opens a dialog with day, hour and minute wheels for the given TextView and writes the
         * chosen moment back into it. The day wheel covers the 3650 days up to today, and times on
         * today later than the dialog's opening moment are pulled back.
         */
        public static class DateTimePickerListener implements View.OnClickListener {
            Context context;
            TextView textView;

            public DateTimePickerListener(Context context, TextView textView) {
                this.context = context;
                this.textView = textView;
            }

            @Override
            public void onClick(View v) {
                // sdf labels the day wheel with weekday, day and month, and sdftxt is the format
                // read from and written to the TextView.
                final SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM");
                final SimpleDateFormat sdftxt = new SimpleDateFormat("M/d/yyyy HH:mm");

                View linearLayout = LayoutInflater.from(context).inflate(R.layout.template_date_time_selector, null);
                final NumberPicker pickDay = (NumberPicker) linearLayout.findViewById(R.id.pick_day);
                final NumberPicker pickHour = (NumberPicker) linearLayout.findViewById(R.id.pick_hour);
                final NumberPicker pickMinute = (NumberPicker) linearLayout.findViewById(R.id.pick_minute);

                // Fixed when the dialog opens, and used as the upper limit by the clamp listener
                // below.
                final Calendar now = Calendar.getInstance();

                // the last day value is today, lower values go back in time
                int days = 3650;
                pickDay.setMaxValue(days);
                pickDay.setMinValue(0);
                // Each day value v shows as today plus (v - 3650) days, so 3650 reads as today and
                // 3649 as yesterday.
                pickDay.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        Calendar cldr = Calendar.getInstance();
                        cldr.add(Calendar.DAY_OF_YEAR, value - days);
                        return sdf.format(cldr.getTime());
                    }
                });
                pickHour.setMinValue(0);
                pickHour.setMaxValue(23);
                pickMinute.setMinValue(0);
                pickMinute.setMaxValue(59);

                try {
                    // Calls NumberPicker's private changeValueByOne(true) through reflection to
                    // step the day wheel by one. If the method cannot be found or called, the
                    // error is printed and the dialog carries on.
                    Method method = pickDay.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
                    method.setAccessible(true);
                    method.invoke(pickDay, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String timestamp = textView.getText().toString();
                // Text already in the field sets the wheels to that moment; an empty field starts
                // them at now.
                if (timestamp.length() != 0) {
                    try {
                        Calendar cal = Calendar.getInstance();
                        Date today = cal.getTime();
                        SimpleDateFormat sdf_day = new SimpleDateFormat("M/d/yyyy");
                        // Formatting today and parsing it back with a day-only pattern gives
                        // midnight today.
                        cal.setTime(sdf_day.parse(sdf_day.format(today)));
                        long timenow = cal.getTimeInMillis();
                        // Parses the full text to read the hour and minute.
                        cal.setTime(sdftxt.parse(timestamp));
                        pickHour.setValue(cal.get(Calendar.HOUR_OF_DAY));
                        pickMinute.setValue(cal.get(Calendar.MINUTE));
                        // Parsing with the day-only pattern reads just the leading date and
                        // ignores the time after it, giving midnight of the stored day.
                        cal.setTime(sdf_day.parse(timestamp));
                        long time = cal.getTimeInMillis();
                        // The day offset is the whole number of days between midnight today and
                        // the start of the stored day, rounded to the nearest day across a
                        // daylight-saving change, added to the index for today. An entry two days
                        // old gives -172800000 ms, which is -2 days, so the index is 3648.
                        pickDay.setValue((int) Math.round((time - timenow) / (1000.0 * 60 * 60 * 24)) + days);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    pickDay.setValue(days);
                    pickHour.setValue(now.get(Calendar.HOUR_OF_DAY));
                    pickMinute.setValue(now.get(Calendar.MINUTE));
                }

                // Wrapping is off so the day wheel cannot roll over between the oldest day and
                // today.
                pickDay.setWrapSelectorWheel(false);
                // keeps the selection from going past the current time
                NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Pulls the time back to now when today is selected with a time at or
                        // after now's hour and minute. For example, opening at 14:30 and turning
                        // the hour to 15 resets both wheels to 14:30.
                        if (pickDay.getValue() == days &&
                                (pickHour.getValue() > now.get(Calendar.HOUR_OF_DAY) ||
                                        (pickHour.getValue() == now.get(Calendar.HOUR_OF_DAY) && pickMinute.getValue() >= now.get(Calendar.MINUTE)))) {
                            pickHour.setValue(now.get(Calendar.HOUR_OF_DAY));
                            pickMinute.setValue(now.get(Calendar.MINUTE));
                        }
                    }
                };

                // The same listener watches all three wheels, since a change to any one can move
                // the moment into the future.
                pickDay.setOnValueChangedListener(listener);
                pickHour.setOnValueChangedListener(listener);
                pickMinute.setOnValueChangedListener(listener);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Date and Time");
                builder.setView(linearLayout);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds the result from the current moment: shifts it by the day offset,
                        // then sets hour and minute. The seconds of the current moment remain, but
                        // sdftxt drops them from the text.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DAY_OF_YEAR, pickDay.getValue() - days);
                        cal.set(Calendar.HOUR_OF_DAY, pickHour.getValue());
                        cal.set(Calendar.MINUTE, pickMinute.getValue());
                        // Writes back the same "M/d/yyyy HH:mm" text that LogFragment parses when
                        // grouping entries by day.
                        textView.setText(sdftxt.format(cal.getTime()));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
