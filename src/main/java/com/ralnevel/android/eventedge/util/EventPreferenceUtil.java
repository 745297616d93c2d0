/*
 * Stores and reads per-event named preferences as text rows in the event_preferences table, keyed
 * by event id and preference name. Every write goes through the String savePreference, and every
 * read goes through getPreference. The typed overloads convert values to and from text, and the
 * getters fall back to a caller's default when the stored value is missing, empty or unparsable.
 * Failures are printed and swallowed, so callers get null or the default rather than an exception.
 * clear deletes an event's rows, and for most login types it keeps three device and log entries.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralnevel.android.storage.DatabaseUtil;

public class EventPreferenceUtil {
    private static final  String GET_PREFERENCES = "SELECT pref_value FROM event_preferences WHERE fk_event_id = ? AND pref_name = ?";
    /**
     * INSERT OR REPLACE turns a repeat save into an overwrite when the new row conflicts with an
     * existing one on the table's unique key.
     */
    private static final  String INSERT_PREFERENCES = "INSERT OR REPLACE INTO event_preferences (pref_name, pref_value, fk_event_id) VALUES (?,?,?)";

    public static void savePreference(String prefName, String prefVal, String eventId) {
		SQLiteStatement statement =null;
        try {
			statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_PREFERENCES);
	        statement.bindString(1, prefName);
	        statement.bindString(2, prefVal);
	        statement.bindString(3, eventId);
	        statement.execute();
        } catch (Exception e) {
        	e.printStackTrace();
        }
		finally
		{
			// Runs on both success and failure, so the compiled statement is handed back whether
			// or not execute threw; no cursor is involved here.
			DatabaseUtil.closeResource(statement, null);
		}
    }

    public static void savePreference(String prefName, boolean prefVal, String eventId) {
        // Booleans are stored in whatever text form CommonUtil.toString gives, and getBoolean
        // treats only "1" as true, so the two must agree.
        savePreference(prefName, CommonUtil.toString(prefVal), eventId);
    }

    public static void savePreference(String prefName, int prefVal, String eventId) {
        savePreference(prefName, String.valueOf(prefVal), eventId);
    }

    public static String getPreference(String prefName, String eventId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Arguments bind in query order: the event id first, then the preference name.
            cursor = db.rawQuery(GET_PREFERENCES, new String[]{eventId, prefName});
            // When no row matches, the result is null; when several match, only the first is read.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
		finally
		{
			DatabaseUtil.closeResource(null, cursor);
		}
        return null;
    }

    public static String getString(String name, String eventId, String defaultValue) {
        String val = getPreference(name, eventId);
        // An empty stored string counts the same as a missing one, so a saved "" makes the getters
        // return their default.
        if (TextUtils.isEmpty(val)) {
            val = defaultValue;
        }
        return val;
    }

    public static String getString(String name, String eventId) {
        return getString(name, eventId, null);
    }

    public static boolean getBoolean(String name, String eventId) {
        return getBoolean(name, eventId, false);
    }

    public static boolean getBoolean(String name, String eventId, boolean defaultValue) {
        String val = getString(name, eventId);
        // A non-empty value other than "1", such as "true" or "0", reads as false rather than as
        // the default.
        return !TextUtils.isEmpty(val) ? val.equals("1") : defaultValue;
    }

    public static int getInt(String name, String eventId) {
        return getInt(name, eventId, 0);
    }

    public static int getInt(String name, String eventId, int defaultValue) {
        String val = getString(name, eventId);
        if (!TextUtils.isEmpty(val)) {
            try {
                // A non-numeric value such as "abc" makes parseInt throw; the exception is printed
                // and the passed default is returned unchanged.
                defaultValue = Integer.parseInt(val);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static void clear(String eventId, Constants.EventLoginType eventLoginType) {
        try {
        	SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        	StringBuffer query = new StringBuffer();
        	query.append("DELETE FROM event_preferences WHERE fk_event_id=?");
        	// For every login type except LoginRequired, the device_key, app_device_id and log_id
        	// rows survive the delete; with LoginRequired, all of the event's preferences are
        	// removed.
        	if(eventLoginType != Constants.EventLoginType.LoginRequired){
				query.append(" AND  pref_name != '").append("device_key").append("'")
				.append(" AND  pref_name != '").append("app_device_id").append("'")
				.append(" AND pref_name != '").append("log_id").append("'");
        	}
        	db.execSQL(query.toString(), new Object[]{eventId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
