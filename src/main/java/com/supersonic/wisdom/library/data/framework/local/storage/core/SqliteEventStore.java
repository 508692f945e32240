/*
 * Wraps single-row inserts and multi-row deletes on the event database, opening a writable handle
 * for each call and closing it afterwards. Each method locks the store instance, the same monitor
 * EventRepository.backupEvents holds around its batch transaction, and hands SQL errors to the
 * helper, which may wipe the tables.
 */
package com.supersonic.wisdom.library.data.framework.local.storage.core;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.supersonic.wisdom.library.data.framework.local.storage.api.EventDbHelper;
import com.supersonic.wisdom.library.data.framework.local.storage.api.EventStorage;
import com.supersonic.wisdom.library.util.Logger;

public class SqliteEventStore implements EventStorage {

    public static final String TAG = "a";

    public EventDbHelper helper;

    public SqliteEventStore(EventDbHelper helper) {
        this.helper = helper;
    }

    /**
     * Returns the new row id, or -1 when insertOrThrow fails; the database is closed in either
     * case.
     */
    public long insertRow(String table, ContentValues contentValues) {
        synchronized (this) {
            long result = -1;
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                result = db.insertOrThrow(table, null, contentValues);
            } catch (SQLException e) {
                Logger.logError(TAG, e);
                helper.handleError(db, e);
            } finally {
                db.close();
            }
            return result;
        }
    }

    /**
     * Returns the number of deleted rows, or 0 on error; a null whereClause deletes every row in
     * the table.
     */
    public int deleteRows(String table, String whereClause, String[] whereArgs) {
        synchronized (this) {
            int result = 0;
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                result = db.delete(table, whereClause, whereArgs);
            } catch (SQLException e) {
                Logger.logError(TAG, e);
                helper.handleError(db, e);
            } finally {
                db.close();
            }
            return result;
        }
    }
}
