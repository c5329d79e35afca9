/*
 * Holds app-wide state in static fields backed by a private SharedPreferences file: an install
 * identifier, a quit date, an ordered trigger list and four questionnaire answer holders. init
 * must run before any other member, because the accessors, mutators and the nested classes' init
 * and update methods all go through the preferences field, which init assigns. init loads or
 * creates the identifier, reports app status through Network, and rebuilds the trigger list from
 * its saved bracketed string. Mutators write each change back to preferences right away, so fields
 * and stored values stay in step. reset wipes every stored key, issues a new identifier linked to
 * the old one, and reloads defaults.
 */
package edu.bridarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Globals is a singleton class used to hold information during the run of an app.
 * The class loads from and saves to preferences so data persists through app minimization as well.
 */
class Globals {
    /**
     * Assigned only in init; until then it is null and any member that reads or writes preferences
     * throws NullPointerException. The nested questionnaire classes load and store through this
     * same instance.
     */
    static SharedPreferences preferences;
    private static final boolean TEST_MODE = false;
    private static String cxID;
    /**
     * Milliseconds since the epoch, or -1 when no date is set; boxed, so it is null before init
     * runs and getQuitDate would fail on unboxing.
     */
    private static Long quitDate;
    /**
     * Triggers the user adds sit at the front, and the default resource entries sit at the end.
     * isUserTrigger depends on this order.
     */
    private static LinkedList<String> triggers;
    /**
     * These four instances are replaced by fresh, loaded ones in both init and reset.
     */
    private static MPMotivation motivation = new MPMotivation();
    private static MPHistory history = new MPHistory();
    private static MPHealth health = new MPHealth();
    private static MPMethod method = new MPMethod();

    static String getCXID() {
        return cxID;
    }

    /**
     * Updates the field and the stored value together; apply changes the in-memory preferences at
     * once and writes to disk in the background.
     */
    static void updateQuitDate(@NonNull Date date) {
        quitDate = date.getTime();
        preferences.edit().putLong("quitDate", quitDate).apply();
    }

    static Date getQuitDate() {
        // The -1 sentinel maps to null, so callers can test for "no quit date" with a null check,
        // e.g. after a first install or a reset.
        return quitDate < 0 ? null : new Date(quitDate);
    }

    /**
     * Duplicates are ignored. addFirst keeps new entries ahead of the defaults, and the whole list
     * is stored as its toString form, such as "[Work, Stress]", which init parses back.
     */
    static void addTrigger(@NonNull String trigger) {
        if (!triggers.contains(trigger)) {
            triggers.addFirst(trigger);
            preferences.edit().putString("triggers", triggers.toString()).apply();
        }
    }

    static LinkedList<String> getTriggers() {
        return triggers;
    }

    /**
     * Counts as a user trigger when it sits before the trailing block of defaults. Example: 5
     * defaults and 7 entries give 7 - 5 = 2, so indices 0 and 1 return true and index 2 returns
     * false.
     */
    static boolean isUserTrigger(Context context, String trigger) {
        int defaultTriggerCount = context.getResources().getStringArray(R.array.log_triggers).length;
        return triggers.indexOf(trigger) < triggers.size() - defaultTriggerCount;
    }

    /**
     * Runs only for a trigger that is present. It removes the trigger and persists the shorter
     * list, then sends the deletion through Network and removes the Database strategies stored
     * under the same trigger text.
     */
    static void deleteTrigger(Context context, String trigger) {
        if (triggers.contains(trigger)) {
            triggers.remove(trigger);
            preferences.edit().putString("triggers", triggers.toString()).apply();
            // synchronize deletion with the server
            new Network(context).mpDeleteTriggerAPI(trigger);
            // delete related strategies
            new Database(context).deleteStrategy(trigger);
        }
    }

    /**
     * Defaults to true, so the message shows until noShowLogMessage stores false; reset clears the
     * key and so shows it again.
     */
    static boolean showLogMessage() {
        return preferences.getBoolean("logMessage", true);
    }

