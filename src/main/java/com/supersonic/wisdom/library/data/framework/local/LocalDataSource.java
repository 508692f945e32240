package com.supersonic.wisdom.library.data.framework.local;

import com.supersonic.wisdom.library.data.framework.local.storage.api.EventStorage;
import com.supersonic.wisdom.library.domain.events.EventRecord;
import com.supersonic.wisdom.library.domain.mapper.JsonMapper;

import java.util.List;

/**
 * Holds the event store and JSON mapper; removeRows below reads only each record's id.
 */
public class LocalDataSource {
    public EventStorage eventStorage;
    public JsonMapper jsonMapper;

    public LocalDataSource(EventStorage eventStorage, JsonMapper jsonMapper) {
        this.eventStorage = eventStorage;
        this.jsonMapper = jsonMapper;
    }

    /**
     * Deletes the rows of the table whose column holds one of the records' row ids, and returns how
     * many went. The column must be a fixed name; the ids go in as parameters.
     */
    public int removeRows(String table, String column, List<EventRecord> records) {
        String[] ids = new String[records.size()];
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(records.get(i).id);
            // "?" first and ",?" after it, so there is no trailing comma: three records give "IN
            // (?,?,?)".
            placeholders.append(i == 0 ? "?" : ",?");
        }
        return eventStorage.deleteRows(table, column + " IN (" + placeholders + ")", ids);
    }
}
