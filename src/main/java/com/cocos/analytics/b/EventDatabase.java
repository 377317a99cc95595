/*
 * Keeps analytics records in a private SQLite table with an auto-increment id, a tag and a data
 * blob, so ascending id is insertion order. open() needs the agent's context; until it succeeds,
 * isOpen() is false, recordCount() reports 0 and oldestRecords() returns an empty map. Every
 * method synchronizes on the class, so calls from different threads share one handle and never
 * interleave. LogUploadTask reads a batch with oldestRecords and then removes it with deleteUpTo.
 */
package com.cocos.analytics.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cocos.analytics.CAAgent;

import java.util.LinkedHashMap;

/**
 * The event database: stored records, each a tag and its bytes, oldest first.
 */
final class EventDatabase {
    private static final String TABLE = "records";
    private static SQLiteDatabase db;

    /** Opens the database through the agent's context. */
    static synchronized void open() {
        Context context = CAAgent.getContext();
        // Returns at once while the agent has no context or when a handle is already open, so a
        // second call keeps the existing handle.
        if (context == null || isOpen()) {
            return;
        }
        try {
            db = context.openOrCreateDatabase("cocos_analytics.db", Context.MODE_PRIVATE, null);
            // IF NOT EXISTS lets a later start reuse the table and the rows stored by earlier
            // runs.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, data BLOB)");
        } catch (SQLiteException e) {
            com.cocos.analytics.c.CALog.error(e);
            // Clearing the handle on failure keeps isOpen() false, so counts read as 0 and reads
            // come back empty.
            db = null;
        }
    }

    static synchronized boolean isOpen() {
        return db != null && db.isOpen();
    }

    /** The number of stored records. */
    static synchronized long recordCount() {
        return isOpen() ? DatabaseUtils.queryNumEntries(db, TABLE) : 0;
    }

    static synchronized void insert(String tag, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("data", data);
        db.insert(TABLE, null, values);
    }

    /** Up to limit stored records, oldest first, by id. */
    static synchronized LinkedHashMap<Long, byte[]> oldestRecords(int limit) {
        LinkedHashMap<Long, byte[]> records = new LinkedHashMap<Long, byte[]>();
        if (!isOpen()) {
            return records;
        }
        // Ordered by id ascending and capped at limit rows; with stored ids 5 to 300 and limit 100
        // the cursor yields ids 5 to 104.
        Cursor cursor = db.query(TABLE, new String[] {"id", "data"}, null, null, null, null, "id",
                String.valueOf(limit));
        try {
            while (cursor.moveToNext()) {
                // LinkedHashMap keeps cursor order, so the last key iterated is the highest id in
                // the batch.
                records.put(cursor.getLong(0), cursor.getBlob(1));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /** Deletes the records up to and including lastId. */
    static synchronized void deleteUpTo(long lastId) {
        // Deletes by an id bound rather than by a key list, so one statement removes the whole
        // batch, and rows inserted after the read have higher ids and stay.
        db.delete(TABLE, "id <= ?", new String[] {String.valueOf(lastId)});
    }
}
