package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.text.TextUtils;

import com.ralnevel.android.storage.DatabaseUtil;

/**
 * Typed reader of the event's settings (event_settings, filled by the query-log sync).
 * A missing or empty value gives the default; booleans are "1" for true.
 */
public class EventSettings {

    private static final String GET_SETTING = "SELECT setting_value FROM event_settings WHERE fk_event_id = ? AND setting_name = ?";

    public static String getString(String name, String eventId, String defaultValue) {
        String value = read(GET_SETTING, name, eventId);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /** Null when the setting is missing. */
    public static String getString(String name, String eventId) {
        return getString(name, eventId, null);
    }

    public static int getInt(String name, String eventId, int defaultValue) {
        String value = getString(name, eventId);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static int getInt(String name, String eventId) {
        return getInt(name, eventId, 0);
    }

    public static boolean getBoolean(String name, String eventId) {
        return "1".equals(getString(name, eventId));
    }

    /** The value of the setting, or null when absent or unreadable. */
    static String read(String query, String name, String eventId) {
        if (name == null || eventId == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(query, new String[]{eventId, name});
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }
}