    static void noShowLogMessage() {
        preferences.edit().putBoolean("logMessage", false).apply();
    }

    // Wrapper method of static class MPMotivation
    public static MPMotivation getMotivation() {
        return motivation;
    }

    // Wrapper method of static class MPHistory
    public static MPHistory getHistory() {
        return history;
    }

    // Wrapper method of static class MPHealth
    public static MPHealth getHealth() {
        return health;
    }

    // Wrapper method of static class MPMethod
    public static MPMethod getMethod() {
        return method;
    }

    static void init(Context context) {
        // Must come first: every later step here, and each nested init, reads this preferences
        // instance.
        preferences = context.getSharedPreferences("NB_pref", Context.MODE_PRIVATE);

        // Register cxID if this is a brand new install.
        cxID = preferences.getString("cxID", "");
        // An empty identifier means a new install. It creates a random UUID, stores it with its
        // creation time, and registers it with no previous identifier.
        if (cxID.equals("")) {
            cxID = UUID.randomUUID().toString();
            preferences.edit().putString("cxID", cxID).apply();
            preferences.edit().putLong("cxIDtime", new Date().getTime()).apply();
            new Network(context).initCxAPI(cxID, null, null);
        }
        // Sends status code 1 on every init, whether or not the install is new.
        new Network(context).appStatusAPI(1);

        // -1 when no quit date has ever been stored.
        quitDate = preferences.getLong("quitDate", -1);
        // initialize trigger if first time using app
        String triggersStr = preferences.getString("triggers", null);
        // A missing key means first use, so the list is seeded from the default resource array and
        // saved right away; later runs take the else branch.
        if (triggersStr == null) {
            triggers = new LinkedList<>(Arrays.asList(context.getResources().getStringArray(R.array.log_triggers)));
            preferences.edit().putString("triggers", triggers.toString()).apply();
        } else {
            // cut [] in saved string
            String[] savedTriggers = triggersStr.substring(1, triggersStr.length() - 1).split(", ");
            // Built by dropping the outer brackets and splitting on ", ". For example, "[Coffee,
            // Stress]" becomes "Coffee, Stress" and then the entries Coffee and Stress.
            triggers = new LinkedList<>(Arrays.asList(savedTriggers));
        }
        // Each holder is rebuilt and then filled from its stored keys, which is why preferences
        // has to be assigned above first.
        motivation = new MPMotivation();
        motivation.init();
        history = new MPHistory();
        history.init();
        health = new MPHealth();
        health.init();
        method = new MPMethod();
        method.init();
    }

    static void reset(Context context) {
        // The old identifier and its creation time are read before clear, because clear removes
        // the stored copies; initCxAPI then receives both so the new identifier can be tied to the
        // old one.
        String oldCxID = cxID;
        long oldCxTime = preferences.getLong("cxIDtime", 0);
        // Removes every key, including the log-message flag and all questionnaire answers, not
        // only the ones re-added below.
        preferences.edit().clear().apply();

        // Register new cxID, keep track of old cxID.
        cxID = UUID.randomUUID().toString();
        preferences.edit().putString("cxID", cxID).apply();
        preferences.edit().putLong("cxIDtime", new Date().getTime()).apply();
        new Network(context).initCxAPI(cxID, oldCxID, oldCxTime);
        // Status code 4 is sent after the new identifier is registered.
        new Network(context).appStatusAPI(4);

        // Reset quit date and triggers.
        quitDate = preferences.getLong("quitDate", -1);
        // Only the defaults come back; triggers the user added are dropped from the list and the
        // stored string.
        triggers = new LinkedList<>(Arrays.asList(context.getResources().getStringArray(R.array.log_triggers)));
        preferences.edit().putString("triggers", triggers.toString()).apply();

        // Clear out questionnaire information.
        motivation = new MPMotivation();
        // init reads keys that were just cleared, so every field ends up at its constructor
        // default.
        motivation.init();
        history = new MPHistory();
        history.init();
        health = new MPHealth();
        health.init();
        method = new MPMethod();
        method.init();
    }

