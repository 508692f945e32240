/*
 * Runs EventRepository's storage operations against a real SQLite database built by EventDbHelper
 * under Robolectric, with null for the network side. The helper, store and repository come from
 * field initialisers, so each test builds new ones, and the tests expect row ids to start at 1.
 * rows() reads a table back as "_id|event|attempt" strings in id order. insert() adds a row with
 * attempt 2 straight through the store, bypassing the repository. The tests cover backups,
 * deletion by id, clearing, error handling that wipes both tables, and upgrade.
 */
package com.supersonic.wisdom.library.data.repository;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.supersonic.wisdom.library.data.framework.local.LocalDataSource;
import com.supersonic.wisdom.library.data.framework.local.storage.api.EventDbHelper;
import com.supersonic.wisdom.library.data.framework.local.storage.core.SqliteEventStore;
import com.supersonic.wisdom.library.data.repository.datasource.StorageSource;
import com.supersonic.wisdom.library.domain.events.Event;
import com.supersonic.wisdom.library.domain.events.EventRecord;
import com.supersonic.wisdom.library.domain.mapper.JsonMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventRepositoryStorageTest {

    /**
     * Expected stored JSON for each event; unlike the body in the send test, it has no attempt
     * key.
     */
    private static final String LEVEL_START = "{\"name\":\"level_start\",\"parameters\":{\"level\":3}}";
    private static final String PURCHASE = "{\"name\":\"purchase\",\"parameters\":{\"item\":\"sword\"}}";

    private final EventDbHelper helper = new EventDbHelper(RuntimeEnvironment.getApplication());
    private final SqliteEventStore store = new SqliteEventStore(helper);
    private final EventRepository repository =
            new EventRepository(null, new StorageSource(new LocalDataSource(store, new JsonMapper())));

    private static Event levelStart() {
        return new Event("level_start", Map.of("level", 3));
    }

    private static Event purchase() {
        return new Event("purchase", Map.of("item", "sword"));
    }

    /** Each row as "_id|event|attempt", in _id order. */
    private List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        // The table name is joined into the SQL text, so only the fixed table names used here are
        // passed in.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT _id, event, attempt FROM " + table + " ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getLong(0) + "|" + cursor.getString(1) + "|" + cursor.getInt(2));
            }
        }
        return rows;
    }

    private long insert(String table, String event) {
        ContentValues values = new ContentValues();
        values.put("event", event);
        // Attempt 2 sets these rows apart from repository backups, which store attempt 1.
        values.put("attempt", 2);
        return store.insertRow(table, values);
    }

    @Test
    public void backupEventsStoresEachEventWithAttemptOne() {
        // Both records carry attempt 3 and id 0, yet the assertions below expect attempt 1 and
        // fresh ids 1 and 2, so backup ignores the record's own id and attempt.
        long count = repository.backupEvents(Arrays.asList(new EventRecord(0, levelStart(), 3), new EventRecord(0, purchase(), 3)));

        // The count is the number of rows written, here 2.
        assertEquals(2, count);
        assertEquals(Arrays.asList("1|" + LEVEL_START + "|1", "2|" + PURCHASE + "|1"), rows("backup_wisdom_events"));
    }

    @Test
    public void backupEventsReturnsZeroWhenTheCommitFails() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Each backup insert breaks a deferred foreign key, so the commit itself fails.
        db.execSQL("CREATE TABLE parent (_id INTEGER PRIMARY KEY)");
        // Deferred means the missing parent is only checked at commit, after every insert has
        // already succeeded.
        db.execSQL("CREATE TABLE child (parent_id INTEGER REFERENCES parent (_id) DEFERRABLE INITIALLY DEFERRED)");
        db.execSQL("CREATE TRIGGER orphan AFTER INSERT ON backup_wisdom_events BEGIN INSERT INTO child VALUES (1); END");
        // Foreign keys are off by default in SQLite, so without this the orphan child row would be
        // accepted.
        db.setForeignKeyConstraintsEnabled(true);

        // The failed commit rolls back the whole batch: the result is 0 rather than the number of
        // inserts that ran, and no rows remain.
        assertEquals(0, repository.backupEvents(Arrays.asList(new EventRecord(0, levelStart(), 1))));
        assertEquals(0, rows("backup_wisdom_events").size());
    }

    @Test
    public void backupEventReturnsTheNewRowId() {
        repository.backupEvent(purchase());
        // The second backup gets id 2, and get(1) below is that second row.
        long id = repository.backupEvent(levelStart());

        assertEquals(2, id);
        assertEquals(id + "|" + LEVEL_START + "|1", rows("backup_wisdom_events").get(1));
    }

    @Test
    public void removeFromTmpDeletesOnlyTheNamedRows() {
        long first = insert("tmp_wisdom_events", "a");
        long second = insert("tmp_wisdom_events", "b");
        long third = insert("tmp_wisdom_events", "c");

        // The records carry only ids with null events, which is enough because removal binds each
        // record's id as a parameter; rows 1 and 3 go and the count is 2.
        int removed = repository.removeFromTmp(Arrays.asList(new EventRecord(first, null, 2), new EventRecord(third, null, 2)));

        assertEquals(2, removed);
        // Only the middle row is left, still with the attempt 2 that insert() wrote.
        assertEquals(Arrays.asList(second + "|b|2"), rows("tmp_wisdom_events"));
    }

    @Test
    public void clearBackupEventsEmptiesTheTable() {
        repository.backupEvent(levelStart());
        repository.backupEvent(purchase());

        // Clearing returns the number of rows deleted, here 2.
        assertEquals(2, repository.clearBackupEvents());
        assertEquals(0, rows("backup_wisdom_events").size());
    }

    @Test
    public void onlyFullOrCorruptDatabaseErrorsWipeTheTables() {
        insert("backup_wisdom_events", "a");
        insert("tmp_wisdom_events", "b");
        SQLiteDatabase db = helper.getWritableDatabase();

        // A plain SQLException leaves both tables as they were.
        helper.handleError(db, new SQLException("constraint"));
        assertEquals(1, rows("backup_wisdom_events").size());
        assertEquals(1, rows("tmp_wisdom_events").size());

        // A full-database error empties both tables.
        helper.handleError(db, new SQLiteFullException());
        assertEquals(0, rows("backup_wisdom_events").size());
        assertEquals(0, rows("tmp_wisdom_events").size());
    }

    @Test
    public void upgradeRecreatesEmptyTablesAndInsertIntoMissingTableFails() {
        insert("backup_wisdom_events", "a");
        insert("tmp_wisdom_events", "b");

        // Upgrading from version 1 to 2 drops the old rows and leaves both tables present but
        // empty.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertEquals(0, rows("backup_wisdom_events").size());
        assertEquals(0, rows("tmp_wisdom_events").size());

        // Inserting into a table that does not exist returns -1 instead of throwing.
        assertEquals(-1, insert("missing_table", "c"));
    }
}
