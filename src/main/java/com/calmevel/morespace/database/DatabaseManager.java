/*
 * Gives the app one lazily created DatabaseHelper and thin wrappers over SQLiteDatabase query,
 * insert, update and delete. Each call asks the helper for the database, which opens it on first
 * use and reuses it after that.
 */
package com.calmevel.morespace.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

    /**
     * volatile makes the double-checked locking in getInstance see a fully built object.
     */
    private static volatile DatabaseManager instance = null;

    private DatabaseHelper helper;

    private DatabaseManager() {
        helper = new DatabaseHelper();
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * helpers.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * The caller owns the returned cursor and must close it; selectionArgs bind in order to the ?
     * placeholders.
     */
    public Cursor query(String sql, String[] selectionArgs) {
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery(sql, selectionArgs);
        return c;
    }

    /**
     * The row counts and insert ids returned by the platform calls are dropped, so callers cannot
     * tell whether a row matched or an insert went through.
     */
    public void update2(String table, ContentValues values, String where, String[] array) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        sqLiteDatabase.update(table, values, where, array);
    }

    public void insert2(String table, String nullColumnHack, ContentValues values) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        sqLiteDatabase.insert(table, nullColumnHack, values);
    }

    public void delete2(String table, String where, String[] array) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        sqLiteDatabase.delete(table, where, array);
    }
}