    // Static class for basic info of the #1 MindPro phone questionnaire
    static class MPMotivation implements Cloneable {
        // 3 questions for reasons to quit
        String reason1;
        /**
         * reason1 to reason3 are three free answers; null means unanswered.
         */
        String reason2;
        String reason3;
        // one question for confidence level
        String confidence;
        // three options for this question
        static final String[] confidenceLevels = {
                "Very Confident",
                "Confident",
                "Not Confident"
        };
        // one question for level of support
        String support;
        // four options for this question
        static final String[] supportLevels = {
                "A lot",
                "Some",
                "Very little",
                "None"
        };
        // 3 questions for trusted contacts
        String contact1;
        /**
         * Contacts are stored but isComplete does not check them.
         */
        String contact2;
        String contact3;

        // constructor
        MPMotivation () {
            reason1 = null;
            reason2 = null;
            reason3 = null;
            confidence = null;
            support = null;
            contact1 = null;
            contact2 = null;
            contact3 = null;
        }

        // method to initialize data from preference
        void init () {
            // Each field is read from a key with the "motivation_" prefix, and a missing key
            // yields null.
            reason1 = preferences.getString("motivation_reason1", null);
            reason2 = preferences.getString("motivation_reason2", null);
            reason3 = preferences.getString("motivation_reason3", null);
            confidence = preferences.getString("motivation_confidence", null);
            support = preferences.getString("motivation_support", null);
            contact1 = preferences.getString("motivation_contact1", null);
            contact2 = preferences.getString("motivation_contact2", null);
            contact3 = preferences.getString("motivation_contact3", null);
        }

        // method to copy the data of the given object into this one
        MPMotivation merge (MPMotivation storedData) {
            // Copies every field from the other instance and returns this for chaining. Nothing is
            // persisted until update is called.
            reason1 = storedData.reason1;
            reason2 = storedData.reason2;
            reason3 = storedData.reason3;
            confidence = storedData.confidence;
            support = storedData.support;
            contact1 = storedData.contact1;
            contact2 = storedData.contact2;
            contact3 = storedData.contact3;
            return this;
        }

        // method to store to preference
        void update () {
            // Each field is written in its own edit; putString with null removes the key, so a
            // cleared answer reads back as null in init.
            preferences.edit().putString("motivation_reason1", reason1).apply();
            preferences.edit().putString("motivation_reason2", reason2).apply();
            preferences.edit().putString("motivation_reason3", reason3).apply();
            preferences.edit().putString("motivation_confidence", confidence).apply();
            preferences.edit().putString("motivation_support", support).apply();
            preferences.edit().putString("motivation_contact1", contact1).apply();
            preferences.edit().putString("motivation_contact2", contact2).apply();
            preferences.edit().putString("motivation_contact3", contact3).apply();
        }

        // method to decide whether the questionnaire has been done
        boolean isComplete () {
            // Needs at least one reason plus confidence and support. Example: only reason2,
            // confidence and support set gives true; all three reasons with no support gives
            // false.
            return (reason1 != null || reason2 != null || reason3 != null) &&
                    (confidence != null) && (support != null);
        }

        @Override
        protected Object clone () {
            // Since the class implements Cloneable, super.clone makes a field-by-field copy. The
            // catch leaves null only if cloning throws.
            Object clone = null;
            try {
                clone = super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return clone;
        }
    }

    // Static class for basic info of the #2 MindPro phone questionnaire
    static class MPHistory implements Cloneable {
        // one question for smoking habits
        String status;
        /**
         * The answer options for status; the chosen text is stored in status.
         */
        static final String[] statusArr = {
                "7 days a week",
                "1-6 days a week",
                "1-2 times per month",
                "Taking a break from smoking",
                "Quit and not smoking at all"
        };
        // one question for cigarettes per day
        int perDay;
        // one question for money spent
        int spend;
        // one question for age you started smoking
        int ageStarted;
        // one question for whether ever quit smoking
        int everQuit;
        // three questions for the last quit attempt
        String lastQuitWhen;
        String lastQuitLen;
        int longerQuit;
        // two other questions for the longer quit
        String longerQuitWhen;
        String longerQuitLen;

