/*
 * Builds the My Plan dashboard, with four topic tiles and a plan button, and a nested fragment
 * that shows one topic's personalised advice. onCreateView reads completion flags from the Globals
 * answer objects and a suggested-trigger check from Database. Those flags decide each tile's
 * image, the plan button's colour and label, and whether a tile tap opens the detail screen or
 * shows a dialog. An unlocked tile builds a TemplateFragment whose arguments carry a string
 * resource id under "title" and hands it to DashboardActivity.pushFragment. TemplateFragment reads
 * that id back in its own onCreateView, switches on it to fill up to four titled sections from the
 * stored answers, and in most topics makes visible only the sections whose text ended up
 * non-empty.
 */
package edu.bridarel;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Dashboard screen whose state is worked out once per view creation, in onCreateView, from the
 * Globals answers and the database.
 */
public class MyPlanFragment extends AppFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must hold the plan button and the four tile ImageViews looked up below, with
        // these exact types, or the casts throw ClassCastException.
        View v = inflater.inflate(R.layout.fragment_myplan, container, false);

        // The database is opened here only for the trigger check and is closed just before the
        // view is returned.
        Database db = new Database(getContext());

        // These flags are final because the anonymous click listeners below capture them, so a tap
        // acts on the values read when the view was created, not on answers changed later.
        final boolean motivationComplete = Globals.getMotivation().isComplete();
        final boolean historyComplete = Globals.getHistory().isComplete();
        final boolean healthComplete = Globals.getHealth().isComplete();
        final boolean methodComplete = Globals.getMethod().isComplete();
        // Not final because no listener reads it; it only feeds anyStarted and the plan button's
        // "update" state.
        boolean triggerComplete = false;
        if(db.hasSuggestedTrigger())
            triggerComplete = true;
        // True as soon as any single section, a suggested trigger or a quit date exists. It
        // chooses between the "finish" and "new plan" dialog messages and the orange plan button.
        final boolean anyStarted =
            motivationComplete ||
            healthComplete ||
            historyComplete ||
            methodComplete ||
            triggerComplete ||
            Globals.getQuitDate() != null;

        // The trigger is not required here. With all four sections complete but no quit date this
        // is false, so the quit tile shows the finishplan dialog, because anyStarted is true.
        final boolean allDone =
            motivationComplete &&
            healthComplete &&
            historyComplete &&
            methodComplete &&
            Globals.getQuitDate() != null;

        // Each tile and its handler below follows the same pattern: a completed flag swaps in the
        // full icon and makes a tap open the topic, otherwise a tap explains what is missing.
        Button bPlan = (Button)v.findViewById(R.id.button_plan);
        ImageView bQuit = (ImageView)v.findViewById(R.id.plan_quit);
        ImageView bHealth = (ImageView)v.findViewById(R.id.plan_health);
        ImageView bConfidence = (ImageView)v.findViewById(R.id.plan_confidence);
        ImageView bSupport = (ImageView)v.findViewById(R.id.plan_support);

        // When not all done, the quit tile keeps whatever image the layout gives it.
        if(allDone)
            bQuit.setImageResource(R.mipmap.ic_quit);

        // The quit tile is gated on allDone, the strictest condition, because the quitting topic
        // reads the quit date and the history and method answers.
        bQuit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // allDone is the captured final value, so completing the plan takes effect only
                // when this fragment's view is built again.
                if(allDone)
                {
                    // The "title" key and the string id are the contract with TemplateFragment,
                    // which reads getInt("title") and switches on the id. The same id also becomes
                    // that screen's title.
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.quitting);
                    TemplateFragment fragment = new TemplateFragment();
                    fragment.setArguments(args);
                    ((DashboardActivity)getActivity()).pushFragment(fragment);
                }
                else
                {
                    // The dialog reuses the tile's string as its title, so each locked tile shows
                    // the same two messages under a different heading.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.quitting);
                    // A user who has touched nothing gets newplan. Someone with any progress,
                    // trigger or quit date gets finishplan.
                    builder.setMessage(anyStarted ? R.string.finishplan : R.string.newplan);
                    // A null click listener means OK only dismisses the dialog.
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }
            }
        });

        // Health needs only its own section, so it can unlock before the rest of the plan.
        if(healthComplete)
            bHealth.setImageResource(R.mipmap.ic_health);

        // Same open-or-explain handler as the quit tile, keyed on healthComplete and the health
        // string id.
        bHealth.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(healthComplete)
                {
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.health);
                    TemplateFragment fragment = new TemplateFragment();
                    fragment.setArguments(args);
                    ((DashboardActivity)getActivity()).pushFragment(fragment);
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.health);
                    builder.setMessage(anyStarted ? R.string.finishplan : R.string.newplan);
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }
            }
        });

        // Confidence and support both unlock on the motivation answers alone, since their detail
        // views read the motivation confidence and support levels.
        if(motivationComplete)
        {
            bConfidence.setImageResource(R.mipmap.ic_confidence);
            bSupport.setImageResource(R.mipmap.ic_support);
        }

        // Confidence opens on motivationComplete, although its detail screen also shows
        // quitting-history text when the history section is complete.
        bConfidence.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(motivationComplete)
                {
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.confidence);
                    TemplateFragment fragment = new TemplateFragment();
                    fragment.setArguments(args);
                    ((DashboardActivity)getActivity()).pushFragment(fragment);
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.confidence);
                    builder.setMessage(anyStarted ? R.string.finishplan : R.string.newplan);
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }
            }
        });

        // Support handler, gated on the same motivation flag as confidence.
        bSupport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(motivationComplete)
                {
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.support);
                    TemplateFragment fragment = new TemplateFragment();
                    fragment.setArguments(args);
                    ((DashboardActivity)getActivity()).pushFragment(fragment);
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.support);
                    builder.setMessage(anyStarted ? R.string.finishplan : R.string.newplan);
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }
            }
        });

        // These two checks run in this order so the second one can override the first. Partial
        // progress gives orange "finish my plan". With allDone and a trigger it becomes cyan
        // "update my plan". With nothing started the layout's own colour and text stay.
        if(anyStarted)
        {
            bPlan.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_orange));
            bPlan.setText("finish my plan");
        }

        // All four sections and a quit date but no suggested trigger stays orange, because the
        // trigger is needed only for this "update" state.
        if(allDone && triggerComplete)
        {
            bPlan.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_cyan));
            bPlan.setText("update my plan");
        }

        // The plan button opens PlanFragment whatever the progress is; only its look changes.
        bPlan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((DashboardActivity)getActivity()).pushFragment(new PlanFragment());
            }
        });

        // Nothing created above keeps using the database after this point, so closing it before
        // returning does not affect the listeners.
        db.close();
        return v;
    }

    /**
     * Title shown for this dashboard screen.
     */
    @Override
    public int getTitleId()
    {
        return R.string.myplan;
    }

    /**
     * Returns false for this top-level screen, unlike the detail screens it pushes.
     */
    @Override
    public boolean hasBackButton()
    {
        return false;
    }

    /**
     * Detail screen for one topic. It is static and public with a no-argument constructor because
     * Android re-creates fragments that way, so the topic must travel in the arguments Bundle and
     * not in constructor parameters.
     */
    public static class TemplateFragment extends AppFragment
    {
        /**
         * Starts as the dashboard title and is replaced with the topic id in onCreateView, so
         * getTitleId returns myplan until the view has been created.
         */
        private int titleId = R.string.myplan;

        public TemplateFragment() {}

        /**
         * Returns the topic id read from the arguments, which the tile handlers set to the same
         * string used for the tile's dialog title.
         */
        @Override
        public int getTitleId()
        {
            return titleId;
        }

        /**
         * Inflates the shared template, picks the topic from the "title" argument, then fills
         * icon, section titles and texts for that topic only.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = inflater.inflate(R.layout.fragment_myplan_template, container, false);
            // A Bundle without "title" gives 0, which matches no generated resource id, so no case
            // runs and the template comes back empty.
            titleId = getArguments().getInt("title");

            ImageView icon = (ImageView)v.findViewById(R.id.icon);

            // The template holds four section containers, each pairing a title TextView with a
            // text TextView. A case fills the pairs it needs and shows the containers.
            View section1 = v.findViewById(R.id.section1);
            View section2 = v.findViewById(R.id.section2);
            View section3 = v.findViewById(R.id.section3);
            View section4 = v.findViewById(R.id.section4);

            TextView title1 = (TextView)v.findViewById(R.id.title1);
            TextView title2 = (TextView)v.findViewById(R.id.title2);
            TextView title3 = (TextView)v.findViewById(R.id.title3);
            TextView title4 = (TextView)v.findViewById(R.id.title4);

            TextView text1 = (TextView)v.findViewById(R.id.text1);
            TextView text2 = (TextView)v.findViewById(R.id.text2);
            TextView text3 = (TextView)v.findViewById(R.id.text3);
            TextView text4 = (TextView)v.findViewById(R.id.text4);

            // Used to look up the advice strings, and in the health case the condition labels.
            Resources res = getContext().getResources();

            // The cases match the string ids the dashboard tiles put under "title". Any other id
            // falls through and leaves every section as the layout defines it.
            switch(titleId)
            {
                // Confidence uses section 1 for quitting history and section 2 for the confidence
                // answer, and shows each only if it got text.
                case R.string.confidence:
                {
                    icon.setImageResource(R.mipmap.ic_confidence);

                    final Globals.MPHistory history = Globals.getHistory();
                    final Globals.MPMotivation motivation = Globals.getMotivation();

                    final String[] confidenceLevels = Globals.MPMotivation.confidenceLevels;

                    title1.setText("Quitting History");
                    title2.setText("Confidence");

                    // Without a complete history section, text1 stays empty and the check at the
                    // end leaves section 1 hidden.
                    if(history.isComplete())
                    {
                        text1.setText("Smoking has been a part of your life since you were " + history.ageStarted + ". But no matter how long you’ve been smoking, a solid quit plan can help you break this habit. You've already identified some key trigger situations and how you will deal with them. You’re well on your way!");

                        // everQuit 1 adds the "tried before" note plus a length-based conclusion,
                        // 0 adds the "first attempt" note, and any other value adds neither
                        // sub-block.
                        if(history.everQuit == 1)
                        {
                            v.findViewById(R.id.sub1).setVisibility(View.VISIBLE);
                            ((TextView)v.findViewById(R.id.textsub1)).setText("It's great that you have tried to quit before - that means you already have experience. Can you remember a time when you learned how to do something difficult? Maybe you wanted to stop trying when things got hard. But the important thing was to never give up. It’s the same with quitting. It takes most people several times before they quit for good. Just keep trying.");

                            // With a longer earlier quit, the message is chosen by the longer
                            // length, but the sentence quotes both lengths.
                            if(history.longerQuit == 1)
                            {
                                String lastQuitLen = history.lastQuitLen.toLowerCase();
                                String longerQuitLen = history.longerQuitLen.toLowerCase();
                                String conclusion = "";
                                // The length answer is split on spaces into count and unit. For
                                // example "3 days" gives ["3", "days"], and only a day unit makes
                                // the count matter.
                                String[] lengthTemp = longerQuitLen.split(" ");
                                // Units other than day or days, such as "2 weeks", always get the
                                // "Great!" wording below.
                                if(lengthTemp[1].equals("days") || lengthTemp[1].equals("day"))
                                {
                                    // Up to six days gets the gentler wording. For example "3
                                    // days" gives 3 ≤ 6 and the first text, while "10 days" gives
                                    // the "Great!" text. Non-breaking spaces keep the length
                                    // phrase on one line with the words around it.
                                    if (Integer.parseInt(lengthTemp[0]) <= 6)
                                        conclusion = "You've quit for\u00a0" + longerQuitLen + "\u00a0and more recently for\u00a0" + lastQuitLen + ". You can learn a lot from those experiences. Ask yourself the following:\n- What helped you during those times?\n- What didn't help you?\n- What triggered you to go back to smoking?\nBy answering those 3 questions you'll be better prepared this time around. For example, maybe you went back to smoking because you were stressed out. You'll need to plan ahead on how you'll handle stressful situations in the future without smoking. Use the Triggers and Strategies section to plan ahead and be prepared.";
                                    else
                                        conclusion = "Great! You've quit for " + longerQuitLen + " and more recently for " + lastQuitLen + ". Think of those times as practice. Ask yourself the following: \n- What helped you during those time?\n- What didn't help you?\n- What triggered you to go back to smoking?\nBy answering those 3 questions you'll be better prepared this time around. For example, if the reason you went back to smoking was because you were stressed out, you'll need to plan ahead on how you'll handle stressful situations in the future without smoking. Use the Triggers and Strategies section to plan ahead and be prepared.";
                                }
                                else
                                    conclusion = "Great! You've quit for " + longerQuitLen + " and more recently for " + lastQuitLen + ". Think of those times as practice. Ask yourself the following: \n- What helped you during those time?\n- What didn't help you?\n- What triggered you to go back to smoking?\nBy answering those 3 questions you'll be better prepared this time around. For example, if the reason you went back to smoking was because you were stressed out, you'll need to plan ahead on how you'll handle stressful situations in the future without smoking. Use the Triggers and Strategies section to plan ahead and be prepared.";

                                // The conclusion goes in a second sub-block under the "tried
                                // before" note, which was already made visible above.
                                v.findViewById(R.id.sub1_2).setVisibility(View.VISIBLE);
                                ((TextView)v.findViewById(R.id.textsub1_2)).setText(conclusion);
                            }
                            else
                            {
                                // With no longer quit, the same six-day rule is applied to the
                                // most recent quit length alone. For example "1 day" gives the
                                // "may not feel like a long time" text.
                                String lastQuitLen = history.lastQuitLen.toLowerCase();
                                String conclusion = "";
                                String[] lengthTemp = lastQuitLen.split(" ");
                                if(lengthTemp[1].equals("days") || lengthTemp[1].equals("day"))
                                {
                                    if (Integer.parseInt(lengthTemp[0]) <= 6)
                                        conclusion = "You've quit for\u00a0" + lastQuitLen + ". Although that may not feel like a long time, that experience will help you now. Ask yourself the following:\n- What helped you during that times?\n- What didn't help you?\n- What triggered you to go back to smoking?\nBy answering those 3 questions you'll be better prepared this time around. For example, if the reason you went back to smoking was because you were stressed out, you'll need to plan ahead on how you'll handle stressful situations in the future without smoking. Use the Triggers and Strategies section to plan ahead and be prepared.";
                                    else
                                        conclusion = "Great! You've quit for\u00a0" + lastQuitLen + ". Think of that as practice. Ask yourself the following:\n- What helped you during that times?\n- What didn't help you?\n- What triggered you to go back to smoking?\nBy answering those 3 questions you'll be better prepared this time around. For example, if the reason you went back to smoking was because you were stressed out, you'll need to plan ahead on how you'll handle stressful situations in the future without smoking. Use the Triggers and Strategies section to plan ahead and be prepared.";
                                }
                                else
                                    conclusion = "Great! You've quit for\u00a0" + lastQuitLen + ". Think of that as practice. Ask yourself the following:\n- What helped you during that times?\n- What didn't help you?\n- What triggered you to go back to smoking?\nBy answering those 3 questions you'll be better prepared this time around. For example, if the reason you went back to smoking was because you were stressed out, you'll need to plan ahead on how you'll handle stressful situations in the future without smoking. Use the Triggers and Strategies section to plan ahead and be prepared.";

                                v.findViewById(R.id.sub1_2).setVisibility(View.VISIBLE);
                                ((TextView)v.findViewById(R.id.textsub1_2)).setText(conclusion);
                            }
                        }
                        else if(history.everQuit == 0)
                        {
                            ((TextView)v.findViewById(R.id.textsub1)).setText("So you haven't tried to quit smoking before; no big deal! Making the decision to quit smoking is a huge step. Your personal quit plan will get you closer to your goal. One thing to keep in mind - for most people it takes several tries to quit for good. No matter what happens, don’t get discouraged. Quitting smoking is kind of like learning how to ride a bike. The more you practice, the better you get. It’s the same with quitting smoking. If you happen to fall down, the important thing is to get up and keep on going!");
                            // The never-quit case uses only the first sub-block; sub1_2 is left
                            // untouched.
                            v.findViewById(R.id.sub1).setVisibility(View.VISIBLE);
                        }
                    }

                    // The three confidence levels each get their own paragraph. An answer matching
                    // none of them leaves text2 empty, so section 2 is not shown.
                    if(motivation.confidence.equals(confidenceLevels[0]))
                        text2.setText("You're very confident about being able to quit smoking - that is great! In addition to having a plan and being motivated, it’s important to believe you can do it!");
                    else if(motivation.confidence.equals(confidenceLevels[1]))
                        text2.setText("You’re feeling pretty confident about being able to quit smoking, but is there anything that would make you feel even more confident? For some people, practicing can help. For example, try to work through a craving instead of smoking. Figuring out what works will make you feel more confident. Figuring out what doesn't work is also a step in the right direction.");
                    else if(motivation.confidence.equals(confidenceLevels[2]))
                        text2.setText("It's normal to not feel confident about being able to quit smoking. Quitting smoking is hard. But there are many things you can do to boost your confidence. For some people, practicing can help. For example, try to work through a craving instead of smoking. Figuring out what works will make you feel more confident. Figuring out what doesn't work is also a step in the right direction. Make sure you spend some time in the My Plan section of this app. It will help you prepare to deal with trigger situations and help you feel more confident in the process!");

                    // Sections are shown only when their text was set above, so an unfinished
                    // answer simply hides its section.
                    if(text1.getText().length() > 0)
                        section1.setVisibility(View.VISIBLE);
                    if(text2.getText().length() > 0)
                        section2.setVisibility(View.VISIBLE);
                }
                break;
                // Health fills up to three sections: physical conditions, mental conditions with
                // alcohol use, and medication.
                case R.string.health:
                {
                    icon.setImageResource(R.mipmap.ic_health);

                    final Globals.MPHealth health = Globals.getHealth();

                    final String[] healthChoices = Globals.MPHealth.choices;

                    // The condition labels are collected in a fixed order and joined into readable
                    // phrases further down.
                    ArrayList<String> physical = new ArrayList<String>();
                    ArrayList<String> mental = new ArrayList<String>();

                    // Stays empty when no mental paragraph applies, and that emptiness decides
                    // where the alcohol text is placed.
                    String mentalConclusion = "";
                    String mentalString = "";   //Name of the last selected condition, used when only one is selected

                    title1.setText("Physical Health");
                    title2.setText("Mental Health");
                    title3.setText("Medication");

                    // "None" or "won't say" for physical health gives a generic benefits paragraph
                    // and skips the doctor-specific wording.
                    if(health.noneHealth || health.wontHealth)
                        text1.setText("After you quit smoking you can look forward to some health benefits. For example, your sense of smell and taste will improve. You will also cut your risk of heart attack and heart disease.");
                    else
                    {
                        // The order of these checks fixes the order of the conditions in the
                        // sentence; the resource labels are lowercased to fit mid-sentence.
                        if (health.highBloodPressure)
                            physical.add(res.getString(R.string.health_1).toLowerCase());
                        if (health.diabetes)
                            physical.add(res.getString(R.string.health_2).toLowerCase());
                        if (health.heartAttack)
                            physical.add("a recent heart attack");
                        if (health.stroke)
                            physical.add("a recent stroke");

                        // Builds an English list with commas and a final "and". For items A, B, C
                        // the steps give "A", "A, B", then "A, B and C"; two items give "A and B"
                        // and one gives "A".
                        String healthString = "";
                        for (int i = 0; i < physical.size(); ++i)
                        {
                            if (i == 0)
                                healthString = physical.get(i);
                            else if (i == physical.size() - 1)
                                healthString += " and " + physical.get(i);
                            else
                                healthString += ", " + physical.get(i);
                        }

                        // The doctor answer is matched against the three stored choices, and each
                        // picks a different physical-health paragraph; any other value leaves
                        // text1 empty.
                        if (health.doctor.equals(healthChoices[0]))
                            text1.setText("It's great to know you've spoken to your doctor about quitting smoking, especially since you're dealing with " + healthString + ". Keep your doctor posted on your progress and report any changes in symptoms.");
                        else if (health.doctor.equals(healthChoices[1]))
                            text1.setText("We recommend you speak with a doctor about quitting smoking since you are dealing with\u00a0" + healthString + ". A doctor can assess how quitting smoking may impact current health conditions or if your medications are affected.");
                        else if (health.doctor.equals(healthChoices[2]))
                            text1.setText("We recommend you speak with a doctor about quitting smoking, if you haven't already, since you are dealing with\u00a0" + healthString + ". A doctor can assess how quitting smoking may impact current health conditions or if your medications are affected.");
                    }

                    // Because the alcohol and medication answers are read only inside the else
                    // branch, choosing none or won't-say for mental health leaves text2 and text3
                    // empty as well.
                    if(health.noneMental || health.wontMental)
                    {
                        //Skip this
                    }
                    else
                    {
                        // Each set flag adds its resource label to the list and overwrites
                        // mentalString with a fixed name, so when exactly one flag is set
                        // mentalString names that condition.
                        if (health.anxiety)
                        {
                            mental.add(res.getString(R.string.mental_1).toLowerCase());
                            mentalString = "anxiety";
                        }
                        if (health.depression)
                        {
                            mental.add(res.getString(R.string.mental_2).toLowerCase());
                            mentalString = "depression";
                        }
                        if (health.bipolar)
                        {
                            mental.add(res.getString(R.string.mental_3).toLowerCase());
                            mentalString = "bipolar disorder";
                        }
                        if (health.schizophrenia)
                        {
                            mental.add(res.getString(R.string.mental_4).toLowerCase());
                            mentalString = "schizophrenia";
                        }

                        // Several conditions are joined the same way as the physical list, giving
                        // for example "A, B and C". A single condition uses mentalString, and none
                        // leaves the conclusion empty.
                        if(mental.size() > 1)
                        {
                            StringBuilder mentalBuilder = new StringBuilder();
                            for (int i = 0; i < mental.size(); ++i)
                            {
                                if (i == 0)
                                    mentalBuilder.append(mental.get(i));
                                else if (i == mental.size() - 1)
                                {
                                    mentalBuilder.append(" and ");
                                    mentalBuilder.append(mental.get(i));
                                }
                                else
                                {
                                    mentalBuilder.append(", ");
                                    mentalBuilder.append(mental.get(i));
                                }
                            }

                            // Same three doctor answers as for physical health. Each chooses how
                            // strongly the text urges talking to a doctor.
                            if (health.doctor.equals(healthChoices[0]))
                                mentalConclusion="Quitting smoking may affect your\u00a0" + mentalBuilder + " and how well medications work so it's good to keep your doctor informed. Your doctor can assess your symptoms and monitor any medications.";
                            else if (health.doctor.equals(healthChoices[1]))
                                mentalConclusion="Quitting smoking may affect your " + mentalBuilder + "\u00a0and how well your medications work. It's important to talk to a doctor when quitting smoking to monitor\u00a0symptoms and medication dosage.";
                            else if (health.doctor.equals(healthChoices[2]))
                                mentalConclusion="Quitting smoking may affect your " + mentalBuilder + " and how well your medications work. If you haven't already, it's important to talk to a doctor when quitting smoking to\u00a0monitor\u00a0symptoms and medication dosage.";
                        }
                        else if(mental.size() == 1)
                        {
                            // One-condition version of the doctor wording, built from the fixed
                            // condition name and not from the resource label.
                            if (health.doctor.equals(healthChoices[0]))
                                mentalConclusion="Quitting smoking may affect your " + mentalString + " and how well medications work so it's good to keep your doctor informed. Your doctor can assess your symptoms and monitor any medications.";
                            else if (health.doctor.equals(healthChoices[1]))
                                mentalConclusion="Quitting smoking may affect your " + mentalString + " and how well your medications work. It's important to talk to a doctor when quitting smoking to\u00a0monitor\u00a0symptoms and medication dosage.";
                            else if (health.doctor.equals(healthChoices[2]))
                                mentalConclusion="Quitting smoking may affect your " + mentalString + " and how well your medications work. If you haven't already, it's important to talk to a doctor when quitting smoking to\u00a0monitor\u00a0symptoms and medication dosage.";
                        }

                        // Alcohol use changes the layout of section 2 and not just its text,
                        // depending on whether a mental-health paragraph was produced.
                        if(health.alcohol)
                        {
                            // With no mental paragraph the alcohol text becomes the main section
                            // text. Otherwise the mental paragraph stays main and the alcohol text
                            // moves into the visible sub-block.
                            if(mentalConclusion.equals(""))
                                text2.setText("Smoking cigarettes often goes hand in hand with alcohol or other drug use. If you’ve quit other substances you can use those skills to quit smoking. If not, think about whether you want to quit all substances at once or tackle one at a time. You can talk to your doctor or call 1-800-QUIT-NOW to speak with a quit coach to decide what is best for you.");
                            else
                            {
                                text2.setText(mentalConclusion);
                                ((TextView)v.findViewById(R.id.textsub2)).setText("Smoking cigarettes often goes hand in hand with alcohol or other drug use. If you’ve quit other substances you can use those skills to quit smoking. If not, think about whether you want to quit all substances at once or tackle one at a time. You can talk to your doctor or call 1-800-QUIT-NOW to speak with a quit coach to decide what is best for you.");
                                v.findViewById(R.id.sub2).setVisibility(View.VISIBLE);
                            }
                        }
                        else
                            if(!mentalConclusion.equals(""))
                                text2.setText(mentalConclusion);

                        // Compared case-sensitively with the literal "Yes", so only that exact
                        // answer produces the medication warning.
                        if (health.medication.equals("Yes"))
                            text3.setText("Some medications are affected by smoking and quitting. Please speak with a doctor before quitting smoking to discuss your medication dosage.");
                    }

                    // Health shows only sections 1 to 3; section 4 is not used by this topic.
                    if(text1.getText().length() > 0)
                        section1.setVisibility(View.VISIBLE);
                    if(text2.getText().length() > 0)
                        section2.setVisibility(View.VISIBLE);
                    if(text3.getText().length() > 0)
                        section3.setVisibility(View.VISIBLE);
                }
                break;
                // Quitting fills smoking status, cut-down advice, quit aids and quit-date advice,
                // choosing each from the day count, the smoking status and the cigarettes per day.
                case R.string.quitting:
                {
                    icon.setImageResource(R.mipmap.ic_quit);

                    // The quit tile opens this topic only when allDone, and allDone requires a
                    // quit date, so that route reaches here with a date set.
                    final Date quitDate = Globals.getQuitDate();
                    final SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
                    Date current = new Date();

                    // Formatting today as "M/d/yyyy" and parsing it back drops the time of day, so
                    // current becomes local midnight. If the parse throws, current keeps the time
                    // of day and the day count can come out one higher after noon.
                    try
                    {
                        String formatted = format.format(current);
                        current = format.parse(formatted);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Whole days from the quit date to today, rounded to the nearest day, so that a
                    // 23- or 25-hour day at a daylight-saving change still counts as one. It is
                    // positive after the quit date, zero on it and negative before it. If both
                    // values are midnights, a quit date three days back gives 3 and one two days
                    // ahead gives -2.
                    final int difference = (int) Math.round((current.getTime() - quitDate.getTime()) / (1000.0 * 60 * 60 * 24));

                    // History gives the status and cigarettes per day, and method gives the
                    // cut-down and future-aid answers, both compared with 1.
                    final Globals.MPHistory history = Globals.getHistory();
                    final Globals.MPMethod method = Globals.getMethod();

                    // Status answers are compared with entries of this array by index; indices 3
                    // and 4, like zero per day, are handled as already not smoking.
                    final String[] statusArr = Globals.MPHistory.statusArr;

                    title1.setText("Smoking Status");
                    title2.setText("Cut Down");
                    title3.setText("Quit Aids");
                    title4.setText("Quit Date");

                    // In this branch text is written only on or after the quit date, so before it
                    // all four texts stay empty and no section is shown.
                    if (history.status.equals(statusArr[3]) || history.status.equals(statusArr[4]) || history.perDay == 0)
                    {
                        String quitDateText = res.getString(R.string.QP_QUITTING_CPD2);

                        // For example difference 5 gives CPD2 followed by " 5 days.", difference 1
                        // gives " 1 day.", and difference 0 switches to the CPD3 text on its own.
                        if (difference >= 0)
                        {
                            if (difference != 0)
                            {
                                if (difference != 1)
                                    quitDateText += " " + difference + " days.";
                                else
                                    quitDateText += " 1 day.";
                            }
                            else
                                quitDateText = res.getString(R.string.QP_QUITTING_CPD3);

                            // Written only when difference is zero or more, so text1 stays empty
                            // before the quit date in this branch.
                            text1.setText(quitDateText);

                            // Quit-aid advice in this branch appears only on the quit day itself.
                            if (difference == 0)
                            {
                                if (method.futureAid == 1)
                                    text3.setText(res.getString(R.string.QP_QUITTING_QA1));
                                else
                                    text3.setText(res.getString(R.string.QP_QUITTING_QA2));
                            }

                            // The quit day and the first fifteen days after it share QUITDATE4;
                            // from day 16 QUITDATE5 is used.
                            if (difference <= 15)
                                text4.setText(res.getString(R.string.QP_QUITTING_QUITDATE4));
                            else
                                text4.setText(res.getString(R.string.QP_QUITTING_QUITDATE5));
                        }
                    }
                    else if (history.perDay > 0)
                    {
                        // Reached when cigarettes per day is positive and the status is neither
                        // index 3 nor 4; a negative count with another status reaches neither
                        // branch and fills nothing.
                        if (difference >= 0)       //on or after quit date
                        {
                            // On the quit day this branch shows status, cut-down and aid advice
                            // but no quit-date text, unlike the branch above.
                            if (difference == 0)
                            {
                                text1.setText(res.getString(R.string.QP_QUITTING_CPD3));

                                if (method.cutdown == 1)
                                    text2.setText(res.getString(R.string.QP_QUITTING_CUTDOWN1));
                                else
                                    text2.setText(res.getString(R.string.QP_QUITTING_CUTDOWN2));

                                if (method.futureAid == 1)
                                    text3.setText(res.getString(R.string.QP_QUITTING_QA1));
                                else
                                    text3.setText(res.getString(R.string.QP_QUITTING_QA2));
                            }
                            else
                            {
                                // After the quit date, status shows the count of days quit, with
                                // singular wording for exactly one day.
                                if (difference == 1)
                                    text1.setText(res.getString(R.string.QP_QUITTING_CPD2) + " 1 day.");
                                else
                                    text1.setText(res.getString(R.string.QP_QUITTING_CPD2) + " " + difference + " days.");

                                // Same fifteen-day threshold as the first branch.
                                if (difference <= 15)
                                    text4.setText(res.getString(R.string.QP_QUITTING_QUITDATE4));
                                else
                                    text4.setText(res.getString(R.string.QP_QUITTING_QUITDATE5));
                            }
                        }
                        else       //before quit date
                        {
                            // Before the quit date, status always quotes the count. For example
                            // perDay 12 gives CPD1 followed by " 12 cigarettes per day.".
                            text1.setText(res.getString(R.string.QP_QUITTING_CPD1) + " " + history.perDay + " cigarettes per day.");

                            // Cut-down, aid and quit-date advice are added only for status indices
                            // 0 to 2.
                            if (history.status.equals(statusArr[0]) || history.status.equals(statusArr[1]) || history.status.equals(statusArr[2]))
                            {
                                // Three tiers by daily count: up to 6, 7 to 25, and over 25. For
                                // example 20 per day falls in the middle tier.
                                if (history.perDay <= 6)
                                {
                                    if (method.cutdown == 1)
                                        text2.setText(res.getString(R.string.QP_QUITTING_CUTDOWN1));
                                    else
                                        text2.setText(res.getString(R.string.QP_QUITTING_CUTDOWN2));

                                    if (method.futureAid == 1)
                                        text3.setText(res.getString(R.string.QP_QUITTING_QA1));
                                    else
                                        text3.setText(res.getString(R.string.QP_QUITTING_QA2));
                                }
                                else if (history.perDay <= 25)
                                {
                                    // The middle tier swaps the positive cut-down text for
                                    // CUTDOWN3 but keeps CUTDOWN2 for users not cutting down.
                                    if (method.cutdown == 1)
                                        text2.setText(res.getString(R.string.QP_QUITTING_CUTDOWN3));
                                    else
                                        text2.setText(res.getString(R.string.QP_QUITTING_CUTDOWN2));

                                    // In the two heavier tiers text3 is set only when futureAid is
                                    // 1, so otherwise section 3 stays hidden.
                                    if (method.futureAid == 1)
                                        text3.setText(res.getString(R.string.QP_QUITTING_QA3));
                                }
                                else
                                {
                                    // The heaviest tier has its own pair of cut-down texts for
                                    // both answers.
                                    if (method.cutdown == 1)
                                        text2.setText(res.getString(R.string.QP_QUITTING_CUTDOWN4));
                                    else
                                        text2.setText(res.getString(R.string.QP_QUITTING_CUTDOWN5));

                                    // Same aid rule as the middle tier.
                                    if (method.futureAid == 1)
                                        text3.setText(res.getString(R.string.QP_QUITTING_QA3));
                                }

                                // A negative difference counts days until the quit date. For
                                // example 5 days ahead gives -5 and QUITDATE1, 12 ahead gives -12
                                // and QUITDATE2, and 20 ahead gives QUITDATE3.
                                if (difference >= -8)
                                    text4.setText(res.getString(R.string.QP_QUITTING_QUITDATE1));
                                else if (difference >= -15)
                                    text4.setText(res.getString(R.string.QP_QUITTING_QUITDATE2));
                                else
                                    text4.setText(res.getString(R.string.QP_QUITTING_QUITDATE3));
                            }
                            else if (history.status.equals(statusArr[3]) || history.status.equals(statusArr[4]))
                            {
                                if (difference > 0 && difference <= 15)
                                    text4.setText(res.getString(R.string.QP_QUITTING_QUITDATE4));
                                else if (difference > 15)
                                    text4.setText(res.getString(R.string.QP_QUITTING_QUITDATE5));
                            }
                        }
                    }

                    // Any of the four sections left without text above stays hidden.
                    if(text1.getText().length() > 0)
                        section1.setVisibility(View.VISIBLE);
                    if(text2.getText().length() > 0)
                        section2.setVisibility(View.VISIBLE);
                    if(text3.getText().length() > 0)
                        section3.setVisibility(View.VISIBLE);
                    if(text4.getText().length() > 0)
                        section4.setVisibility(View.VISIBLE);
                }
                break;
                // Support uses a single section driven by the motivation support level.
                case R.string.support:
                {
                    icon.setImageResource(R.mipmap.ic_support);

                    final Globals.MPMotivation motivation = Globals.getMotivation();

                    final String[] supportLevels = Globals.MPMotivation.supportLevels;

                    // Unlike the other topics, section 1 is made visible before its text is known,
                    // so an answer matching none of the four levels shows the title over an empty
                    // text.
                    section1.setVisibility(View.VISIBLE);
                    title1.setText("Support");

                    // The four support levels are matched by index, from most support at 0 to
                    // least at 3, and the lowest level adds advice on quitting mostly alone.
                    if (motivation.support.equals(supportLevels[0]))
                        text1.setText("Having a lot of support when quitting smoking will definitely help you. Make sure you let those who are supporting you know how they can be most helpful. Do you want them to keep checking in, or help distract you from cravings, or something else?");
                    else if (motivation.support.equals(supportLevels[1]))
                        text1.setText("Having some support when quitting smoking will definitely help you. Make sure you let those who are supporting you know how they can be most helpful. Do you want them to keep checking in, or help distract you from cravings, or something else?");
                    else if (motivation.support.equals(supportLevels[2]))
                        text1.setText("Even having just a little support when you quit smoking can help. Make sure you let those few who are supporting you know how they can be most helpful. Do you want them to keep checking in, or help distract you from cravings, or something else?");
                    else if (motivation.support.equals(supportLevels[3]))
                        text1.setText("Even having just a little support when you quit smoking can help. Try to think of one person you can talk to about quitting and see if they could help out in some way. Do you want them to keep checking in, or help distract you from cravings, or something else? If you have to quit smoking mostly on your own, don’t worry. You can still do it, even if you don’t have support. Make sure to come up with a good quit plan and follow it to get you through the tough spots.");
                }
                break;
            }

            // Returned after at most one case has run; sections a case did not show keep the
            // layout's visibility.
            return v;
        }
    }
}
