/*
 * Manages the SQLite database that buffers events in two tables of identical shape, a backup table
 * and a tmp table. A schema version change in either direction drops both tables and recreates
 * them empty, so stored events do not survive it. A one-permit semaphore serializes creating and
 * dropping, and handleError reuses the same drop-then-recreate path to wipe the store after a
 * full-disk or corruption error.
 */
package com.supersonic.wisdom.library.data.framework.local.storage.api;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.supersonic.wisdom.library.util.Logger;

import java.util.concurrent.Semaphore;

public class EventDbHelper extends SQLiteOpenHelper {
    public static final String backupTableSql = createTableSql("backup_wisdom_events");
    public static final String tmpTableSql = createTableSql("tmp_wisdom_events");

    /**
     * recreateTable and dropTables each hold the single permit only for their own statements, so
     * handleError takes it twice in turn, never nested.
     */
    public final Semaphore lock = new Semaphore(1);

    public EventDbHelper(Context context) {
        super(context, "wisdom_db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        recreateTable(db, null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        recreateTable(db, null);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        recreateTable(db, null);
    }

    public void recreateTable(SQLiteDatabase db, String tableName) {
        try {
            lock.acquire();
            // Null creates both tables; any other name creates only that table. The statement has
            // no IF NOT EXISTS, so an existing table makes execSQL throw, which is logged and
            // swallowed.
            if (tableName == null) {
                // create backup table
                db.execSQL(backupTableSql);
                // create tmp table
                db.execSQL(tmpTableSql);
            } else {
                // need to create a table
                db.execSQL(createTableSql(tableName));
            }
        } catch (Exception e) {
            Logger.logError("b", e);
        } finally {
            lock.release();
        }
    }

    public void dropTables(SQLiteDatabase db) {
        try {
            lock.acquire();
            db.execSQL("DROP TABLE IF EXISTS backup_wisdom_events");
            db.execSQL("DROP TABLE IF EXISTS tmp_wisdom_events");
        } catch (Exception e) {
            Logger.logError("b", e);
        } finally {
            lock.release();
        }
    }

    public void handleError(SQLiteDatabase db, SQLException e) {
        // Any other SQL error leaves the tables as they are.
        if (e instanceof SQLiteFullException || e instanceof SQLiteDatabaseCorruptException) {
            dropTables(db);
            recreateTable(db, null);
        }
    }

    /**
     * The name is concatenated as given; _id autoincrements, event holds JSON text and attempt
     * holds a count set by callers.
     */
    public static String createTableSql(String tableName) {
        return "CREATE TABLE " + tableName + " (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "event TEXT," + "attempt INTEGER" + ")";
    }
}