        /**
         * -1 marks an unanswered numeric question and null an unanswered text one; isComplete
         * relies on both sentinels.
         */
        MPHistory () {
            status = null;
            perDay = -1;
            spend = -1;
            ageStarted = -1;
            everQuit = -1;
            lastQuitWhen = null;
            lastQuitLen = null;
            longerQuit = -1;
            longerQuitWhen = null;
            longerQuitLen = null;
        }

        /**
         * Reads "history_" keys with the same -1 and null defaults as the constructor, so a fresh
         * install matches a new instance.
         */
        void init () {
            status = preferences.getString("history_status", null);
            perDay = preferences.getInt("history_perDay", -1);
            spend = preferences.getInt("history_spend", -1);
            ageStarted = preferences.getInt("history_ageStarted", -1);
            everQuit = preferences.getInt("history_everQuit", -1);
            lastQuitWhen = preferences.getString("history_lastQuitWhen", null);
            lastQuitLen = preferences.getString("history_lastQuitLen", null);
            longerQuit = preferences.getInt("history_longerQuit", -1);
            longerQuitWhen = preferences.getString("history_longerQuitWhen", null);
            longerQuitLen = preferences.getString("history_longerQuitLen", null);
        }

        /**
         * Copies all ten fields and returns this; the caller still has to call update to persist
         * them.
         */
        MPHistory merge (MPHistory temp){
            status = temp.status;
            perDay = temp.perDay;
            spend = temp.spend;
            ageStarted = temp.ageStarted;
            everQuit = temp.everQuit;
            lastQuitWhen = temp.lastQuitWhen;
            lastQuitLen = temp.lastQuitLen;
            longerQuit = temp.longerQuit;
            longerQuitWhen = temp.longerQuitWhen;
            longerQuitLen = temp.longerQuitLen;
            return this;
        }

        /**
         * Integers are stored with putInt, so the -1 sentinel is saved as an ordinary value.
         */
        void update () {
            preferences.edit().putString("history_status", status).apply();
            preferences.edit().putInt("history_perDay", perDay).apply();
            preferences.edit().putInt("history_spend", spend).apply();
            preferences.edit().putInt("history_ageStarted", ageStarted).apply();
            preferences.edit().putInt("history_everQuit", everQuit).apply();
            preferences.edit().putString("history_lastQuitWhen", lastQuitWhen).apply();
            preferences.edit().putString("history_lastQuitLen", lastQuitLen).apply();
            preferences.edit().putInt("history_longerQuit", longerQuit).apply();
            preferences.edit().putString("history_longerQuitWhen", longerQuitWhen).apply();
            preferences.edit().putString("history_longerQuitLen", longerQuitLen).apply();
        }

        boolean isComplete () {
            // Stays true when everQuit is 0 (never quit), so no follow-up answers are needed.
            boolean pastQuit = true;
            if (this.everQuit != 0) {
                // When everQuit is 1, longerQuit decides which follow-ups are required. With 0,
                // only the last-quit pair is needed. With 1, the longer-quit pair is needed too.
                // Any other value, such as -1, fails. Example: everQuit 1, longerQuit 1, both
                // last-quit answers set and longerQuitWhen null gives false.
                if (this.everQuit == 1) {
                    if (this.longerQuit == 0) {
                        pastQuit &= (this.lastQuitLen != null);
                        pastQuit &= (this.lastQuitWhen != null);
                    } else if (this.longerQuit == 1) {
                        pastQuit &= (this.lastQuitLen != null);
                        pastQuit &= (this.lastQuitWhen != null);
                        pastQuit &= (this.longerQuitLen != null);
                        pastQuit &= (this.longerQuitWhen != null);
                    } else {
                        pastQuit = false;
                    }
                } else {
                    // Any everQuit other than 0 or 1, including the unanswered -1, fails here.
                    pastQuit = false;
                }
            }
            // Every numeric answer must be 0 or more, which rules out the -1 sentinel.
            return (this.status != null) && (this.perDay >= 0) && (this.spend >= 0) &&
                    (this.ageStarted >= 0) && (this.everQuit >= 0) && pastQuit;
        }

