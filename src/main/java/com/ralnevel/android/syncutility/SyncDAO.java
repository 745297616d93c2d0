package com.ralnevel.android.syncutility;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies the query logs of webservices/sync/ to the database. Each entry is
 * {"log_id": n, "query": "one SQL statement", "args": [bind values, optional]}; the entries of
 * one reply are applied together or not at all.
 */
public class SyncDAO {

    private static final String TAG = SyncDAO.class.getSimpleName();

    /** Marks the start of an install (logged in debug builds); saveData does the work. */
    static void initSync() {
        if (EventEdgeApplication.isInDebug) {
            Log.d(TAG, "Sync install started");
        }
    }

    /**
     * Executes every entry in order in one transaction and returns the greatest log id. Throws,
     * with nothing applied, when an entry lacks its query or a statement fails.
     */
    static String saveData(JSONArray querylogs) throws Exception {
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        long latest = -1;
        db.beginTransaction();
        try {
            for (int i = 0; i < querylogs.length(); i++) {
                JSONObject entry = querylogs.getJSONObject(i);
                String query = entry.getString("query");
                SQLiteStatement statement = db.compileStatement(query);
                try {
                    JSONArray args = entry.optJSONArray("args");
                    if (args != null) {
                        for (int j = 0; j < args.length(); j++) {
                            bind(statement, j + 1, args.get(j));
                        }
                    }
                    statement.execute();
                } finally {
                    DatabaseUtil.closeResource(statement, null);
                }
                latest = Math.max(latest, entry.getLong("log_id"));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return latest < 0 ? null : String.valueOf(latest);
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null || value == JSONObject.NULL) {
            statement.bindNull(index);
        } else if (value instanceof Boolean) {
            statement.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long) {
            statement.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Number) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else {
            statement.bindString(index, value.toString());
        }
    }

    /** Stores the newest applied log id as the event's "log_id"; null (nothing applied) keeps the old one. */
    static void finishInstall(String latestLogId, String eventId) {
        if (latestLogId != null && eventId != null) {
            EventPreferenceUtil.savePreference("log_id", latestLogId, eventId);
        }
        if (EventEdgeApplication.isInDebug) {
            Log.d(TAG, "Sync install finished: " + latestLogId);
        }
    }
}
