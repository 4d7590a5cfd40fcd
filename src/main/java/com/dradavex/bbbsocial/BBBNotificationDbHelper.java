/*
 * Keeps scheduled local notifications in a SQLite table so they can be scheduled again, as the
 * boot receiver does. RecordScheduledNotification inserts one row per id and skips ids already
 * stored; RemoveNotification deletes a row once its alarm fires; CleanOutOldNotifications drops
 * rows whose time has passed; RescheduleNotifications reads each row back and passes its fields to
 * BBBNotifications.scheduleLocalNotification. Booleans are stored as 1 or 0 and read back by
 * comparing with 1.
 */
package com.dradavex.bbbsocial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BBBNotificationDbHelper extends SQLiteOpenHelper {
    public static final String DICTIONARY_TABLE_NAME = "alarm_lookup";
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "bbb_notifications.db";

    /**
     * No column is a key, so ids stay unique only through rowWithIdExists; SQLite maps TINYINT(1)
     * and BIGINT to integer affinity and TINYTEXT to text affinity.
     */
    private static final String DICTIONARY_TABLE_CREATE =
            "CREATE TABLE " + DICTIONARY_TABLE_NAME + " (" +
                    BBBNotificationDataKeys.ID_KEY + " INT, " +
                BBBNotificationDataKeys.STRING_ID_KEY + " TEXT, " +
                    BBBNotificationDataKeys.TITLE_KEY + " TEXT, " +
                    BBBNotificationDataKeys.MESSAGE_KEY + " TEXT, " +
                    BBBNotificationDataKeys.TICKER_KEY + " TEXT, " +
                    BBBNotificationDataKeys.COLOR_KEY + " INT, " +
                    BBBNotificationDataKeys.SOUND_KEY + " TINYINT(1), " +
                    BBBNotificationDataKeys.VIBRATE_KEY + " TINYINT(1), " +
                    BBBNotificationDataKeys.LIGHTS_KEY + " TINYINT(1), " +
                    BBBNotificationDataKeys.l_ICON_KEY + " TEXT, " +
                    BBBNotificationDataKeys.S_ICON_KEY + " TEXT, " +
                    BBBNotificationDataKeys.BUNDLE_KEY + " TINYTEXT, " +
                    BBBNotificationDataKeys.TIME_KEY + " BIGINT);";

    /**
     * The database file is created or opened on the first getWritableDatabase or
     * getReadableDatabase call, not here.
     */
    BBBNotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DICTIONARY_TABLE_CREATE);
    }

    public void RecordScheduledNotification(int id, String stringId, long time, String title, String message, String ticker, boolean sound, boolean vibrate, boolean lights, String largeIcon, String smallIcon, int color, String bundleId)
    {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // A duplicate id is silently ignored even if its time or text differ: recording id 7 for
        // time T1 and then again for T2 leaves the T1 row.
        if(rowWithIdExists(db, id)) {
            return;
        }

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Column names come from BBBNotificationDataKeys, the same names RescheduleNotifications
        // uses to read these values back.
        values.put(BBBNotificationDataKeys.ID_KEY, id);
        values.put(BBBNotificationDataKeys.STRING_ID_KEY, stringId);
        values.put(BBBNotificationDataKeys.TITLE_KEY, title);
        values.put(BBBNotificationDataKeys.MESSAGE_KEY, message);
        values.put(BBBNotificationDataKeys.TICKER_KEY, ticker);
        values.put(BBBNotificationDataKeys.COLOR_KEY, color);
        values.put(BBBNotificationDataKeys.SOUND_KEY, sound? 1 : 0);
        values.put(BBBNotificationDataKeys.VIBRATE_KEY, vibrate? 1 : 0);
        values.put(BBBNotificationDataKeys.LIGHTS_KEY, lights? 1 : 0);
        values.put(BBBNotificationDataKeys.l_ICON_KEY, largeIcon);
        values.put(BBBNotificationDataKeys.S_ICON_KEY, smallIcon);
        values.put(BBBNotificationDataKeys.BUNDLE_KEY, bundleId);
        values.put(BBBNotificationDataKeys.TIME_KEY, time);

        // Insert the new row
        db.insert(DICTIONARY_TABLE_NAME, null, values);
    }

    public int RemoveNotification(int id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns the number of rows deleted, 0 when no row has this id.
        return db.delete(DICTIONARY_TABLE_NAME, BBBNotificationDataKeys.ID_KEY + "=" + Integer.toString(id), null);
    }

    public void RescheduleNotifications(Context c)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        // No WHERE clause and no sort order, so every row, expired or not, is read in unspecified
        // order.
        Cursor cursor = db.query(
                DICTIONARY_TABLE_NAME,   // The table to query
                null,             // The array of columns to return (pass null to get all)
                null,              // The WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        while(cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.ID_KEY));
            String stringId = cursor.getString(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.STRING_ID_KEY));
            String ticker = cursor.getString(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.TICKER_KEY));
            String title = cursor.getString(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.TITLE_KEY));
            String message = cursor.getString(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.MESSAGE_KEY));
            int color = cursor.getInt(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.COLOR_KEY));
            // Only a stored 1 reads as true, matching the 1 or 0 written by
            // RecordScheduledNotification.
            boolean sound = (cursor.getInt(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.SOUND_KEY)) == 1);
            boolean vibrate = (cursor.getInt(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.VIBRATE_KEY)) == 1);
            boolean lights = (cursor.getInt(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.LIGHTS_KEY)) == 1);
            String largeIcon = cursor.getString(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.l_ICON_KEY));
            String smallIcon = cursor.getString(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.S_ICON_KEY));
            String bundleId = cursor.getString(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.BUNDLE_KEY));
            // Epoch milliseconds, as CleanOutOldNotifications compares it with
            // System.currentTimeMillis.
            long time = cursor.getLong(cursor.getColumnIndexOrThrow(BBBNotificationDataKeys.TIME_KEY));

            // Each row goes to the scheduler with the caller's context, in the same argument order
            // used to record it.
            BBBNotifications.scheduleLocalNotification(id, stringId, time, title, message, ticker, sound, vibrate, lights, largeIcon, smallIcon, color, bundleId, c);
        }

        cursor.close();
    }

    public void CleanOutOldNotifications()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // The comparison is strict: with the current time at 1000, a row at 999 is deleted and a
        // row at 1000 stays.
        db.delete(DICTIONARY_TABLE_NAME, BBBNotificationDataKeys.TIME_KEY + "<" + System.currentTimeMillis(), null);
    }

    boolean rowWithIdExists(SQLiteDatabase db, int id)
    {
        boolean rowExists = false;

        String projection[] = {BBBNotificationDataKeys.ID_KEY};
        // A distinct query on the id column only; any matching row makes the result true.
        Cursor cursor = db.query(true,
                DICTIONARY_TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                BBBNotificationDataKeys.ID_KEY + "=" + Integer.toString(id),              // The WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null,               // The sort order
                null,
                null);

        if(cursor.getCount() > 0)
            rowExists = true;

        cursor.close();
        return rowExists;
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