        @Override
        protected Object clone () {
            Object clone = null;
            try {
                clone = super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return clone;
        }
    }

    // Static class for basic info of the #3 MindPro phone questionnaire
    static class MPHealth implements Cloneable {
        // choices for most questions
        static final String[] choices = {
                "Yes",
                "No",
                "Don't want to answer"
        };
        // one question for four chronic conditions
        boolean highBloodPressure;
        /**
         * Multi-select flags for the chronic-condition question; noneHealth and wontHealth stand
         * for the "none" and "won't answer" choices.
         */
        boolean diabetes;
        boolean heartAttack;
        boolean stroke;
        boolean noneHealth;
        boolean wontHealth;
        // other question for mental disorders
        boolean anxiety;
        /**
         * Multi-select flags for the mental-health question, with noneMental and wontMental in the
         * same roles.
         */
        boolean depression;
        boolean bipolar;
        boolean schizophrenia;
        boolean alcohol;
        boolean noneMental;
        boolean wontMental;
        // question for current medications
        String medication;
        // question for regular doctor's visit
        String doctor;

        /**
         * All flags start unticked and both text answers start unanswered.
         */
        MPHealth () {
            highBloodPressure = false;
            diabetes = false;
            heartAttack = false;
            stroke = false;
            noneHealth = false;
            wontHealth = false;
            anxiety = false;
            depression = false;
            bipolar = false;
            schizophrenia = false;
            alcohol = false;
            noneMental = false;
            wontMental = false;
            medication = null;
            doctor = null;
        }

        /**
         * Missing "health_" keys read back as false or null, matching the constructor.
         */
        void init() {
            highBloodPressure = preferences.getBoolean("health_highBloodPressure", false);
            diabetes = preferences.getBoolean("health_diabetes", false);
            heartAttack = preferences.getBoolean("health_heartAttack", false);
            stroke = preferences.getBoolean("health_stroke", false);
            noneHealth = preferences.getBoolean("health_noneHealth", false);
            wontHealth = preferences.getBoolean("health_wontHealth", false);
            anxiety = preferences.getBoolean("health_anxiety", false);
            depression = preferences.getBoolean("health_depression", false);
            bipolar = preferences.getBoolean("health_bipolar", false);
            schizophrenia = preferences.getBoolean("health_schizophrenia", false);
            alcohol = preferences.getBoolean("health_alcohol", false);
            noneMental = preferences.getBoolean("health_noneMental", false);
            wontMental = preferences.getBoolean("health_wontMental", false);
            medication = preferences.getString("health_medication", null);
            doctor = preferences.getString("health_doctor", null);
        }

        /**
         * Copies every flag and answer and returns this; nothing is stored until update runs.
         */
        MPHealth merge (MPHealth health) {
            highBloodPressure = health.highBloodPressure;
            diabetes = health.diabetes;
            heartAttack = health.heartAttack;
            stroke = health.stroke;
            noneHealth = health.noneHealth;
            wontHealth = health.wontHealth;
            anxiety = health.anxiety;
            depression = health.depression;
            bipolar = health.bipolar;
            schizophrenia = health.schizophrenia;
            alcohol = health.alcohol;
            noneMental = health.noneMental;
            wontMental = health.wontMental;
            medication = health.medication;
            doctor = health.doctor;
            return this;
        }

