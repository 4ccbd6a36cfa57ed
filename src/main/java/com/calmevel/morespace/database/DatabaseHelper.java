/*
 * Defines the SQLite schema for the app's local cache: drafts, conversations, mentioned users,
 * messages and read topics. A fresh install runs onCreate, which builds all five tables at schema
 * version 8. An existing file at a lower version goes through onUpgrade, which patches that
 * version up to 8 in one step. DatabaseManager holds the instance that the other classes here use.
 */
package com.calmevel.morespace.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calmevel.morespace.MainApplication;

/**
 * Helper for sqlite database.
 */

class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "morespace.db";
    /**
     * Raising this makes Android call onUpgrade on the next open, with oldVersion set to the
     * version stored in the existing file.
     */
    private static final int DATABASE_VERSION = 8;

    DatabaseHelper() {
        // Uses the application object as context, not a screen's; a null factory gives the default
        // cursor type.
        super(MainApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet; IF NOT EXISTS keeps each statement harmless
        // if a table is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS draft(_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, draft_id TEXT, content TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS conversation(_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_json TEXT, channel TEXT, ts TEXT, space_id TEXT, user_id TEXT) ");
        db.execSQL("CREATE TABLE IF NOT EXISTS atUser(_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_name TEXT) ");
        // Unlike conversation.ts, message.ts is declared double, so the ORDER BY ts and ts < ?
        // queries in MessageDatabase compare numerically.
        db.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT, message_json varchar, message_id varchar, message_space_id varchar, ts double, channel varchar, user_id varchar) ");
        db.execSQL("CREATE TABLE IF NOT EXISTS topic_read(_id INTEGER PRIMARY KEY AUTOINCREMENT, topic_id TEXT) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Returns without touching the schema when the stored version is not older than the
        // current one.
        if (newVersion <= oldVersion) {
            return;
        }
        // Each case adds what the old schema version lacks compared to the current one
        switch (oldVersion) {
            // No case falls through into the next, so each case must list every change from its
            // own version up to 8. A new schema version needs its statements appended to every
            // case, plus a case for 8. Versions 1 and 2 share one path, and an oldVersion with no
            // case, such as 0, changes nothing.
            case 1:
            case 2:
                db.execSQL("ALTER TABLE conversation add channel TEXT");
                db.execSQL("ALTER TABLE conversation add ts TEXT");
                db.execSQL("ALTER TABLE conversation add space_id TEXT");
                db.execSQL("ALTER TABLE message add message_id TEXT");
                db.execSQL("ALTER TABLE message add message_space_id TEXT");
                db.execSQL("CREATE TABLE IF NOT EXISTS topic_read(_id INTEGER PRIMARY KEY AUTOINCREMENT, topic_id TEXT) ");
                break;
            case 3:
                db.execSQL("ALTER TABLE conversation add ts TEXT");
                db.execSQL("ALTER TABLE conversation add space_id TEXT");
                db.execSQL("ALTER TABLE message add message_id TEXT");
                db.execSQL("ALTER TABLE message add message_space_id TEXT");
                db.execSQL("CREATE TABLE IF NOT EXISTS topic_read(_id INTEGER PRIMARY KEY AUTOINCREMENT, topic_id TEXT) ");
                break;
            case 4:
                db.execSQL("ALTER TABLE message add message_id TEXT");
                db.execSQL("ALTER TABLE conversation add space_id TEXT");
                db.execSQL("ALTER TABLE message add message_space_id TEXT");
                db.execSQL("CREATE TABLE IF NOT EXISTS topic_read(_id INTEGER PRIMARY KEY AUTOINCREMENT, topic_id TEXT) ");
                break;
            case 5:
                db.execSQL("CREATE TABLE IF NOT EXISTS topic_read(_id INTEGER PRIMARY KEY AUTOINCREMENT, topic_id TEXT) ");
                db.execSQL("ALTER TABLE message add message_space_id TEXT");
                db.execSQL("ALTER TABLE conversation add space_id TEXT");
                break;
            case 6:
                db.execSQL("ALTER TABLE message add message_space_id TEXT");
                db.execSQL("ALTER TABLE conversation add space_id TEXT");
                break;
            // Version 7 lacks only conversation.space_id.
            case 7:
                db.execSQL("ALTER TABLE conversation add space_id TEXT");
                break;
        }
    }
}
