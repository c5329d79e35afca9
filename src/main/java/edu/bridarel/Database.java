package edu.bridarel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A local database in which the application uses to gather trigger log data,
 * strategies, and pending network requests
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Kept for reading string resources and for creating Network instances.
     */
    private Context context;

    /**
     * Raising this makes onUpgrade drop the log and strategies tables, so all stored logs and user
     * strategies are lost.
     */
    static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "NoButts_DB";
    static final String TABLE_LOG = "tb_log";
    static final  String TABLE_STRATEGIES = "tb_strategies";
    static final  String TABLE_NETWORK = "tb_network";

    /**
     * The Cursor reads below use column positions, not names. They rely on the column order in the
     * CREATE TABLE statements: log is id, trigger, strategies, smoke, time; strategies is id,
     * trigger, strategy, suggested, userDefined; network is id, url, content.
     */
    static final String LOG_ID = "logId", LOG_TRIGGER = "triggerName", LOG_STRATEGIES = "strategies", LOG_SMOKE = "smokeCig", LOG_TRIGGERTIME = "triggerTime";
    /**
     * STRATEGIES_TRIGGER has the same column name as LOG_TRIGGER, but it belongs to a different
     * table.
     */
    static final String STRATEGIES_ID = "strategyId", STRATEGIES_TRIGGER = "triggerName", STRATEGIES_STRATEGY = "strategyName", STRATEGIES_SUGGEST = "suggested",STRATEGIES_USER = "userDefined";
    static final String NETWORK_ID = "networkId", NETWORK_URL = "APIUrl", NETWORK_CONTENT = "content";

    /**
     * Constructor
     * @param context current view's context where this function is being instantiate
     */
    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Creates the tables if they do not exist.
     * @param db the database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //log database
        String CREATE_LOG_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOG + " ("
                + LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LOG_TRIGGER + " TEXT,"
                + LOG_STRATEGIES + " TEXT,"
                + LOG_SMOKE + " TEXT,"
                + LOG_TRIGGERTIME +  " TEXT" + ")";
        db.execSQL(CREATE_LOG_TABLE);

        //strategies database
        String CREATE_STRATEGIES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_STRATEGIES + " ("
                + STRATEGIES_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + STRATEGIES_TRIGGER + " TEXT,"
                + STRATEGIES_STRATEGY + " TEXT,"
                + STRATEGIES_SUGGEST + " INTEGER,"
                + STRATEGIES_USER + " INTEGER" + ")";
        // Default strategies are added only when this table is empty. Because of IF NOT EXISTS,
        // running onCreate again through onUpgrade does not duplicate them.
        db.execSQL(CREATE_STRATEGIES_TABLE);
        //check if it requires to add default strategies
        addDefaultStrategies(db);

        //network api requests database
        String CREATE_NETWORK_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NETWORK + " ("
                + NETWORK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NETWORK_URL + " TEXT,"
                + NETWORK_CONTENT +  " TEXT" + ")";
        db.execSQL(CREATE_NETWORK_TABLE);
    }

    /**
     * Upgrades to lastest version by dropping the log and strategies tables and creating them again
     * @param db the database
     * @param oldVersion previous version
     * @param newVersion new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
        // The network table is not dropped. onCreate keeps it because of IF NOT EXISTS, so queued
        // requests survive an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STRATEGIES);
        // Create tables again
        onCreate(db);
    }

    /**
     * Inserts a new trigger Log instance in the Log Table and sends it through Network
     * @param title name of Log instance
     * @param logTime triggered time of Log instance
     */
    public void addLog(String title, String logTime) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(LOG_TRIGGER, title);
        data.put(LOG_TRIGGERTIME, logTime);
        // Smoke and strategies start as empty strings, not NULL, until updateLog fills them.
        data.put(LOG_SMOKE, "");
        data.put(LOG_STRATEGIES, "");

        // The generated row id is what Network receives. SQLiteDatabase.insert returns -1 if the
        // row could not be inserted, and that value is passed on.
        int logId = (int)db.insert(TABLE_LOG, null, data);
        db.close();

        (new Network(context)).logTriggerAPI(logId, title, logTime, null, null, 1);
    }

    /**
     * Updates Log instance with the given id and sends it through Network
     * Updates the trigger name, trigger time, smoked cigarette and strategies
     * @param logId unique id of Log instance
     * @param title new name of Log instance
     * @param logTime new triggered time of Log instance
     * @param cigarette name of smoked cigarette
     * @param strategies strategies of Log instance
     */
    public void updateLog(int logId, String title, String logTime, String cigarette, String strategies) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(LOG_TRIGGER, title);
        data.put(LOG_TRIGGERTIME, logTime);
        data.put(LOG_SMOKE, cigarette);
        data.put(LOG_STRATEGIES, strategies);
        // Every field is overwritten, including smoke and strategies, so callers must pass the
        // full current values.
        db.update(TABLE_LOG, data, LOG_ID + " = " + logId, null);
        db.close();

        (new Network(context)).logTriggerAPI(logId, title, logTime, cigarette, strategies, 2);
    }

    /**
     * Removes a trigger log instance with the given log if it exists
     * @param logId unique id of Log instance
     */
    public void deleteLog(int logId) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The row is read before it is deleted so that Network receives its stored values. Column
        // indexes 1, 4, 3, 2 are passed in the order trigger, time, smoke, strategies, the same
        // argument order as addLog and updateLog. If no row exists, nothing is sent, but the
        // DELETE still runs.
        Cursor cursor = db.rawQuery("SELECT *  FROM " + TABLE_LOG + " WHERE " + LOG_ID + " = " + logId, null);
        if (cursor.moveToFirst()) {
            (new Network(context)).logTriggerAPI(logId, cursor.getString(1), cursor.getString(4), cursor.getString(3), cursor.getString(2), 3);
        }
        cursor.close();
        db.execSQL("DELETE FROM " + TABLE_LOG + " WHERE " + LOG_ID + " = " + logId);

        db.close();
    }

    /**
     * Gets all Log instances from the Log Table
     * @return list of every Log instances, or null if there are none
     */
    public ArrayList<JSONObject> getLog() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_LOG;
        Cursor cursor = db.rawQuery(query, null);

        // An empty table yields null rather than an empty list, so callers must check for null.
        if(cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }

        ArrayList<JSONObject> logs = new ArrayList<JSONObject>();
        if(cursor.moveToFirst()) {
            do {
                try {
                    JSONObject temp = new JSONObject();
                    temp.put(LOG_ID, cursor.getInt(0));
                    temp.put(LOG_TRIGGER, cursor.getString(1));
                    temp.put(LOG_STRATEGIES, cursor.getString(2));
                    temp.put(LOG_SMOKE, cursor.getString(3));
                    temp.put(LOG_TRIGGERTIME, cursor.getString(4));
                    logs.add(temp);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return logs;
    }

    /**
     * Inserts the default strategies for every trigger if the strategies table is empty
     * @param db the database
     */
    private void addDefaultStrategies(SQLiteDatabase db) {
        //check if default strategies already on the database
        String query = "SELECT * FROM " + TABLE_STRATEGIES;
        Cursor cursor = db.rawQuery(query, null);
        // Any existing row, default or user defined, prevents the defaults from being inserted.
        if(cursor.getCount() != 0) {
            cursor.close();
            return;
        }
        cursor.close();

        //adding new default strategies
        String[] triggers = context.getResources().getStringArray(R.array.log_triggers);
        // Row i holds the defaults for entry i of R.array.log_triggers. The order must match that
        // array, and the array must have no more than these 15 entries, or defaultStrategies[i] is
        // out of bounds.
        String[][] defaultStrategies = new String[][] {
                new String[] {"Meditate",
                        "Create a to-do list",
                        "4-by-4 breathing:\n 1. Breath in slowly, counting to 4\n 2. Hold for four\n 3. Slowly release, counting to 4\n 4. Pause for four. Repeat till the urge has passed.",
                        "Prioritize tasks",
                        "Avoid busy places"},
                new String[] {"Step away until others are done smoking",
                        "Let my smoking friends know I am quitting & ask for their support",
                        "Stay in non-smoking area",
                        "Avoid alcohol for the first few weeks of quitting",
                        "Use a toothpick or straw to keep mouth busy"},
                new String[] {"Drink coffee in a non-smoking area",
                        "Switch to tea",
                        "Change time I have coffee",
                        "Drink less coffee",
                        "Use a new or different mug"},
                new String[] {"Go for a walk",
                        "Wash dishes by hand",
                        "Call/text a friend",
                        "Have a special treat",
                        "Brush teeth"},
                new String[] {"Watch a video on YouTube",
                        "Play a game on mobile phone",
                        "Go on social media (Facebook, Snapchat, Instagram, etc.)",
                        "Crossword puzzles",
                        "Start a new hobby",
                        "Make a to-do list and start it"},
                new String[] {"Talk to someone I trust",
                        "Replace negative thoughts with positive ones",
                        "Remind myself of the benefits of quitting",
                        "Do something nice for someone",
                        "Do something I enjoy",
                        "Distract myself"},
                new String[] {"Have breakfast earlier",
                        "Go straight into shower",
                        "Drink water",
                        "Brush my teeth",
                        "Go for a walk",
                        "Sleep on the other side of the bed",
                        "Sleep in an extra 10 minutes"},
                new String[] {"Listen to music",
                        "4-by-4 breathing:\n 1. Breath in slowly, counting to 4\n 2. Hold for four\n 3. Slowly release, counting to 4\n 4. Pause for four. Repeat till the urge has passed.",
                        "Talk with someone I trust about how I feel",
                        "Meditate",
                        "Take a walk",
                        "Remind myself why I am quitting",
                        "Remind myself that the cigarette would not solve the problem",
                        "Problem solve: what can I do to work through the situation"},
                new String[] {"Problem solve: what can I do to work through the situation",
                        "Talk with someone I trust about how I feel",
                        "Remind myself that the cigarette would not solve the problem",
                        "Remind myself why I am quitting",
                        "Write in journal"},
                new String[] {"Use a toothpick or straw to keep mouth busy",
                        "Avoid alcohol for the first few weeks of quitting",
                        "Have a healthy snack"},
                new String[] {"Brush my teeth",
                        "Use mobile phone to text, chat, or check email",
                        "Wash hands",
                        "Use a toothpick or straw to keep mouth busy",
                        "Have a healthy snack",
                        "Play a game on mobile phone",
                        "Suck on sugarless hard candy",
                        "Fiddle with paper clip or rubber band",
                        "Chew gum"},
                new String[] {"Remind myself the craving will pass in a few minutes",
                        "Have a healthy snack",
                        "Drinking water",
                        "Distract myself",
                        "4-by-4 breathing:\n 1. Breath in slowly, counting to 4\n 2. Hold for four\n 3. Slowly release, counting to 4\n 4. Pause for four. Repeat till the urge has passed.",
                        "Chew gum"},
                new String[] {"Listen to audio book or podcast",
                        "Take a different route",
                        "Drink water",
                        "Suck on a sugarless hard candy",
                        "Chew on a cinnamon stick"},
                new String[] {"Listen to music",
                        "Have a health snack",
                        "Go on social media (Facebook, Snapchat, Instagram, etc.)",
                        "Watch a video on YouTube",
                        "4-by-4 breathing:\n 1. Breath in slowly, counting to 4\n 2. Hold for four\n 3. Slowly release, counting to 4\n 4. Pause for four. Repeat till the urge has passed.",
                        "Take a walk",
                        "Chew gum",
                        "Read magazine, newspaper or book",
                        "Call/text a friend",
                        "Play a game on mobile phone"},
                new String[] {"Avoid smokers",
                        "Step away until others are done smoking",
                        "Use a toothpick or straw to keep mouth busy",
                        "Stay in non-smoking area",
                        "Let my smoking friends know I am quitting & ask for their support",
                        "Chew gum"}
        };

        for(int i=0; i<triggers.length; i++) {
            String trigger = triggers[i];

            for(String strategy : defaultStrategies[i]) {
                ContentValues data = new ContentValues();
                data.put(STRATEGIES_TRIGGER, trigger);
                data.put(STRATEGIES_STRATEGY, strategy);
                // Defaults start out not suggested and not user defined (both 0).
                data.put(STRATEGIES_SUGGEST, 0);
                data.put(STRATEGIES_USER, 0);
                db.insert(TABLE_STRATEGIES, null, data);
            }
        }
    }

    /**
     * Gets all strategies with the given trigger
     * The strategy can be default or userefined
     * @param trigger the trigger the strategy is based on
     * @return the list of all strategies of the given trigger, or null if there are none
     */
    public ArrayList<JSONObject> getStrategies(String trigger) {
        String query = "SELECT * FROM " + TABLE_STRATEGIES + " WHERE " + STRATEGIES_TRIGGER + " = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null trigger into the text "null", which then matches only rows
        // stored with that literal name.
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(trigger)});

        // As with getLog, no match returns null instead of an empty list.
        if(cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }

        ArrayList<JSONObject> strategies = new ArrayList<JSONObject>();
        if(cursor.moveToFirst()) {
            do {
                try {
                    JSONObject temp = new JSONObject();
                    temp.put(STRATEGIES_ID, cursor.getInt(0));
                    temp.put(STRATEGIES_TRIGGER, cursor.getString(1));
                    temp.put(STRATEGIES_STRATEGY, cursor.getString(2));
                    temp.put(STRATEGIES_SUGGEST, cursor.getInt(3));
                    temp.put(STRATEGIES_USER, cursor.getInt(4));
                    strategies.add(temp);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return strategies;
    }

    /**
     * Adds a new strategy to the strategy Table
     * @param trigger the trigger the strategy belongs to
     * @param strategy strategy user input
     */
    public void addStrategy(String trigger, String strategy) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues data = new ContentValues();
        data.put(STRATEGIES_TRIGGER, trigger);
        data.put(STRATEGIES_STRATEGY, strategy);
        data.put(STRATEGIES_SUGGEST, 0);
        // The 1 here separates user strategies from the defaults inserted with 0. isUserStrategy
        // depends on this.
        data.put(STRATEGIES_USER, 1); //user defined
        db.insert(TABLE_STRATEGIES, null, data);
        db.close();
    }

    /**
     * Checks if the strategy is user defined
     * @param trigger the trigger the strategy belongs to
     * @param strategy the strategy to be checked
     * @return true if the strategy was defined by the user
     */
    public boolean isUserStrategy(String trigger, String strategy) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_STRATEGIES + " WHERE " + STRATEGIES_TRIGGER + " = ? AND " + STRATEGIES_STRATEGY + " = ? AND " + STRATEGIES_USER + " = 1";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(trigger), String.valueOf(strategy)});

        // true if at least one row matches. Duplicate rows with the same trigger and strategy
        // still count as one answer.
        boolean result = true;
        if(cursor.getCount() == 0) {
            result = false;
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Updates strategy instance with the given ID
     * @param strategyId the unique id of the strategy
     * @param isSuggest whether the strategy is suggested
     */
    public void updateStrategy(int strategyId, boolean isSuggest) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues data = new ContentValues();
        // Only the suggested flag changes. The trigger, name and user flag stay as they were.
        data.put(STRATEGIES_SUGGEST, isSuggest ? 1 : 0);
        db.update(TABLE_STRATEGIES, data, STRATEGIES_ID + " = " + strategyId, null);
        db.close();
    }

    /**
     * Deletes all strategy instances with the given trigger if it exists
     * @param trigger the trigger whose strategies are deleted
     */
    public void deleteStrategy(String trigger) {
        SQLiteDatabase db = this.getWritableDatabase();
        // This also removes the default strategies of that trigger. Defaults are added back only
        // by addDefaultStrategies, which runs from onCreate and only when the whole table is
        // empty.
        db.execSQL("DELETE FROM " + TABLE_STRATEGIES + " WHERE " + STRATEGIES_TRIGGER + " = ?", new Object[] {String.valueOf(trigger)});
        db.close();
    }

    /**
     * Deletes a strategy instance with the given trigger and strategy if it exists
     * @param trigger the trigger the strategy belongs to
     * @param strategy the Strategy instance to be deleted
     */
    public void deleteStrategy(String trigger, String strategy) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Every row with this trigger and name is removed, default or user defined, including
        // duplicates.
        db.execSQL("DELETE FROM " + TABLE_STRATEGIES + " WHERE " + STRATEGIES_TRIGGER + " = ? AND " + STRATEGIES_STRATEGY + " = ?", new Object[] {String.valueOf(trigger), String.valueOf(strategy)});
        db.close();
    }

    /**
     * Checks if the given trigger has a suggested strategy
     * @param trigger the trigger to be checked
     * @return true if any strategy of the trigger is suggested
     */
    public boolean isSuggestedTrigger(String trigger) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_STRATEGIES + " WHERE " + STRATEGIES_TRIGGER + " = ? AND " + STRATEGIES_SUGGEST + " = 1";
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(trigger)});

        boolean result = true;
        if(cursor.getCount() == 0) {
            result = false;
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Checks if any of the strategies have been selected as suggested
     * @return true if any strategy is suggested
     */
    public boolean hasSuggestedTrigger() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_STRATEGIES + " WHERE " + STRATEGIES_SUGGEST + " = 1";
        Cursor cursor = db.rawQuery(query, null);

        boolean result = true;
        if(cursor.getCount() == 0) {
            result = false;
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Adds a new network instance to the network Table
     * @param url the API url
     * @param request network api content
     */
    public void addNetwork(String url, String request) {
        // Each call adds a new row. Identical url and content pairs are stored as separate rows
        // with different ids.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues data = new ContentValues();
        data.put(NETWORK_URL, url);
        data.put(NETWORK_CONTENT, request);
        db.insert(TABLE_NETWORK, null, data);
        db.close();
    }

    /**
     * Gets all network instances from network Table
     * @return the list of all network instances, or null if there are none
     */
    public ArrayList<JSONObject> getNetworks() {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_NETWORK;
        Cursor cursor = db.rawQuery(query, null);

        // An empty queue returns null instead of an empty list.
        if(cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }

        ArrayList<JSONObject> response = new ArrayList<JSONObject>();
        if(cursor.moveToFirst()) {
            do {
                try {
                    JSONObject temp = new JSONObject();
                    temp.put(NETWORK_ID, cursor.getInt(0));
                    temp.put(NETWORK_URL, cursor.getString(1));
                    temp.put(NETWORK_CONTENT, cursor.getString(2));
                    response.add(temp);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return response;
    }

    /**
     * Deletes network instance with the given id if it exists
     * @param networkId the unique id of network instance
     */
    public void deleteNetwork(int networkId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NETWORK + " WHERE " + NETWORK_ID + " = " + networkId);
        db.close();
    }
}