        /**
         * Writes each of the fifteen values in its own edit; null text answers remove their keys.
         */
        void update () {
            preferences.edit().putBoolean("health_highBloodPressure", highBloodPressure).apply();
            preferences.edit().putBoolean("health_diabetes", diabetes).apply();
            preferences.edit().putBoolean("health_heartAttack", heartAttack).apply();
            preferences.edit().putBoolean("health_stroke", stroke).apply();
            preferences.edit().putBoolean("health_noneHealth", noneHealth).apply();
            preferences.edit().putBoolean("health_wontHealth", wontHealth).apply();
            preferences.edit().putBoolean("health_anxiety", anxiety).apply();
            preferences.edit().putBoolean("health_depression", depression).apply();
            preferences.edit().putBoolean("health_bipolar", bipolar).apply();
            preferences.edit().putBoolean("health_schizophrenia", schizophrenia).apply();
            preferences.edit().putBoolean("health_alcohol", alcohol).apply();
            preferences.edit().putBoolean("health_noneMental", noneMental).apply();
            preferences.edit().putBoolean("health_wontMental", wontMental).apply();
            preferences.edit().putString("health_medication", medication).apply();
            preferences.edit().putString("health_doctor", doctor).apply();
        }

        boolean isComplete () {
            // Complete only when both text answers are present and each checkbox group has at
            // least one tick. A "none" or "won't answer" tick is enough. Example: noneHealth and
            // depression ticked with both texts set gives true.
            return this.medication != null && this.doctor != null &&
                    (this.highBloodPressure || this.diabetes || this.heartAttack || this.stroke || this.noneHealth || this.wontHealth) &&
                    (this.anxiety || this.depression || this.bipolar || this.schizophrenia || this.alcohol || this.noneMental || this.wontMental);
        }

        @Override
        protected Object clone () {
            Object clone = null;
            try {
                clone = super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return clone;
        }
    }

    // Static class for basic info of the #4 MindPro phone questionnaire
    static class MPMethod implements Cloneable {
        // Two types of questionnaire, one for "current", else "future"
        boolean current;
        // Question for a time when they plan to quit
        int cutdown;
        // Questions for what method they would prefer
        int currentAid;
        /**
         * currentAid is used when current is true; futureAid is checked in both branches.
         */
        int futureAid;

        /**
         * -1 marks each unanswered choice and current starts false.
         */
        MPMethod () {
            current = false;
            cutdown = -1;
            currentAid = -1;
            futureAid = -1;
        }

        /**
         * Reads "method_" keys with the constructor's defaults.
         */
        void init () {
            current = preferences.getBoolean("method_current", false);
            cutdown = preferences.getInt("method_cutdown", -1);
            currentAid = preferences.getInt("method_currentAid", -1);
            futureAid = preferences.getInt("method_futureAid", -1);
        }

        /**
         * Copies all four fields and returns this; update must follow to persist them.
         */
        MPMethod merge (MPMethod method) {
            current = method.current;
            cutdown = method.cutdown;
            currentAid = method.currentAid;
            futureAid = method.futureAid;
            return this;
        }

        void update () {
            preferences.edit().putBoolean("method_current", current).apply();
            preferences.edit().putInt("method_cutdown", cutdown).apply();
            preferences.edit().putInt("method_currentAid", currentAid).apply();
            preferences.edit().putInt("method_futureAid", futureAid).apply();
        }

        boolean isComplete () {
            if (this.current) {
                // && binds tighter than ||, so this means currentAid == 1, or currentAid == 0 with
                // futureAid answered. Example: currentAid 0 and futureAid -1 gives false, while
                // currentAid 1 passes whatever futureAid holds.
                return this.currentAid == 1 || this.currentAid == 0 && this.futureAid >= 0;
            } else {
                // Outside the current branch, both the cutdown time and the future aid must be
                // answered.
                return this.cutdown >= 0 && this.futureAid >= 0;
            }
        }

        @Override
        protected Object clone () {
            Object clone = null;
            try {
                clone = super.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return clone;
        }
    }
}
