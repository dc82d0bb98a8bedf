/*
 * Keeps one SQLite table of stored push messages. Subclasses add rows using the protected table
 * and column names. A reader calls selectAll and then passes the row ids it handled to delete, so
 * rows that arrive in between stay stored. SQLiteOpenHelper runs onCreate or onUpgrade on the
 * first getReadableDatabase or getWritableDatabase, not in the constructor.
 */
package com.sydelix.lcm.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydelix.lcm.sdk.push.NotificationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's database: the push messages that arrived while the app was in the background, kept
 * until the app delivers them.
 */
public class LCMDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "lcm.db";
    /**
     * Raising this makes onUpgrade run on the next open, which drops every stored message.
     */
    private static final int DB_VERSION = 1;

    /**
     * These are protected so that GCMDBHelper builds its insert values with the same names this
     * class creates and reads.
     */
    protected static final String TABLE_NOTIFICATION = "notification";
    protected static final String COL_ID = "_id";
    protected static final String COL_NOTIFICATION_ID = "notification_id";
    protected static final String COL_MESSAGE = "message";
    protected static final String COL_EXTRAS = "extras";

    public LCMDBHelper(Context context) {
        // The application context keeps the helper from holding on to an activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id rising without reuse, so ordering by it gives insertion order.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NOTIFICATION_ID + " INTEGER, " + COL_MESSAGE + " TEXT, " + COL_EXTRAS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        onCreate(db);
    }

    /** Every stored message, oldest first. */
    public List<NotificationBean> selectAll() {
        List<NotificationBean> list = new ArrayList<NotificationBean>();
        // The column order here fixes the indices 0 to 3 read below.
        Cursor cursor = getReadableDatabase().query(TABLE_NOTIFICATION,
                new String[]{COL_ID, COL_NOTIFICATION_ID, COL_MESSAGE, COL_EXTRAS}, null, null, null, null, COL_ID);
        try {
            while (cursor.moveToNext()) {
                // The row id goes first, so a caller can hand it back to delete().
                list.add(new NotificationBean(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return list;
    }

    /** Deletes the rows with these row ids. */
    public void delete(int[] rowIds) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the deletes all or none. If a delete throws,
        // setTransactionSuccessful is skipped and endTransaction rolls everything back.
        db.beginTransaction();
        try {
            for (int rowId : rowIds) {
                // An id with no matching row deletes nothing and raises no error. An empty array
                // commits an empty transaction.
                db.delete(TABLE_NOTIFICATION, COL_ID + " = ?", new String[]{String.valueOf(rowId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
