/*
 * Static helpers read and write the SQLite tables event_master and event_preferences, opening the
 * database through DatabaseUtil on each call. Server JSON is upserted row by row into
 * event_master, and then the has_access flag is either cleared and set again for a list of ids or
 * set for all rows. The list loader shows active events that are public or accessible, split by
 * end date against a current time. Lookups by event id return null or false when no row matches or
 * the query throws, and each closes its cursor in finally.
 */
package com.ralnevel.android.eventedge.events;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so callers use it through the class name
 * rather than through instances.
 */
public abstract class EventDAO {


    /**
     * extras must be non-null and carry the EventTime under ARG_EVENT_TIME; the loader runs the
     * built query on the shared open helper.
     */
    public static SQLiteCursorLoader getEvents(Context context, Bundle extras) {

        EventListFragment.EventTime time = (EventListFragment.EventTime) extras.getSerializable(EventListFragment.ARG_EVENT_TIME);
        StringBuilder selectionQuery = new StringBuilder(GET_EVENT_LIST);
        String currentTime;
        // While an event is selected, the clock comes from ScheduleDAO instead of the device, so
        // the running_now and upcoming/past splits follow that time.
        if (!TextUtils.isEmpty(EventEdgeApplication.EVENT_ID))
            currentTime = ScheduleDAO.getEventCurrentTime();
        else
            currentTime = DateUtil.getDBDate(new Date());
        // Any value other than Upcoming, including a missing one, selects the past list.
        if (time == EventListFragment.EventTime.Upcoming)
            selectionQuery.append(WHERE_EVENT_UPCOMING);
        else
            selectionQuery.append(WHERE_EVENT_PAST);
        // The three copies of currentTime fill, in order, the two placeholders inside the CASE and
        // the one in the appended WHERE filter; the array length must match that placeholder
        // count.
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
                selectionQuery.toString(),
                new String[]{currentTime, currentTime, currentTime});
    }


    /**
     * The statement is compiled once and rebound for each array element; a null or empty array
     * skips both the inserts and the preference update.
     */
    public static void insertEvents(JSONArray jsonArray) {
        SQLiteStatement statement = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            if (jsonArray != null && jsonArray.length() > 0) {
                statement = db.compileStatement(INSERT_EVENT);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temp = jsonArray.optJSONObject(i);
                    // optString yields an empty string for an absent key, so missing fields are
                    // stored as "" rather than NULL; bind positions 1 to 16 must follow the column
                    // order in INSERT_EVENT.
                    statement.bindString(1, temp.optString("event_id"));
                    statement.bindString(2, temp.optString("event_name"));
                    statement.bindString(3, temp.optString("start_date"));
                    statement.bindString(4, temp.optString("end_date"));
                    statement.bindString(5, temp.optString("location"));
                    statement.bindString(6, temp.optString("event_logo"));
                    statement.bindString(7, temp.optString("analytics_key"));
                    statement.bindString(8, temp.optString("modified"));
                    statement.bindString(9, temp.optString("status"));
                    statement.bindString(10, temp.optString("login_type"));
                    statement.bindString(11, temp.optString("icon"));
                    statement.bindString(12, temp.optString("snow_shoe"));
                    statement.bindString(13, temp.optString("searchable_for_profile"));
                    statement.bindString(14, temp.optString("is_public"));
                    statement.bindString(15, temp.optString("login_text"));
                    statement.bindString(16, temp.optString("pin_text"));
                    statement.execute();
                }

                // The sync marker is saved only after every row has executed, so a DbException
                // part way through leaves the previous marker in place.
                SharedPreferenceUtil.putValue("event_master_last_modified",
                        CommonsDAO.getChangeDate("event_master"));
                SharedPreferenceUtil.save();
            }
        } catch (DbException e) {
            // Only DbException is caught here; other exceptions reach the caller, while finally
            // still closes the statement.
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }

    }

    /**
     * Access is replaced, not merged: all flags are cleared first, so a null or empty list leaves
     * every event with has_access = 0.
     */
    public static void updateHasAccessOfEvents(String events) {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            // This reset is not undone if a later step throws, because the catch only logs.
            database.execSQL(RESET_EVET_HAS_ACCESS);
            if (!TextUtils.isEmpty(events)) {
                // Example: "'12', \"15\", 20" splits into three tokens, which trim and unquote to
                // 12, 15 and 20, and the query ends with IN (?,?,?). Ids are bound, not
                // concatenated, and an empty token such as the middle one in "1,,2" is bound as
                // "".
                String[] ids = events.split(",");
                String[] args = new String[ids.length];
                StringBuilder eventIds = new StringBuilder();
                eventIds.append("(");
                for (int i = 0; i < ids.length; i++) {
                    args[i] = unquoteEventId(ids[i].trim());
                    eventIds.append(i == 0 ? "?" : ",?");
                }
                eventIds.append(")");
                String newQuery = UPDATE_EVENT_HAS_ACCESS + eventIds.toString();
                database.execSQL(newQuery, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips one matching pair of single or double quotes: 'a' gives a, '' gives an empty string,
     * while 'a" or a lone quote comes back unchanged.
     */
    private static String unquoteEventId(String id) {
        if (id.length() >= 2) {
            char first = id.charAt(0);
            char last = id.charAt(id.length() - 1);
            if ((first == '\'' || first == '"') && first == last)
                return id.substring(1, id.length() - 1);
        }
        return id;
    }

    /**
     * Marks every row accessible, so the list query's is_public = 0 branch admits all active
     * private events.
     */
    public static void updateHasAccessOfAllEvents() {
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            database.execSQL(SET_EVET_HAS_ACCESS);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts only rows with status 'A', so an id that is stored but not active also gives false.
     */
    public static boolean isEventExist(String eventId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery("SELECT COUNT(event_id) FROM event_master WHERE event_id=? AND status='A'", new String[]{eventId});

            if (!cursor.moveToFirst())
                return false;
            if (!(cursor.getInt(0) > 0))
                return false;
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

    }

    /**
     * Falls back to the application name when the lookup returns null or an empty string.
     */
    public static String getEventName(Context context, String event_id) {

        String eventName = getEventName(event_id);
        if (TextUtils.isEmpty(eventName))
            eventName = context.getString(R.string.application_name);
        return eventName;
    }

    /**
     * Returns the first matching row's name; no row or any exception gives null.
     */
    public static String getEventName(String event_id) {

        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_EVENT_NAME, new String[]{event_id});

            if (!cursor.moveToFirst())
                return null;
            return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

    }


    /**
     * An empty or null id returns null without querying.
     */
    public static String getEventLogo(String event_id) {
        if (TextUtils.isEmpty(event_id))
            return null;

        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil
                    .getDatabaseInstance();
            cursor = database.rawQuery(GET_EVENT_LOGO, new String[]{event_id});

            if (cursor.moveToFirst())
                return cursor.getString(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return null;
    }

    public static String getEventIcon(String event_id) {
        if (TextUtils.isEmpty(event_id))
            return null;

        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil
                    .getDatabaseInstance();
            cursor = database.rawQuery(GET_EVENT_ICON, new String[]{event_id});

            if (cursor.moveToFirst())
                return cursor.getString(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return null;
    }

    public static String getAnalyticsKey(String event_id) {

        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_ANALYTIC_KEY, new String[]{event_id});

            if (!cursor.moveToFirst())
                return null;
            return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

    }

    /**
     * The stored integer is used as an index into the enum constants, so 1 maps to the second
     * constant; a value outside that range throws inside the try and yields null.
     */
    public static Constants.EventLoginType getEventLoginType(String event_id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_EVENT_LOGIN_TYPE, new String[]{event_id});

            if (!cursor.moveToFirst())
                return null;
            return Constants.EventLoginType.values()[cursor.getInt(0)];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Reads the first event_preferences row named user_email; the query is not filtered by event.
     */
    public static String getEmailAddress() {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_EMAIL_ADDRESS, new String[]{"user_email"});

            if (!cursor.moveToFirst())
                return null;
            return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Collects every non-empty device_key value in cursor order, skipping null and empty ones; no
     * rows or an error gives an empty array, never null.
     */
    public static JSONArray getAllDeviceKeys() {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery("SELECT pref_value  FROM event_preferences " +
                    "WHERE pref_name = 'device_key'", null);

            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(0);
                    if (!TextUtils.isEmpty(key))
                        jsonArray.put(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return jsonArray;
    }

    /**
     * Looks up the column by name in the current EVENT_ID's row, and only a stored 1 counts as
     * available. An unknown name makes getColumnIndex return -1, and any exception that follows is
     * caught, giving false.
     */
    public static boolean isFeatureAvialable(String columnName) {

        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_EVENT_FEATURE, new String[]{EventEdgeApplication.EVENT_ID});

            if (cursor.moveToFirst())
                return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Returns null when the event has no row or the query throws.
     */
    public static String getEventLoginText(String event_id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_EVENT_LOGIN_TEXT, new String[]{event_id});

            if (!cursor.moveToFirst())
                return null;
            return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Same contract as getEventLoginText but reads pin_text.
     */
    public static String getEventLoginPinText(String event_id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_EVENT_LOGIN_PIN_TEXT, new String[]{event_id});

            if (!cursor.moveToFirst())
                return null;
            return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    // running_now: 0 = finished, 1 = in progress, 2 = not yet started
    public static final String GET_EVENT_LIST = "SELECT event_id AS _id, event_name, icon, location" +
            ",start_date,end_date, " +
            "CASE WHEN datetime(end_date) < ? THEN 0 WHEN ? BETWEEN datetime(start_date) AND " +
            "datetime(end_date) THEN 1 ELSE 2 END AS running_now, login_type FROM " +
            "event_master WHERE status = 'A' AND " +
            "(is_public = 1 OR (is_public = 0 AND has_access = 1))";

    /**
     * Uses >= so an event ending exactly at the current time still counts as upcoming; the past
     * filter's < makes the two lists complementary. The bound time must be in the text form
     * datetime() produces for these comparisons to order correctly.
     */
    public static final String WHERE_EVENT_UPCOMING = " AND datetime(end_date) >= ? ORDER BY start_date";
    /**
     * Past events are listed most recent start first, while upcoming ones are listed by ascending
     * start.
     */
    public static final String WHERE_EVENT_PAST = " AND datetime(end_date) < ? ORDER BY start_date DESC";

    /**
     * REPLACE deletes a colliding row and inserts a new one, so a re-synced event loses its
     * earlier has_access value and takes the column default until access is applied again.
     */
    private static final String INSERT_EVENT = "INSERT OR REPLACE into event_master (event_id," +
            "event_name," +
            "start_date,end_date," +
            "location,event_logo,analytics_key,modified,status,login_type,icon, snow_shoe, " +
            "searchable_for_profile,is_public,login_text,pin_text) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * The caller appends a parenthesised placeholder list, one ? per id.
     */
    private static final String UPDATE_EVENT_HAS_ACCESS = "UPDATE event_master SET has_access = 1" +
            " WHERE event_id IN ";

    /**
     * Runs before every targeted update so that only ids named in the latest list remain
     * accessible.
     */
    private static final String RESET_EVET_HAS_ACCESS = "UPDATE event_master SET has_access = 0";
    /**
     * No WHERE clause, so every row is marked, including inactive ones.
     */
    private static final String SET_EVET_HAS_ACCESS = "UPDATE event_master SET has_access = 1";

    /**
     * Each single-column lookup below binds one event_id, and its caller reads only the first row.
     */
    private static final String GET_EVENT_NAME = "SELECT event_name FROM event_master WHERE " +
            "event_id=?";
    private static final String GET_ANALYTIC_KEY = "SELECT analytics_key FROM event_master WHERE " +
            "event_id=?";
    private static final String GET_EVENT_LOGO = "SELECT event_logo FROM event_master WHERE " +
            "event_id=?";

    private static final String GET_EVENT_ICON = "SELECT icon FROM event_master WHERE " +
            "event_id=?";

    private static final String GET_EVENT_LOGIN_TYPE = "SELECT login_type FROM event_master WHERE " +
            "event_id=?";

    private static final String GET_EVENT_LOGIN_TEXT = "SELECT login_text FROM event_master WHERE " +
            "event_id=?";

    private static final String GET_EVENT_LOGIN_PIN_TEXT = "SELECT pin_text FROM event_master WHERE " +
            "event_id=?";

    /**
     * The preference name is bound by the caller, and LIMIT 1 keeps a single row when the name
     * repeats.
     */
    private static final String GET_EMAIL_ADDRESS = "SELECT pref_value FROM event_preferences " +
            "WHERE pref_name = ? LIMIT 1";

    /**
     * Selects every column so that isFeatureAvialable can read any feature flag by name.
     */
    private static final String GET_EVENT_FEATURE = "SELECT * FROM event_master WHERE " +
            "event_id = ?";
}
