/*
 * Storage contract for the event tables: insert one row into a named table, or delete the rows
 * that match a where clause with bound arguments.
 */
package com.supersonic.wisdom.library.data.framework.local.storage.api;

import android.content.ContentValues;

public interface EventStorage {
    long insertRow(String table, ContentValues contentValues);

    int deleteRows(String table, String whereClause, String[] whereArgs);
}
