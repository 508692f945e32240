/*
 * Moves events between local SQLite storage and a remote endpoint. sendEvents turns a batch into
 * JSON and POSTs it, returning the HTTP status or a negative failure code. backupEvents and
 * backupEvent write events into the backup table, and clearBackupEvents and removeFromTmp delete
 * stored rows. Storage methods lock the local data source first and then, directly or through the
 * store's own methods, the event store, in that order.
 */
package com.supersonic.wisdom.library.data.repository;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.supersonic.wisdom.library.data.framework.local.LocalDataSource;
import com.supersonic.wisdom.library.data.framework.local.storage.core.SqliteEventStore;
import com.supersonic.wisdom.library.data.framework.network.core.HttpClient;
import com.supersonic.wisdom.library.data.framework.remote.RemoteApi;
import com.supersonic.wisdom.library.domain.events.Event;
import com.supersonic.wisdom.library.domain.events.EventRecord;
import com.supersonic.wisdom.library.domain.mapper.EventMapper;
import com.supersonic.wisdom.library.data.repository.datasource.DataSources;
import com.supersonic.wisdom.library.data.repository.datasource.StorageSource;
import com.supersonic.wisdom.library.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRepository {

    public DataSources dataSource;
    public StorageSource localSource;

    public EventRepository(DataSources dataSource, StorageSource localSource) {
        this.dataSource = dataSource;
        this.localSource = localSource;
    }

    /**
     * No where clause is passed, so every backup row is deleted; returns the count removed, or 0
     * on error.
     */
    public int clearBackupEvents() {
        synchronized (localSource.localDataSource) {
            return localSource.localDataSource.eventStorage.deleteRows("backup_wisdom_events", null, null);
        }
    }

    /**
     * The repository stays locked for the whole request, timeouts included, so concurrent sends
     * and backups wait.
     */
    public synchronized int sendEvents(List<EventRecord> eventRecords) {
        RemoteApi remoteApi = dataSource.remoteApi;
        EventMapper eventMapper = remoteApi.eventMapper;
        JSONObject body = new JSONObject();
        // An empty list leaves the body as {}, whose length is 0, so nothing is written below but
        // the POST is still made.
        if (!eventRecords.isEmpty()) {
            JSONArray events = new JSONArray();
            for (EventRecord eventRecord : eventRecords) {
                JSONObject json = eventMapper.jsonMapper.toJson(eventRecord.event);
                try {
                    // Each event's JSON carries its retry count under attempt alongside the mapped
                    // fields.
                    json.putOpt("attempt", eventRecord.attempt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                events.put(json);
            }
            try {
                body.putOpt("events", events);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HttpClient httpClient = remoteApi.httpClient;
        String url = remoteApi.url;
        int connectTimeout = httpClient.connectTimeout;
        int readTimeout = httpClient.readTimeout;
        Map<String, String> headers = new HashMap<>();
        String method = "POST";
        headers.put("Content-Type", "application/json");

        int result;
        // Result codes: -6 no usable network, -2 malformed URL, -3 unsupported encoding, -4
        // protocol error, -5 other I/O failure, otherwise the HTTP status.
        if (!httpClient.networkChecker.isNetworkAvailable()) {
            // no usable network
            result = -6;
        } else {
            // Starts at -5 so that a failed status read with no earlier error still reports an I/O
            // failure.
            result = -5;
            HttpURLConnection connection = null;
            BufferedOutputStream outputStream = null;
            BufferedWriter writer = null;
            InputStream inputStream = null;
            InputStreamReader reader = null;
            // negative code describing a failure while talking to the server, 0 if none
            int errorCode = 0;
            try {
                URL requestUrl = new URL(url);
                connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(connectTimeout);
                connection.setReadTimeout(readTimeout);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Host", requestUrl.getHost());
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
                // A chunk length of 0 selects the default chunk size, so the body length need not
                // be known in advance.
                connection.setChunkedStreamingMode(0);
                connection.setUseCaches(false);
                if (method.equalsIgnoreCase("GET")) {
                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                } else if (method.equalsIgnoreCase("POST")) {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                }
                if (connection.getDoOutput() && body.length() > 0) {
                    outputStream = new BufferedOutputStream(connection.getOutputStream());
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(body.toString());
                    writer.flush();
                }
                if (connection.getDoInput()) {
                    // An error status makes getInputStream throw, which sets errorCode to -5,
                    // while getResponseCode below still reads the real status.
                    inputStream = connection.getInputStream();
                    reader = new InputStreamReader(inputStream);
                    char[] buffer = new char[1024];
                    StringBuilder response = new StringBuilder();
                    while (reader.read(buffer) > -1) {
                        response.append(buffer);
                    }
                }
            } catch (MalformedURLException e) {
                errorCode = -2;
            } catch (UnsupportedEncodingException e) {
                errorCode = -3;
            } catch (ProtocolException e) {
                errorCode = -4;
            } catch (IOException e) {
                errorCode = -5;
            }

            try {
                // Example: a malformed URL leaves connection null, so this throws
                // NullPointerException, the Throwable branch runs and result becomes -2; a server
                // answering 500 yields 500 even though reading its body failed.
                result = connection.getResponseCode();
            } catch (IOException e) {
                // With no earlier error, result keeps its initial -5.
                if (errorCode != 0) {
                    result = errorCode;
                }
            } catch (Throwable e) {
                result = errorCode;
            }

            // closing stops at the first failure
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (writer != null) {
                    writer.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // ignored
            }

            // Disconnect still runs when closing a stream failed above.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Every row is stored with attempt 1, whatever the record's own count, and eventStorage must
     * be a SqliteEventStore or the cast below throws.
     */
    public synchronized long backupEvents(List<EventRecord> eventRecords) {
        LocalDataSource localDataSource = localSource.localDataSource;
        long insertedCount;
        synchronized (localDataSource) {
            List<ContentValues> rows = new ArrayList<>(eventRecords.size());
            for (EventRecord eventRecord : eventRecords) {
                ContentValues values = new ContentValues();
                values.put("attempt", 1);
                values.put("event", localDataSource.jsonMapper.toJson(eventRecord.event).toString());
                rows.add(values);
            }
            SqliteEventStore sqliteEventStore = (SqliteEventStore) localDataSource.eventStorage;
            synchronized (sqliteEventStore) {
                insertedCount = 0L;
                // An empty list returns 0 without opening the database.
                if (rows.size() != 0) {
                    SQLiteDatabase db = sqliteEventStore.helper.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        for (ContentValues values : rows) {
                            // insert returns -1 instead of throwing for a failed row, so only rows
                            // that went in are counted and the rest still commit.
                            if (db.insert("backup_wisdom_events", null, values) > -1L) {
                                insertedCount += 1L;
                            }
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    } catch (SQLException e) {
                        Logger.logError(SqliteEventStore.TAG, e);
                        // A failed commit has already ended the transaction.
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }
                        // Nothing was committed, so none of the rows went in.
                        insertedCount = 0L;
                        // A full or corrupt database is wiped and recreated here, losing every
                        // stored event.
                        sqliteEventStore.helper.handleError(db, e);
                    } finally {
                        db.close();
                    }
                }
            }
        }
        return insertedCount;
    }

    public synchronized int removeFromTmp(List<EventRecord> eventRecords) {
        synchronized (localSource.localDataSource) {
            // Tmp rows are matched on _id against the records; the returned count comes from the
            // data source.
            return localSource.localDataSource.removeRows("tmp_wisdom_events", "_id", eventRecords);
        }
    }

    /**
     * Single-event form of backupEvents; returns the new row id, or -1 when the insert fails, not
     * a count.
     */
    public synchronized long backupEvent(Event event) {
        LocalDataSource localDataSource = localSource.localDataSource;
        synchronized (localDataSource) {
            ContentValues values = new ContentValues();
            values.put("attempt", 1);
            values.put("event", localDataSource.jsonMapper.toJson(event).toString());
            return localDataSource.eventStorage.insertRow("backup_wisdom_events", values);
        }
    }
}
