/*
 * Reads and writes the event app's SQLite tables for sessions (rows of event_agendas), the user's
 * personal schedule (t_my_schedule), notes, check-ins and sponsors, and mirrors scheduled sessions
 * into the device calendar. Query text is assembled from the static SQL fragments below, and bind
 * arguments are supplied in the same order as the placeholders appear. List screens get
 * SQLiteCursorLoader objects built as: select columns, one computed groupby column, the joins, a
 * WHERE clause, then grouping and ordering. Local schedule changes are written first, then queued
 * as JSON through QueueDAO, and alarms are rechecked; server arrays are applied by
 * insertMySchedules and insertCheckIn. The "current time" is the clock formatted in the event's
 * timezone and compared as text against start_time and end_time.
 */
package com.ralnevel.android.eventedge.schedule;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.SponsorVO;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDAO {
    /**
     * Matches schedule rows for one agenda whose added_by is 'B'; callers only test whether any
     * row comes back.
     */
    private static final String IS_ADDED_FROM_BACKEND = "SELECT added_by FROM t_my_schedule WHERE fk_agenda_id = ? AND added_by = " +
                    "'B'";
    /**
     * Matches on agenda id alone, so a row for the same agenda under any event counts.
     */
    private static final String IS_IN_MYSCHEDULE = "SELECT myschedule_id  FROM t_my_schedule WHERE fk_agenda_id = ? ";

    /**
     * Also requires shouldRemind = 1. insertMySchedules uses this to carry the earlier reminder
     * flag over when a server row is re-applied.
     */
    private static final String IS_IN_MYSCHEDULE_AND_SHOW_REMINDER = "SELECT myschedule_id  FROM t_my_schedule WHERE fk_agenda_id = " +
                    "? " +
                    " AND shouldRemind = 1";
    /**
     * The LEFT JOIN returns the session title even when no note exists, in which case the note
     * column is null.
     */
    private static final String GET_NOTES_FOR_SESSION = "SELECT agenda_title,note FROM event_agendas LEFT JOIN t_notes ON event_agendas.agenda_id=t_notes.fk_session_id WHERE event_agendas.agenda_id=?";
    /**
     * Seven placeholders, bound in this column order by insertMySchedules. INSERT OR REPLACE
     * replaces a row that hits a uniqueness constraint instead of failing.
     */
    private static final String INSERT_MYSCHEDULE = "INSERT OR REPLACE INTO t_my_schedule (fk_agenda_id,modified, fk_event_id,fk_app_group_id, " +
                    "added_by,shouldRemind, calendar_event_id) VALUES (?,?,?,?,?,?,?)";
    /**
     * Used for server-side deletions, which identify a row by agenda, event and app group
     * together.
     */
    private static final String DELETE_MYSCHEDULE = "DELETE FROM t_my_schedule WHERE fk_agenda_id = (?) AND fk_event_id = ? AND " +
                    "fk_app_group_id=?";
    /**
     * Yields a row only when the agenda is active, is in the schedule with shouldRemind = 1, and
     * is either public or has an active app_user row for feature 1 with a non-null connection_id.
     */
    private static final String SHOULD_SHOW_REMINDER = "SELECT agenda_id, ea.status, my.myschedule_id, app.connection_id from " +
                    "event_agendas ea LEFT JOIN t_my_schedule my on ea.agenda_id = my.fk_agenda_id LEFT JOIN app_user app ON " +
                    "app.record_id = agenda_id  AND app.feature_id = 1 AND app.status = 'A'  where ea.status = 'A' AND " +
                    "myschedule_id is not null and my.shouldRemind = 1 and  (is_private = 0 OR app.connection_id " +
                    " not null) " +
                    "and ea" +
                    ".agenda_id = ?";
    /**
     * Local removal matches on agenda and event only, unlike DELETE_MYSCHEDULE, which also matches
     * the app group.
     */
    private static final String REMOVE_MYSCHEDULE = "DELETE FROM t_my_schedule WHERE fk_agenda_id = (?) AND fk_event_id = ?";
    /**
     * Five placeholders in the order agenda, calendar event id, modified, event, reminder flag.
     * addMySchedule binds modified as NULL.
     */
    private static final String ADD_TO_MYSCHEDULE = "INSERT OR REPLACE INTO t_my_schedule (fk_agenda_id,calendar_event_id," +
                    "modified, fk_event_id, shouldRemind) VALUES (?,?,?,?,?)";
    /**
     * Takes six arguments, which isTimeClashes binds as startTime, startTime, endTime, startTime,
     * endTime, event id.
     */
    private static final String IS_TIME_CLASHES = "SELECT fk_agenda_id FROM t_my_schedule LEFT JOIN event_agendas on t_my_schedule" +
                    ".fk_agenda_id = agenda_id WHERE date(start_time) == date( ? ) AND ( ? <= start_time AND ? >= start_time) || ( " +
                    "? between start_time AND end_time) || ( ? between start_time AND end_time) AND t_my_schedule" +
                    ".fk_event_id =" +
                    " ?";

    /**
     * The check-in row is keyed by agenda id and stores the check-in type and the modified stamp
     * received from the server.
     */
    private static final String INSERT_TO_MYCHECK_IN = "INSERT OR REPLACE into event_check_in (agenda_checkIn_id,checkIn_type," +
                    "modified) VALUES (?,?,?)";

    private static final String DELETE_MYCHECK_IN = "DELETE FROM event_check_in WHERE agenda_checkIn_id = ?";

    /**
     * A row exists only when a note is stored for this session under this event.
     */
    private static final String IS_ALREADY_NOTE_ADDED = "SELECT fk_session_id FROM t_notes WHERE fk_session_id = ? AND fk_event_id = ?";

    /**
     * Filters on session only, not on event. getNotes and getFormatedNote read the first row.
     */
    private static String GETNOTES = "SELECT note from t_notes where fk_session_id =? ";
    private static String INSERTNOTES = "insert or replace into t_notes (note,fk_session_id, fk_event_id) values(?, ?, ?)";
    private static String GETALLTNOTES = "SELECT fk_session_id, note from t_notes WHERE fk_event_id = ?";
    /**
     * Yields 1 when the given time string falls in [start_time, end_time] inclusive and 0
     * otherwise. No row comes back for an inactive or unknown agenda.
     */
    private static String IS_HAPPENING = "SELECT CASE WHEN ? BETWEEN start_time AND end_time THEN 1 ELSE 0 END AS is_happening from " +
                    "event_agendas where agenda_id =? AND status = 'A' ";
    /**
     * Reaches the venue through the session's active locations. Several rows can match, and
     * getVenueId keeps the first.
     */
    private static String GET_VENUE_FOR_SCHEDULE = "SELECT fk_venue_id FROM event_locations JOIN event_agenda_locations ON " +
                    "location_id = event_agenda_locations.fk_location_id " + "JOIN " +
                    "event_venue_locations ON location_id =event_venue_locations.fk_location_id WHERE fk_agenda_id =? AND " +
                    "event_locations.status = 'A'  ";
    /**
     * getSponsors reads the columns by position: logo, link, id, then name. Rows are ordered by
     * sponsor_order.
     */
    private static String GET_SPONSOR_FOR_SCHEDULE = "SELECT sponsor_logo, sponsor_link, sponsor_id,sponsor_name  FROM event_sponsors LEFT" +
                    " JOIN event_agenda_sponsors ON fk_sponsor_id = sponsor_id WHERE fk_agenda_id = ? AND " +
                    "event_sponsors.status='A' ORDER BY sponsor_order";
    private static String GET_SPONSER_DETAIL = "SELECT sponsor_id, sponsor_name, sponsor_link,sponsor_phone,sponsor_email," +
                    "fk_feature_id FROM " +
                    "event_sponsors WHERE sponsor_id = ?";
    /**
     * Shared by all getEventCurrentTime calls. Its timezone is overwritten whenever an event
     * timezone setting is present, so one call's zone carries into the next call when that setting
     * is empty.
     */
    private static SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The server-side counterpart of eventDateFormat, with the same pattern. getServerCurrentTime
     * resets its timezone on every call.
     */
    private static SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Sets a local flag only. checkIn queues the server notification separately.
     */
    private static String CHECK_IN_TO_AGENDA = "UPDATE event_agendas SET checked_in = 1 WHERE agenda_id = ?";
    /**
     * Private agendas return no row, so isScheduleActive reports them as inactive.
     */
    private static String IS_SCHEDULE_ACTIVE = "SELECT status from event_agendas where agenda_id = ? AND is_private = 0";


    /**
     * The groupby value given to sessions with no active location or category. It must stay equal
     * to the 'ZZ!@' literal inside GET_LOCATION_GROUP_BY and GET_CATEGORY_GROUP_BY.
     */
    public static final String EMPTY_CATEGORY = "ZZ!@";
    /**
     * The id of the synthetic "All" entry added at the head of filter lists in my-schedule mode.
     * getSortingList checks the selected sorting value against it.
     */
    private static final String FIRST_PAGE_AS_ALL_ID = "ALL";
    private static final String FIRST_PAGE_AS_ALL_TAG_VALUE = "All";

    private static final String GET_CAT_COLORS = "SELECT category_id,category_color_code FROM event_categories";

    /**
     * Compares the date part of start_time with a 'yyyy-MM-dd' value. That is the form in which
     * getDateList stores each entry's id.
     */
    private static final String WHERE_BY_DATE = " WHERE date(start_time)= ? ";

    /**
     * Starts with AND, so it can only follow a clause that already opened the WHERE.
     */
    private static final String WHERE_ON_MY_SCHEDULE = " AND on_schedule = 1 ";// there is no comma in the begin
    /**
     * Opens the WHERE itself. getSortingList uses it only for the "All" page in my-schedule mode.
     */
    private static final String WHERE_ALL_ON_MY_SCHEDULE = " WHERE on_schedule = 1 ";
    /**
     * Always appended together with WHERE_BY_TRACK_OR_CATEGORY2. The filter value is bound to the
     * single placeholder.
     */
    private static final String WHERE_BY_TRACK_OR_CATEGORY1 = " WHERE fk_category_id = ? ";
    private static final String WHERE_BY_TRACK_OR_CATEGORY2 = " AND agenda_id=event_agenda_categories.fk_agenda_id ";
    private static final String WHERE_BY_LOCATION = " WHERE location_id= ? ";
    /**
     * is_happening is the 0/1 alias computed in GET_AGENDA_LIST_NEW1. The cast lets the string
     * argument "1" compare equal to that integer.
     */
    private static final String WHERE_BY_HAPPENING_NOW = " WHERE is_happening = CAST(? AS INTEGER) ";
    /**
     * Selects sessions that ended before the given time, which is the "previous" tab.
     */
    private static final String WHERE_BY_PREVIOUS = " WHERE end_time < ? ";
    /**
     * Selects sessions starting after the given time, which is the "upcoming" tab.
     */
    private static final String WHERE_BY_UPCOMING = " WHERE ? < start_time ";
    /**
     * Four placeholders, all bound to the same wrapped search text. esad and elad are the aux-data
     * aliases that getSearchingList joins in.
     */
    private static final String WHERE_AGENDA_SEARCH = " WHERE (agenda_title LIKE ? OR location_name LIKE ? OR esad.value LIKE ? OR " +
                    "elad.value LIKE ?) ";
    /**
     * Follows any WHERE clause. It binds the event id and keeps only active sessions that are
     * public or linked to the user through app_user.
     */
    private static final String WHERE_STATUS_EVENT_USER = " AND event_agendas.status = 'A' AND event_agendas.fk_event_id = ? AND " +
                    "(app_user.connection_id IS NOT NULL OR is_private = 0) ";

    private static final String GROUP_BY = " GROUP BY agenda_id ";
    /**
     * Keeps one row per category and agenda pair, so an agenda with two categories shows under
     * both headings.
     */
    private static final String GROUP_BY_CATEGORY = " GROUP BY  groupby, agenda_id ";
    /**
     * groupby is not a table column. Every builder must append one of the GET_*_GROUP_BY
     * fragments, or this ORDER BY fails.
     */
    private static final String ORDER_BY = " ORDER BY groupby, start_time, agenda_title";

    /**
     * Groups by calendar day. For example, a start_time of "2020-01-05 09:30:00" gives groupby
     * "2020-01-05".
     */
    private static final String GET_TIME_GROUP_BY = " ,strftime('%Y-%m-%d', start_time) as groupby ";
    /**
     * The correlated subquery counts the session's linked locations that are not inactive. When
     * there are none, the row is grouped under the EMPTY_CATEGORY sentinel instead of a null
     * location_name.
     */
    private static final String GET_LOCATION_GROUP_BY =
                    " ,CASE WHEN (SELECT COUNT(*) FROM " +
                                    "  event_locations a, event_agenda_locations AS b " +
                                    "WHERE agenda_id = b.fk_agenda_id AND a.location_id = b.fk_location_id AND a.status IS NOT 'I') > 0 " +
                                    " THEN location_name " +
                                    "ELSE 'ZZ!@' END AS groupby ";
    /**
     * Adds two placeholders, both bound to the current time, to place each session in a bucket.
     * With now = 10:00, a 08:00–09:00 session gets 0, a 09:30–10:30 session gets 1 and an 11:00
     * session gets 2.
     */
    private static final String GET_HAPPENING_GROUP_BY =
                    " ,CASE WHEN end_time < ? THEN 0 " +
                    "WHEN ? BETWEEN start_time AND end_time THEN 1 " +
                    "ELSE 2 END as groupby ";
    /**
     * Works like GET_LOCATION_GROUP_BY, but counts linked categories and falls back to the
     * sentinel when none is active.
     */
    private static final String GET_CATEGORY_GROUP_BY =
                    " ,CASE WHEN (SELECT COUNT(*) FROM " +
                                    "  event_categories a, event_agenda_categories AS b " +
                                    "WHERE agenda_id = b.fk_agenda_id AND a.category_id = b.fk_category_id AND a.status IS NOT 'I') > 0 " +
                                    " THEN category_name " +
                                    "ELSE 'ZZ!@' END AS groupby ";
    /**
     * Its one placeholder is the current time. agenda_id is aliased to _id, which Android cursor
     * adapters require. on_schedule is 1 when a t_my_schedule row joined, so the later WHERE
     * clauses can filter on it.
     */
    private static final String GET_AGENDA_LIST_NEW1 = "SELECT agenda_id as _id,location_name,agenda_title,start_time," +
                    "category_color_code ,end_time, (? BETWEEN start_time AND end_time)" +
                    " AS is_happening, myschedule_id IS NOT NULL AS on_schedule,featured ";
    /**
     * All joins are LEFT, so sessions without a location, category or schedule row still appear.
     * The MS alias supplies myschedule_id to the select list.
     */
    private static final String GET_AGENDA_LIST_NEW2 =
                    " FROM event_agendas  " +
                                    "LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id " +
                                    "LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND event_locations" +
                                    ".status = 'A' ) " +
                                    "LEFT JOIN event_agenda_categories ON agenda_id = event_agenda_categories.fk_agenda_id " +
                                    "LEFT JOIN event_categories ON (category_id = event_agenda_categories.fk_category_id AND " +
                                    "event_categories.status = 'A' )  " +
                                    "LEFT JOIN t_my_schedule AS MS ON agenda_id = MS.fk_agenda_id " +
                                    "LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND " +
                                    "feature_id = 1 ";

    /**
     * Counts schedule rows that join to any agenda. There is no event or status filter.
     */
    private static final String GET_MYSC_COUNT = "SELECT count(myschedule_id) FROM t_my_schedule JOIN event_agendas ON " +
                    "fk_agenda_id = agenda_id";

    /**
     * Lists each distinct day that has a visible session for the event. The app_user join applies
     * the same public-or-linked rule as WHERE_STATUS_EVENT_USER.
     */
    private static final String GET_DIST_DATES = "SELECT DISTINCT strftime('%Y-%m-%d', start_time) FROM event_agendas   LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 WHERE event_agendas.status = 'A'  AND " +
                    " event_agendas.fk_event_id = ? AND(app_user.connection_id IS NOT NULL OR is_private = 0) order by start_time";

    /**
     * A public join fragment that applies the same app_user conditions as GET_AGENDA_LIST_NEW2.
     */
    public static final String JOIN_AGENDA_APP_USER =
                    " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND " +
                                    "feature_id = 1 ";

    public static final String JOIN_AGENDA_CATEGORIES =
                    " LEFT JOIN event_agenda_categories ON agenda_id = event_agenda_categories.fk_agenda_id";

    public static final String JOIN_AGENDA_LOCATION =
                    " LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id";

    public static final String JOIN_CATEGORIES =
                    " LEFT JOIN event_categories ON (category_id = event_agenda_categories.fk_category_id AND " +
                                    "event_categories.status = 'A' ) ";

    public static final String JOIN_LOCATION =
                    " LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND " +
                                    "event_locations.status = 'A' )";

    public static final String JOIN_MYSC = " LEFT JOIN t_my_schedule AS MS ON agenda_id = MS.fk_agenda_id";

    /**
     * Lists every active location of the event, including locations with no sessions.
     */
    private static final String GET_DIST_LOCS =
                    "select location_id ,location_name from event_locations WHERE  event_locations.status = 'A'  AND  " +
                                    "event_locations.fk_event_id = ? ORDER BY location_name";

    private static final String GET_DIST_TRACKS =
                    "SELECT category_id,category_name,category_color_code from event_categories" +
                    " WHERE " +
                                    "status = 'A'  AND  " +
                                    "event_categories.fk_event_id = ? " +
                                    "ORDER BY category_name ";

    /**
     * Limited to days that have at least one scheduled active session.
     */
    private static final String GET_MYSC_DIST_DATES =
                    "select distinct strftime('%Y-%m-%d', start_time) from event_agendas JOIN t_my_schedule ON agenda_id = " +
                                    "fk_agenda_id WHERE event_agendas.status = 'A'   AND  event_agendas.fk_event_id = ? order by " +
                                    "start_time";

    /**
     * Because of the LEFT JOIN, location columns can be null here. getLocationList skips such
     * rows.
     */
    private static final String GET_MYSC_DIST_LOCS =
                    "select distinct location_id,location_name from event_agendas LEFT JOIN event_agenda_locations ON agenda_id = " +
                                    "event_agenda_locations.fk_agenda_id " +
                                    "LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND " +
                                    "event_locations.status = 'A' ) " +
                                    "JOIN t_my_schedule ON agenda_id= t_my_schedule.fk_agenda_id " +
                                    "WHERE event_agendas.status = 'A' " +
                                    " AND " +
                                    "event_locations.status = 'A' " +
                                    " AND  " +
                                    "event_locations.fk_event_id = ? " +
                                    " ORDER BY location_name";

    private static final String GET_MYSC_DIST_TRACKS =
                    "SELECT distinct category_id,category_name from event_categories  JOIN  event_agenda_categories ON " +
                                    "fk_category_id = category_id  JOIN  event_agendas ON agenda_id = event_agenda_categories" +
                                    ".fk_agenda_id JOIN t_my_schedule ON agenda_id= t_my_schedule.fk_agenda_id WHERE " +
                                    "event_categories.status = 'A' " +
                                    " AND  " +
                                    "event_categories.fk_event_id = ? " +
                                    "  ORDER BY category_name";
    /**
     * Counts distinct agendas, because the app_user join can repeat an agenda.
     */
    private static final String GET_HAPPN_NOW_COUNT = "SELECT COUNT(DISTINCT agenda_id) FROM event_agendas LEFT JOIN app_user ON " +
                    "app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1  " +
                    "WHERE " + "? " + "BETWEEN start_time AND end_time" +
                    " AND event_agendas.status = 'A'   AND  event_agendas.fk_event_id = ? AND (is_private = 0 OR connection_id IS NOT " +
                    "NULL)";
    /**
     * Bind order is the current time, then the event id. LIMIT 1 keeps a single happening session.
     */
    private static final String GET_HAPPN_NOW = "SELECT agenda_id as _id,agenda_title,start_time,end_time FROM event_agendas LEFT " +
                    "JOIN " + "app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1" +
                    " " +
                    " WHERE " + "? " + "BETWEEN start_time AND end_time" +
                    " AND event_agendas.status = 'A'   AND  event_agendas.fk_event_id = ?  " +
                    "AND (is_private = 0 " +
                    " OR connection_id IS NOT NULL) LIMIT 1";
    /**
     * Feeds the reminder alarms: scheduled, reminder-enabled, visible sessions of one event, one
     * row per agenda, earliest first. shouldRemind is compared with the string '1'.
     */
    private static final String GET_MYAGENDA_LIST_FOR_REMINDER_BYTIME_FOR_ALL =
                    "SELECT agenda_id as _id,agenda_title,start_time,event_agendas.fk_event_id FROM event_agendas JOIN t_my_schedule" +
                                    " AS MS ON agenda_id = MS.fk_agenda_id AND MS.shouldRemind='1'  LEFT JOIN app_user ON " +
                                    "app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1  " +
                                    "WHERE event_agendas.status='A' AND event_agendas.fk_event_id=? AND (app_user.connection_id IS " +
                                    "NOT NULL OR is_private = 0) GROUP BY agenda_id ORDER BY start_time";

    /**
     * Returns one row per joined category (and location) of the agenda. getAgenda takes the core
     * fields from the first row and gathers categories from all rows.
     */
    private static final String GET_AGENDA_VO = "SELECT agenda_id, agenda_title, start_time, end_time, strftime('%Y-%m-%d', " +
                    "start_time) AS date," +
                    "checked_in,category_name"
                    + ", location_name, event_agendas.status,category_id, location_id,featured FROM event_agendas "
                    + "LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id " + "LEFT JOIN " +
                    "event_locations ON (location_id = event_agenda_locations.fk_location_id AND event_locations.status = 'A' ) " +
                    "LEFT JOIN event_agenda_categories ON agenda_id = event_agenda_categories.fk_agenda_id " + "LEFT JOIN " +
                    "event_categories ON (category_id = event_agenda_categories.fk_category_id AND event_categories.status = 'A' )  WHERE" +
                    " agenda_id= ? AND event_agendas.status = 'A'  AND (event_agenda_locations.status='A' or event_agenda_locations" +
                    ".status IS NULL)  ORDER BY category_name";

    /**
     * calendar_event_id holds the device calendar event id, or "" when insertMySchedules created
     * no calendar entry.
     */
    private static final String GET_CALENDER_EVENT_ID = "SELECT calendar_event_id FROM t_my_schedule WHERE fk_agenda_id = ? ";

    /**
     * Shared by getScheduleTime and getScheduleDetail. Inactive sessions return no row.
     */
    private static final String GET_SCHEDULE_DETAIL = "SELECT agenda_title, start_time, end_time FROM event_agendas WHERE " +
                    "agenda_id = ? " +
                    "AND " +
                    "status = 'A'  ";
    private static final String GET_SCNAME = "SELECT agenda_title FROM event_agendas WHERE agenda_id = ? AND status = 'A'  ";


    /**
     * Check whether a public agenda has an active status ('A' or 'U')
     *
     * @param agenda_id id of agenda (session)
     * @return true if the agenda is active
     */
    public static boolean isScheduleActive(String agenda_id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(IS_SCHEDULE_ACTIVE, new String[]{agenda_id});
            // No row comes back when the agenda is private, missing or filtered out, and the
            // method then returns false.
            if (cursor.moveToFirst()) {
                String status = cursor.getString(0);
                if (status.equals("A") || status.equals("U")) {
                    return true;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            // Only the cursor is passed for closing. The database handle comes from
            // DatabaseUtil.getDatabaseInstance and is left open.
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Reads "sorting" (the selected filter value), "sortmode" and "isInMtSc" from the bundle, then
     * builds the list query for that page. The first bind argument is always the current time for
     * is_happening. The filter value and the event id follow.
     */
    public static SQLiteCursorLoader getSortingList(Context context, Bundle bundle) {

        try {
            String sorting = "";
            int sortmode = 0;

            boolean isInMySc = false;

            if (bundle != null) {
                if (bundle.containsKey("sorting")) {
                    sorting = bundle.getString("sorting");
                }

                if (bundle.containsKey("sortmode")) {
                    sortmode = bundle.getInt("sortmode");
                }

                if (bundle.containsKey("isInMtSc")) {
                    isInMySc = bundle.getBoolean("isInMtSc");
                }
            }

            // Computed once. The same string feeds is_happening and, for the happening mode, the
            // previous and upcoming filters, so the rows agree on "now".
            String currentDate = ScheduleDAO.getEventCurrentTime();
            StringBuffer queryPart = new StringBuffer(GET_AGENDA_LIST_NEW1);
            queryPart.append(GET_TIME_GROUP_BY);
            queryPart.append(GET_AGENDA_LIST_NEW2);

            SQLiteCursorLoader loader;

            // The "All" page applies no filter value, so only two arguments are bound: the current
            // time and the event id.
            if (isInMySc && sorting.equals(FIRST_PAGE_AS_ALL_ID)) {
                queryPart.append(WHERE_ALL_ON_MY_SCHEDULE);
                queryPart.append(WHERE_STATUS_EVENT_USER);
                queryPart.append(GROUP_BY);
                queryPart.append(ORDER_BY);
                loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryPart.toString(), new
                        String[]{currentDate, EventEdgeApplication.EVENT_ID});
            } else if (sortmode == ScheduleActivity.BY_TIME) {
                queryPart.append(WHERE_BY_DATE);
                if (isInMySc) {
                    queryPart.append(WHERE_ON_MY_SCHEDULE);
                }
                queryPart.append(WHERE_STATUS_EVENT_USER);
                queryPart.append(GROUP_BY);
                queryPart.append(ORDER_BY);
                loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryPart.toString(), new
                                String[]{currentDate, sorting, EventEdgeApplication.EVENT_ID});
            } else if (sortmode == ScheduleActivity.BY_LOC) {
                queryPart.append(WHERE_BY_LOCATION);
                if (isInMySc) {
                    queryPart.append(WHERE_ON_MY_SCHEDULE);
                }
                queryPart.append(WHERE_STATUS_EVENT_USER);

                queryPart.append(GROUP_BY);
                queryPart.append(ORDER_BY);
                loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryPart.toString(), new
                                String[]{currentDate, sorting, EventEdgeApplication.EVENT_ID});
            } else if (sortmode == ScheduleActivity.BY_HAPPENING_NOW) {
                // The tab value maps to a filter. "0" shows past sessions and binds now, "1" shows
                // sessions happening now and binds "1", and any other value shows upcoming
                // sessions and binds now. The bound argument replaces sorting, so the array shape
                // stays [now, value, eventId].
                if (sorting.equals("0")) {
                    queryPart.append(WHERE_BY_PREVIOUS);
                    sorting = currentDate;
                } else if (sorting.equals("1")) {
                    queryPart.append(WHERE_BY_HAPPENING_NOW);
                    sorting = "1";
                } else {
                    queryPart.append(WHERE_BY_UPCOMING);
                    sorting = currentDate;
                }

                if (isInMySc) {
                    queryPart.append(WHERE_ON_MY_SCHEDULE);
                }
                queryPart.append(WHERE_STATUS_EVENT_USER);
                queryPart.append(GROUP_BY);
                queryPart.append(ORDER_BY);
                loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryPart.toString(), new
                                String[]{currentDate, sorting, EventEdgeApplication.EVENT_ID});
            } else {
                queryPart.append(WHERE_BY_TRACK_OR_CATEGORY1);
                queryPart.append(WHERE_BY_TRACK_OR_CATEGORY2);
                if (isInMySc) {
                    queryPart.append(WHERE_ON_MY_SCHEDULE);
                }
                queryPart.append(WHERE_STATUS_EVENT_USER);
                queryPart.append(GROUP_BY);
                queryPart.append(ORDER_BY);
                loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), queryPart.toString(), new
                                String[]{currentDate, sorting, EventEdgeApplication.EVENT_ID});
            }
            return loader;

        } catch (Exception e) {
            e.printStackTrace();
            try {
                return null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
        return null;

    }

    /**
     * The returned cursor is not closed here. The caller owns it and must close it. It is null
     * when the query fails.
     */
    public static Cursor getMyScheduleListForAlarm() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_MYAGENDA_LIST_FOR_REMINDER_BYTIME_FOR_ALL, new String[]{EventEdgeApplication.EVENT_ID});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Builds a search loader whose grouping depends on sortmode, with arguments added to strArr in
     * the exact order their placeholders appear in the SQL.
     */
    public static SQLiteCursorLoader getSearchingList(Context context, Bundle bundle) {
        String currentDate = ScheduleDAO.getEventCurrentTime();
        try {
            // With no search text the pattern is "%%", which matches every non-null value.
            String search = "%%";
            boolean isInMySc = false;
            int sortmode = 0;
            if (bundle != null) {
                if (bundle.containsKey("searchText")) {
                    // For example, "key" becomes "%key%". Any % or _ the user types acts as a LIKE
                    // wildcard.
                    search = '%' + bundle.getString("searchText") + '%';
                }

                if (bundle.containsKey("isInMtSc")) {
                    isInMySc = bundle.getBoolean("isInMtSc");
                }

                if (bundle.containsKey("sortmode")) {
                    sortmode = bundle.getInt("sortmode");
                }
            }
            ArrayList<String> strArr = new ArrayList<String>();
            StringBuffer query = new StringBuffer(GET_AGENDA_LIST_NEW1);
            strArr.add(currentDate);

            if (sortmode == ScheduleActivity.BY_TIME) {
                query.append(GET_TIME_GROUP_BY);
            } else if (sortmode == ScheduleActivity.BY_LOC) {
                query.append(GET_LOCATION_GROUP_BY);
            } else if (sortmode == ScheduleActivity.BY_HAPPENING_NOW) {
                query.append(GET_HAPPENING_GROUP_BY);
                strArr.add(currentDate);
                strArr.add(currentDate);
            } else {
                query.append(GET_CATEGORY_GROUP_BY);
            }

            query.append(GET_AGENDA_LIST_NEW2);
            // The esad join uses the select alias _id as the record id. The feature id and event
            // id are bound next, in that order.
            query.append(" LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? " +
                            "AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad" +
                            ".fk_small_field_id = esa" +
                            ".small_field_id AND esad.status= 'A' ");
            query.append(" LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id=? AND ela.fk_event_id=? " +
                            "AND ela.status = 'A' LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad" +
                            ".fk_large_field_id = ela" +
                            ".large_field_id AND elad.status= 'A' ");

            query.append(WHERE_AGENDA_SEARCH);
            // These four arguments fill the esa and ela join placeholders, each as feature 1 and
            // then the event id. They must come before the four search patterns.
            strArr.add(String.valueOf(1));
            strArr.add(EventEdgeApplication.EVENT_ID);
            strArr.add(String.valueOf(1));
            strArr.add(EventEdgeApplication.EVENT_ID);
            strArr.add(search);
            strArr.add(search);
            strArr.add(search);
            strArr.add(search);

            // Appended after WHERE_AGENDA_SEARCH, so the leading AND is valid here.
            if (isInMySc) {
                query.append(WHERE_ON_MY_SCHEDULE);
            }

            query.append(WHERE_STATUS_EVENT_USER);
            strArr.add(EventEdgeApplication.EVENT_ID);

            // In category mode each agenda can appear under several category headings. Every other
            // mode keeps one row per agenda.
            if (sortmode == ScheduleActivity.BY_CATEGORY) {
                query.append(GROUP_BY_CATEGORY);
            } else {
                query.append(GROUP_BY);
            }
            query.append(ORDER_BY);

            // For example, in category mode with text "key" the array is [now, 1, eventId, 1,
            // eventId, %key%, %key%, %key%, %key%, eventId].
            String[] mStringArray = new String[strArr.size()];
            mStringArray = strArr.toArray(mStringArray);
            return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query.toString(), mStringArray);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                return null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Returns a ScheduleVO with only the title set, taken from one session running now. It returns
     * null when none is running or the query fails.
     */
    public static ScheduleVO getHappeningAgenda() {
        Cursor cursor = null;
        ScheduleVO scheduleVO = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_HAPPN_NOW,
                            new String[]{getEventCurrentTime(), EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                scheduleVO = new ScheduleVO();
                scheduleVO.setTitle(cursor.getString(cursor.getColumnIndex("agenda_title")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return scheduleVO;
    }

    /**
     * Returns 0 when no visible session spans the current event time or when the query fails.
     */
    public static int getHappeningAgendaCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_HAPPN_NOW_COUNT,
                            new String[]{getEventCurrentTime(), EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return count;

    }

    /**
     * Appends to the caller's list rather than replacing it. Each entry's "id" is the raw
     * 'yyyy-MM-dd' day, later used as the time filter, and "value" is its display form.
     */
    public static List<HashMap<String, String>> getDateList(boolean isInMySc, List<HashMap<String, String>> list) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String query;
            if (isInMySc) {
                query = GET_MYSC_DIST_DATES;
            } else {
                query = GET_DIST_DATES;
            }
            cursor = db.rawQuery(query,
                            new String[]{EventEdgeApplication.EVENT_ID});
            // In my-schedule mode the synthetic "All" entry is added before the dates, so it
            // becomes the first page.
            if (isInMySc) {
                setFirstPageWithTitleAsAll(list);
            }

            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hp = new HashMap<String, String>();
                    hp.put("id", cursor.getString(0));
                    String dt = cursor.getString(0);
                    try {
                        Date date = ScheduleDateUtil.getSimpleDate(dt);
                        dt = ScheduleDateUtil.getDisplayDate(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    hp.put("value", dt);
                    list.add(hp);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /**
     * Adds the synthetic "All" entry, which getSortingList recognises by FIRST_PAGE_AS_ALL_ID.
     */
    private static void setFirstPageWithTitleAsAll(List<HashMap<String, String>> list) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("id", FIRST_PAGE_AS_ALL_ID);
        hashMap.put("value", FIRST_PAGE_AS_ALL_TAG_VALUE);
        list.add(hashMap);
    }

    /**
     * Appends to the caller's list, as getDateList does.
     */
    public static List<HashMap<String, String>> getLocationList(boolean isInMySc, List<HashMap<String, String>> list) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String query;
            if (isInMySc) {
                query = GET_MYSC_DIST_LOCS;
            } else {
                query = GET_DIST_LOCS;
            }
            cursor = db.rawQuery(query
                            , new String[]{EventEdgeApplication.EVENT_ID});
            if (isInMySc) {
                setFirstPageWithTitleAsAll(list);
            }

            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    String value = cursor.getString(1);
                    // Rows with a null id or an empty or null name are skipped. The my-schedule
                    // query can produce them through its LEFT JOIN.
                    if (id != null && value != null && value.length() > 0) {
                        HashMap<String, String> hp = new HashMap<String, String>();
                        hp.put("id", id);
                        hp.put("value", value);
                        list.add(hp);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return list;
    }

    public static List<HashMap<String, String>> getTrackList(boolean isInMySc, List<HashMap<String, String>> list) {
        Cursor cursor = null;
        try {
            // Unlike the date and location lists, this list is cleared first, so the caller's
            // earlier entries are dropped.
            list.clear();
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String query;
            if (isInMySc) {
                query = GET_MYSC_DIST_TRACKS;
            } else {
                query = GET_DIST_TRACKS;
            }
            cursor = db.rawQuery(query
                            , new String[]{EventEdgeApplication.EVENT_ID});
            if (isInMySc) {
                setFirstPageWithTitleAsAll(list);
            }

            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> hp = new HashMap<String, String>();
                    hp.put("id", cursor.getString(0));
                    hp.put("value", cursor.getString(1));
                    list.add(hp);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /**
     * Check isAddedFromBackend exist in mSchedule only returns when isAddedFromBackend='B'
     *
     * @param scheduleID id of agenda (session)
     * @return true if exists otherwise false
     */
    public static boolean isAddedFromBackend(String scheduleID) {
        boolean addedFromBackend;
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            c = db.rawQuery(IS_ADDED_FROM_BACKEND, new String[]{scheduleID});
            // The result depends only on the row count. The added_by value is already filtered in
            // the SQL.
            if (c.getCount() > 0) {
                addedFromBackend = true;
            } else {
                addedFromBackend = false;
            }
        } catch (DbException e) {
            addedFromBackend = false;
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return addedFromBackend;
    }

    /**
     * Check whether the agenda exists in mSchedule
     *
     * @param scheduleID id of agenda (session)
     * @return true if exists otherwise false
     */
    public static boolean isInMySchedule(String scheduleID) {
        boolean isInMySchedule;
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            c = db.rawQuery(IS_IN_MYSCHEDULE, new String[]{scheduleID});
            if (c.getCount() > 0) {
                isInMySchedule = true;
            } else {
                isInMySchedule = false;
            }
        } catch (DbException e) {
            isInMySchedule = false;
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return isInMySchedule;
    }

    /**
     * Check whether a reminder should be shown for an active agenda in the user's schedule.
     *
     * @param agenda_id id of agenda (session)
     * @return true if the reminder should be shown
     */
    public static boolean shouldShowReminder(String agenda_id) {
        Cursor cursor = null;
        boolean valid = false;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(SHOULD_SHOW_REMINDER, new String[]{agenda_id});

            // Any returned row means every condition in SHOULD_SHOW_REMINDER held.
            if (cursor.moveToFirst()) {
                valid = true;
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return valid;
    }

    /**
     * Check isInMyScheduleAndShowReminder exist in mSchedule
     *
     * @param scheduleID id of agenda (session)
     * @return true if exists otherwise false
     */
    public static boolean isInMyScheduleAndShowReminder(String scheduleID) {
        boolean isInMySchedule = false;
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            c = db.rawQuery(IS_IN_MYSCHEDULE_AND_SHOW_REMINDER, new String[]{scheduleID});
            // Used by insertMySchedules to keep the existing reminder choice for rows whose add_by
            // is "D".
            if (c.getCount() > 0) {
                isInMySchedule = true;
            } else {
                isInMySchedule = false;
            }
        } catch (DbException e) {
            isInMySchedule = false;
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return isInMySchedule;
    }

    /**
     * remove schedule ba scheduleId from the schedule list and update the DB accordinly
     *
     * @param scheduleID id of agenda (session)
     */
    public static void removeMySchedule(Activity activity, String scheduleID, boolean toPost) {
        SQLiteStatement stmt = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            stmt = db.compileStatement(REMOVE_MYSCHEDULE);
            int param = 1;
            stmt.bindString(param++, scheduleID);
            stmt.bindString(param, EventEdgeApplication.EVENT_ID);
            stmt.execute();
            if (toPost) {
                postMySchedule(scheduleID, "removeMySchedule", false);
            }
            AlarmUtil.checkNow(activity);
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }
    }

    /**
     * Inserts or replaces the schedule row with a NULL modified stamp, optionally queues it, then
     * awards bonus points and rechecks alarms. calEventID must be non-null: its length is read and
     * it is bound as a string. Pass "" when there is no calendar entry.
     */
    public static void addMySchedule(Activity context, String scheduleID, String modified, String calEventID, boolean toPost, boolean reminder) {
        SQLiteStatement stmt = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            stmt = db.compileStatement(ADD_TO_MYSCHEDULE);
            stmt.bindString(1, scheduleID);
            stmt.bindString(2, calEventID);

            stmt.bindNull(3);

            stmt.bindString(4, EventEdgeApplication.EVENT_ID);
            stmt.bindString(5, CommonUtil.toString(reminder));

            stmt.execute();
            if (toPost) {
                postMySchedule(scheduleID, "addMySchedule", calEventID.length() > 0);
            }
            CroutonUtil.consumeBonusPoints(context, 4);
            AlarmUtil.checkNow(context);
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }
    }

    /**
     * Builds the base request from AccountsAPI, adds a one-element "sessions" array, and queues it
     * under table "t_my_schedule" with the given method label. If the JSON put fails, the request
     * is still queued without sessions.
     */
    public static void postMySchedule(String scheduleID,
                                      String method, boolean calStatus) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        try {
            JSONArray sessions = new JSONArray();
            sessions.put(scheduleID);
            request.put("sessions", sessions);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        QueueDAO.addToQueue(request, "t_my_schedule", method);
    }

    /**
     * Unlike postMySchedule, this builds its JSON object directly, with the session id, device id,
     * event id, device key and app version. It is queued under table "event_agendas".
     */
    private static void postCheckIn(String scheduleID) {
        String methodName = "addCheckIn";
        JSONObject objdata = null;
        try {
            objdata = new JSONObject();
            JSONArray sessions = new JSONArray();
            sessions.put(scheduleID);
            objdata.put("sessions", sessions);
            objdata.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID);
            objdata.put("event_id", EventEdgeApplication.EVENT_ID);
            objdata.put("device_key", EventEdgeApplication.DEVICE_KEY);
            objdata.put("app_version", EventEdgeApplication.versionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        QueueDAO.addToQueue(objdata, "event_agendas", methodName);
    }

    /**
     * Check time clash which is already in mSchedule
     *
     * @param startTime start time to check
     * @param endTime   end time to check
     */
    public static boolean isTimeClashes(String startTime, String endTime) {
        boolean timeclash;
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String query = IS_TIME_CLASHES;
            // Bind order follows IS_TIME_CLASHES: start, start, end, start, end, then the event
            // id. The method returns true when the query yields any row.
            c = db.rawQuery(query, new String[]{startTime, startTime, endTime, startTime, endTime, EventEdgeApplication.EVENT_ID});
            if (c.getCount() > 0) {
                timeclash = true;
            } else {
                timeclash = false;
            }
        } catch (DbException e) {
            timeclash = false;
            e.printStackTrace();

        } finally {
            DatabaseUtil.closeResource(null, c);
        }

        return timeclash;
    }

    /**
     * get the note saved for a session
     *
     * @param sessionID id of agenda (session)
     * @return notes
     */
    public static String getNotes(String sessionID) {
        String notes = "";
        Cursor cur = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cur = db.rawQuery(GETNOTES, new String[]{sessionID});
            int count = cur.getCount();
            if (count > 0) {
                cur.moveToFirst();
                notes = cur.getString(cur.getColumnIndex("note"));
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cur);
        }
        return notes;
    }

    /**
     * Save an added notes againsta session (agenda)
     */
    public static void saveNotes(String notes, String sessionID) {
        SQLiteDatabase db;
        SQLiteStatement stmt = null;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            stmt = db.compileStatement(INSERTNOTES);
            stmt.bindString(1, notes);
            stmt.bindString(2, sessionID);
            stmt.bindString(3, EventEdgeApplication.EVENT_ID);
            stmt.execute();
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }
    }

    /**
     * get schedule start and end time for user choosen scheduleID
     *
     * @param scheduleID id of agenda (session)
     * @return string arrays start and end time
     */
    static String[] getScheduleTime(String scheduleID) {
        Cursor c = null;
        String[] data = new String[2];

        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            c = db.rawQuery(GET_SCHEDULE_DETAIL, new String[]{"" + scheduleID});

            c.moveToFirst();
            data[0] = (c.getString(c.getColumnIndex("start_time")));
            data[1] = (c.getString(c.getColumnIndex("end_time")));
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }

        return data;
    }

    /**
     * @return Hashmap contains category id against category color by default it will be grey (#999999) if not parseable
     */
    public static HashMap<String, Integer> getCatColors() {
        Cursor cursor = null;
        HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            // Passing null as the argument array is allowed because the query has no placeholders.
            cursor = db.rawQuery(GET_CAT_COLORS, null);
            Integer color;
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // Any parse failure, including a null or malformed code, falls back to
                        // grey. A category therefore always gets an entry.
                        color = Color.parseColor(cursor.getString(1));
                    } catch (Exception e) {
                        color = Color.parseColor("#999999");
                    }
                    hashMap.put(cursor.getString(0), color);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return hashMap;

    }

    /**
     * get user choosen schedule count
     *
     * @return no of schedule
     */
    static int getMyScheduleCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            cursor = db.rawQuery(GET_MYSC_COUNT, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return count;
    }

    /**
     * get scheduleTitle and date time by scheduleID
     *
     * @param scheduleID id of agenda (session)
     * @return scheduleTitle and date time by id
     */
    private static String[] getScheduleDetail(String scheduleID) {
        Cursor cursor = null;
        String[] array = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            cursor = db.rawQuery(GET_SCHEDULE_DETAIL, new String[]{"" + scheduleID});
            array = new String[2];
            cursor.moveToFirst();
            array[0] = (cursor.getString(cursor.getColumnIndex("agenda_title")));
            array[1] = (getDisplayTime(cursor.getString(cursor.getColumnIndex("start_time")), cursor.getString(cursor.getColumnIndex
                            ("end_time"))));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return array;
    }

    /**
     * get display date and time by startime and end time
     *
     * @param startTime startime
     * @param endTime   end time
     * @return date and time by id
     */
    private static String getDisplayTime(String startTime, String endTime) {
        String s;

        try {
            Date date = ScheduleDateUtil.getDBDate(startTime);
            String stdatestr = ScheduleDateUtil.getTimeDateLowercase(date);
            String fulldate = ScheduleDateUtil.getDisplayDate(date);
            String etdatestr = ScheduleDateUtil.getTimeDateLowercase(ScheduleDateUtil.getDBDate(endTime));
            s = stdatestr + " - " + etdatestr + " on " + fulldate;
        } catch (ParseException e) {
            e.printStackTrace();
            s = "";
        }

        return s;
    }

    /**
     * return scheduleName by id
     *
     * @param scheduleID id of event or session
     * @return title of event or session by id
     */
    static String getScheduleName(String scheduleID) {
        String name = "";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            cursor = db.rawQuery(GET_SCNAME, new String[]{"" + scheduleID});
            cursor.moveToFirst();
            name = (cursor.getString(0));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return name;
    }

    /**
     * Get ScheduleVO for particular id
     *
     * @param id id of event or session
     * @return ScheduleVO for id
     */
    static ScheduleVO getAgenda(String id) {
        ScheduleVO scheduleVO = null;
        String date;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            //To get the details of particular id value
            cursor = db.rawQuery(GET_AGENDA_VO, new String[]{id});

            //To convert as agenda vo
            if (cursor.moveToFirst()) {
                scheduleVO = new ScheduleVO();
                // 2 is only an initial capacity. The list grows with each extra category row.
                ArrayList<LableValue> categories = new ArrayList<>(2);
                long agendaId = cursor.getLong(cursor.getColumnIndex("agenda_id"));
                scheduleVO.setId(agendaId);
                String scheduleName = cursor.getString(cursor.getColumnIndex("agenda_title"));
                scheduleVO.setTitle(scheduleName);
                date = (cursor.getString(cursor.getColumnIndex("start_time")));
                scheduleVO.setStartTime(ScheduleDateUtil.getDBDate(date).getTime());
                scheduleVO.setStartTimeStr(date);
                date = cursor.getString(cursor.getColumnIndex("end_time"));
                scheduleVO.setEndTimeStr(date);
                scheduleVO.setEndTime(ScheduleDateUtil.getDBDate(date).getTime());

                if (cursor.getInt(cursor.getColumnIndex("checked_in")) == 0)
                    scheduleVO.setCheckedIn(false);
                else
                    scheduleVO.setCheckedIn(true);
                // A null featured value throws here. The catch below then returns the object
                // without categories.
                String feature = cursor.getString(cursor.getColumnIndex("featured"));
                if (feature.equalsIgnoreCase("Y"))
                    scheduleVO.setFeature(true);
                else
                    scheduleVO.setFeature(false);

                scheduleVO.setDate(getDisplayTime(cursor.getString(cursor.getColumnIndex("start_time")), cursor.getString(cursor
                                .getColumnIndex
                                        ("end_time"))));
                int columnCategoryId = cursor.getColumnIndex("category_id");
                int columnCategoryName = cursor.getColumnIndex("category_name");
                String catId = cursor.getString(columnCategoryId);
                String catName = cursor.getString(columnCategoryName);
                if (!TextUtils.isEmpty(catId) && !TextUtils.isEmpty(catName)) {
                    categories.add(new LableValue(catName, catId));
                }
                int columnLocationId = cursor.getColumnIndex("location_id");
                int columnLocationName = cursor.getColumnIndex("location_name");
                String locationId = cursor.getString(columnLocationId);
                String locationName = cursor.getString(columnLocationName);
                if (!TextUtils.isEmpty(locationId) && !TextUtils.isEmpty(locationName)) {
                    LableValue locations = new LableValue(locationName, locationId);
                    scheduleVO.setLocation(locations);
                }
                // Resumes at the second row. The first row's category was already added above, so
                // it is not read twice.
                if (cursor.moveToNext()) {
                    do {
                        catId = cursor.getString(columnCategoryId);
                        catName = cursor.getString(columnCategoryName);
                        if (!TextUtils.isEmpty(catId) && !TextUtils.isEmpty(catName)) {
                            categories.add(new LableValue(catName, catId));
                        }
                    } while (cursor.moveToNext());
                }
                scheduleVO.setCategories(categories);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return scheduleVO;
    }

    /**
     * To get the calendar ID for particular scheduleID
     *
     * @param id id valuse of event or session
     * @return id calendar id for particular event or date
     */
    static int getCalendarEventID(String id) {
        Cursor cursor = null;
        int eventID = -1;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // To get the calendar event id for particular schedule ID
            cursor = db.rawQuery(GET_CALENDER_EVENT_ID, new String[]{"" + id});

            if (cursor.moveToFirst()) {
                eventID = cursor.getInt(cursor.getColumnIndex("calendar_event_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return eventID;
    }

    /**
     * To get the id of the first calendar on the device
     *
     * @param context is the activity or activity reference in which it is referenced
     * @return Calendar ID, 1 if none is found or permission is missing
     */
    static int listSelectedCalendars(Context context) {
        int calId = 1;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            String[] projection = new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.NAME
            };

            Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI
                    , projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                calId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
            }
            DatabaseUtil.closeResource(null, cursor);
        }
        return calId;
    }


    /**
     * To create an entry for the agenda in the phone device calendar
     *
     * @param context Activity reference in which it is called
     * @return inserted event ID
     */
    static String makeNewCalendarEntry(Context context, final int calID, String agenda_id) {
        String lastPathSegment = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            ContentValues event;
            ScheduleVO scheduleVO = getAgenda(agenda_id);
            event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calID);
            event.put(CalendarContract.Events.TITLE, scheduleVO.getTitle());
            event.put(CalendarContract.Events.DESCRIPTION, scheduleVO.getDescription());
            if (scheduleVO.getLocation() != null)
                event.put(CalendarContract.Events.EVENT_LOCATION, scheduleVO.getLocation().getLable());
            // If a stored time cannot be parsed, the event is inserted without DTSTART and DTEND.
            try {
                event.put(CalendarContract.Events.DTSTART, ScheduleDateUtil.getDBDate(scheduleVO.getStartTimeStr()).getTime());
                event.put(CalendarContract.Events.DTEND, ScheduleDateUtil.getDBDate(scheduleVO.getEndTimeStr()).getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

            event.put(CalendarContract.Events.ALL_DAY, 0);
            event.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
            event.put(CalendarContract.Events.HAS_ALARM, 0);

            // The calendar provider needs a timezone for non-all-day events. The else branch puts
            // the older column names instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            } else {
                event.put("transparency", 0);
                event.put("visibility", 0);
            }
            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
            assert uri != null;
            lastPathSegment = uri.getLastPathSegment();
        }

        return lastPathSegment;
    }

    /**
     * To delete an entry from the phone device calendar
     *
     * @param context Activity reference in which it is called
     * @param entryID Entry ID that was inserted for Clear
     */
    static void deleteCalendarEntry(Context context, int entryID) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, entryID);
            context.getContentResolver().delete(eventUri, null, null);
        }
    }

    /**
     * To check whether the schedule is happening at the current event time
     *
     * @param scheduleID Schedule id for to be checked against is Happening
     * @return True or false for Ishappening now of scheduleid
     */
    static boolean isHappeningNow(String scheduleID) {
        Cursor cursor = null;
        boolean happening = false;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String query = IS_HAPPENING;
            cursor = db.rawQuery(query, new String[]{getEventCurrentTime(), scheduleID});
            if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
                happening = true;
            }
        } catch (Exception e) {
            happening = false;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return happening;
    }

    /**
     * To get the formatted notes for particular session alone id
     *
     * @param scheduleID schedule id to get the note
     * @return formatted notes for sessionID
     */
    static String getFormatedNote(String scheduleID) {
        Cursor cur = null;
        StringBuilder notes = new StringBuilder();
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cur = db.rawQuery(GETNOTES, new String[]{"" + scheduleID});
            int count = cur.getCount();
            if (count > 0) {

                cur.moveToFirst();

                //Get the session information and append it to notes
                String data[] = getScheduleDetail(scheduleID);
                // getScheduleDetail can return null, and iterating a null array throws. Only
                // DbException is caught here, so that exception propagates.
                for (String aData : data) {
                    notes.append(aData);
                    notes.append("\n");
                }

                //Update the Notes with user information
                notes.append("\n\n");
                notes.append(cur.getString(cur.getColumnIndex("note")));
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cur);
        }
        return notes.toString();
    }

    /**
     * To get the formatted notes for all the session available in agenda
     *
     * @return formatted notes of agenda
     */
    static String getAllFormatedNote() {
        Cursor cur = null;
        String data[];
        StringBuilder notes = new StringBuilder();
        try {
            SQLiteDatabase db;
            db = DatabaseUtil.getDatabaseInstance();
            cur = db.rawQuery(GETALLTNOTES, new String[]{EventEdgeApplication.EVENT_ID});

            int count = cur.getCount();
            if (count > 0) {

                cur.moveToFirst();

                for (int i = 0; i < count; i++) {
                    //Get sessions details and information and it to notes
                    data = getScheduleDetail(cur.getString(0));
                    for (String aData : data) {
                        notes.append(aData);
                        notes.append("\n");
                    }

                    //Update the Notes with user information
                    notes.append("\n\n");
                    notes.append(cur.getString(1));
                    notes.append("\n\n");
                    notes.append("---");
                    notes.append("\n\n");
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cur);
        }
        return notes.toString();
    }

    /**
     * get venue id by schedule id
     *
     * @param scheduleID id of agenda (session)
     * @return venu id by id
     */
    static String getVenueId(String scheduleID) {
        Cursor cur = null;
        String ids = "";
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cur = db.rawQuery(GET_VENUE_FOR_SCHEDULE, new String[]{"" + scheduleID});
            if (cur.moveToFirst()) {
                ids = cur.getString(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cur);
        }
        return ids;
    }

    /**
     * get sponsers by ids
     *
     * @param scheduleID id of agenda (session)
     * @return sponsers list by id
     */
    static List<SponsorVO> getSponsors(String scheduleID) {
        Cursor cur = null;
        List<SponsorVO> list = new ArrayList<SponsorVO>();

        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            //Get the list of sponsors available for particular schedule id
            cur = db.rawQuery(GET_SPONSOR_FOR_SCHEDULE, new String[]{"" + scheduleID});

            int count = cur.getCount();
            if (count > 0) {
                cur.moveToFirst();
                for (int i = 0; i < count; i++) {
                    SponsorVO vo = new SponsorVO();
                    vo.setSponsorImage(cur.getString(0));
                    vo.setSponsorWebsite(cur.getString(1));
                    vo.setSponsorID(cur.getString(2));
                    vo.setLabel(cur.getString(3));
                    list.add(vo);
                    cur.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cur);
        }

        return list;
    }

    /**
     * Method to fetch the sponser details from the db
     *
     * @param sponserID sponserID to retrieve the sponser details
     * @return SponserVO Object will return for sponser id
     */
    static SponsorVO getSponsorDetail(String sponserID) {
        Cursor cur = null;

        SponsorVO sponsorVO = new SponsorVO();

        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            //To get sponser detail for given sponser id
            cur = db.rawQuery(GET_SPONSER_DETAIL, new String[]{sponserID});

            if (cur.moveToFirst()) {
                sponsorVO.setSponsorID(sponserID);
                sponsorVO.setFeatureId(cur.getInt(cur.getColumnIndex("fk_feature_id")));
                //To Set Sponser number
                sponsorVO.setSponsorPhone(cur.getString(cur.getColumnIndex("sponsor_phone")));
                //To Set sponsor website
                sponsorVO.setSponsorWebsite(cur.getString(cur.getColumnIndex("sponsor_link")));
                //To Set sonser Email
                sponsorVO.setSponsorEmail(cur.getString(cur.getColumnIndex("sponsor_email")));
                sponsorVO.setLabel(cur.getString(cur.getColumnIndex("sponsor_name")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cur);
        }

        return sponsorVO;
    }

    /**
     * To mark the Schedule id as checked in and queue the check in for posting
     *
     * @param scheduleID scheduleID to be updated for checked in
     */
    static void checkIn(String scheduleID) {
        SQLiteDatabase db;
        SQLiteStatement stmt = null;

        try {
            db = DatabaseUtil.getDatabaseInstance();

            stmt = db.compileStatement(CHECK_IN_TO_AGENDA);

            stmt.bindString(1, scheduleID);
            stmt.execute();

            //To Post the Check in method values
            postCheckIn(scheduleID);

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
        }
    }

    /**
     * To get the Current Event Time
     *
     * @return Current Event time
     */
    public static String getEventCurrentTime() {
        return getEventCurrentTime(EventEdgeApplication.EVENT_ID);
    }

    static Date getEventCurrentDate() throws ParseException {
        return getEventCurrentDate(EventEdgeApplication.EVENT_ID);
    }

    /**
     * Formats now in the event zone, then parses it back through DateUtil. The Date keeps the
     * event's wall-clock fields.
     */
    private static Date getEventCurrentDate(String eventId) throws ParseException {
        return DateUtil.getDBDate(getEventCurrentTime(eventId));
    }

    /**
     * An empty setting leaves the shared formatter's zone unchanged. That zone is the one set by
     * the previous call, or the default zone if none was ever set. An unknown zone id gives GMT,
     * which is how TimeZone.getTimeZone behaves.
     */
    public static String getEventCurrentTime(String eventId) {
        Calendar calendar = Calendar.getInstance();
        String timezoneSetting = EventSettings.getString("event_timezone", eventId);
        if (!TextUtils.isEmpty(timezoneSetting)) {
            TimeZone timezone = TimeZone.getTimeZone(timezoneSetting);
            calendar.setTimeZone(timezone);
            eventDateFormat.setTimeZone(timezone);
        }
        calendar.setTime(new Date());
        return eventDateFormat.format(calendar.getTime());
    }

    /**
     * The zone is set on every call. An empty or unknown server_timezone setting gives GMT.
     */
    public static String getServerCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        TimeZone timezone = TimeZone.getTimeZone(EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID));
        serverDateFormat.setTimeZone(timezone);
        return serverDateFormat.format(calendar.getTime());
    }

    /**
     * Pre deletion method to delete the calendar entry and mychedule
     *
     * @param context activity reference where it is called
     * @param eventId eventID to be deleted with calendar entries
     */
    public static void clearMyScheduleData(Context context, String eventId) {
        ScheduleDAO.clearDeviceCalendarEvents(context, eventId);

        SQLiteDatabase db;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            db.delete("t_my_schedule", "fk_event_id=?", new String[]{eventId});
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * To delete the entries from device calendar
     *
     * @param context normal activity reference
     * @param eventId eventId to be cleared
     */
    public static void clearDeviceCalendarEvents(Context context, String eventId) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = null;

            SQLiteDatabase db;
            try {
                db = DatabaseUtil.getDatabaseInstance();
                String query;
                if (!TextUtils.isEmpty(eventId)) {
                    query = "SELECT calendar_event_id FROM t_my_schedule WHERE fk_event_id=?";
                    cursor = db.rawQuery(query,
                                    new String[]{eventId});
                } else {
                    query = "SELECT calendar_event_id FROM t_my_schedule";
                    cursor = db.rawQuery(query, null);
                }

                if (cursor.moveToFirst()) {
                    do {

                        try {
                            long id = cursor.getLong(0);
                            // Rows stored with "" read as 0 and are skipped. A failed delete is
                            // logged, and the loop continues with the next row.
                            if (id > 0) {
                                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
                                context.getContentResolver().delete(eventUri, null, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } while (cursor.moveToNext());
                }
            } catch (DbException e) {
                e.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }
        }
    }

    /**
     * To get the notes for particular selected session ID
     *
     * @param scheduleID scheduleID which required to get notes
     * @return Notes and description available in phone in notes section
     */
    static ContentValues getNoteForSession(String scheduleID) {
        Cursor cursor = null;
        ContentValues contentValues = null;

        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_NOTES_FOR_SESSION,
                            new String[]{String.valueOf(scheduleID)});
            if (cursor.moveToFirst()) {
                contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return contentValues;
    }

    /**
     * get reminder time interval in minutes for myscheduled selected time
     *
     * @return remined time from preference otherwise default "5" if no reminder is chosen
     */
    static String getReminderInterval() {
        try {
            int reminderChoice = EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication
                    .EVENT_ID, 0);
            if (reminderChoice != 0) {
                return String.valueOf(((AlarmUtil.getTimeDifference() / 60L) / 1000L));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "5";
    }

    static void removeAlertNotification(Context context, String scheduleID) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent ii = new Intent(context, Receivers.class);
        // Cancelling only works if the PendingIntent matches the one used when scheduling: the
        // same Receivers component and the agenda id as request code. Extras play no part in
        // the match. scheduleID must parse as an int, or NumberFormatException is thrown.
        PendingIntent pi = PendingIntent.getBroadcast(context, Integer.parseInt(scheduleID), ii, 0);
        am.cancel(pi);
    }

    /**
     * To Store the My schedule list to the agenda list
     */
    public static void insertMySchedules(Context context, JSONArray myScArray) {
        SQLiteStatement stmt = null;
        SQLiteStatement deleteStmt = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            stmt = db.compileStatement(INSERT_MYSCHEDULE);
            deleteStmt = db.compileStatement(DELETE_MYSCHEDULE);
            String status;
            String agendaId;
            boolean shouldRemind = false;
            // Looked up once for the whole batch. Without calendar permission this yields 1.
            int calendarID = listSelectedCalendars(context);

            int reminderChoice = EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication
                    .EVENT_ID, 0);
            for (int i = 0; i < myScArray.length(); i++) {
                JSONObject obj = myScArray.optJSONObject(i);
                status = obj.optString("status");
                // "0" stands in when fk_agenda_id is absent.
                agendaId = obj.optString("fk_agenda_id", "0");
                if (status.equalsIgnoreCase("D")) {
                    try {
                        // The id is read before the row is deleted, because the delete removes the
                        // only stored link to the calendar entry.
                        if (getCalendarEventID(agendaId) > 0)
                            ScheduleDAO.deleteCalendarEntry(context, getCalendarEventID(agendaId));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    deleteStmt.clearBindings();
                    deleteStmt.bindString(1, agendaId);
                    deleteStmt.bindString(2, obj.optString("fk_event_id"));
                    deleteStmt.bindString(3, obj.optString("fk_app_group_id"));
                    deleteStmt.execute();
                } else {

                    // An absent add_by counts as "D". For "D" rows the existing local reminder
                    // flag is kept. Any other value follows the global reminder preference.
                    final String addedBy = obj.optString("add_by", "D");
                    if (addedBy.equals("D")) {
                        shouldRemind = ScheduleDAO.isInMyScheduleAndShowReminder(agendaId);
                    } else {
                        if (reminderChoice != 0) {
                            shouldRemind = true;
                        } else {
                            shouldRemind = false;
                        }
                    }
                    String calEventID = null;
                    try {
                        // This runs before the upsert, so it sees the previous row. A calendar
                        // entry is replaced only when one already existed. New items get "" stored
                        // as their calendar event id.
                        if (getCalendarEventID(agendaId) > 0) {
                            deleteCalendarEntry(context, getCalendarEventID(agendaId));
                            if (calendarID > 0) {
                                calEventID = makeNewCalendarEntry(context, calendarID, agendaId);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Binds in INSERT_MYSCHEDULE column order. A missing app group becomes "-1",
                    // and any other missing field becomes "".
                    int param = 1;
                    stmt.bindString(param++, agendaId);
                    stmt.bindString(param++, obj.optString("modified"));
                    stmt.bindString(param++, obj.optString("fk_event_id"));
                    stmt.bindString(param++, obj.optString("fk_app_group_id", "-1"));
                    stmt.bindString(param++, addedBy);
                    stmt.bindString(param++, CommonUtil.toString(shouldRemind));
                    if (!TextUtils.isEmpty(calEventID)) {
                        stmt.bindString(param, calEventID);
                    } else {
                        // Here param is already 7, so both branches fill the calendar_event_id
                        // slot.
                        stmt.bindString(7, "");
                    }
                    stmt.execute();
                    // Cleared after each execute so the next item cannot reuse stale values.
                    stmt.clearBindings();
                }
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
            DatabaseUtil.closeResource(deleteStmt, null);
        }
    }

    /**
     * Mirrors server check-ins. Status "D" deletes the agenda's check-in row, and any other status
     * inserts or replaces it with the type and modified stamp.
     */
    public static void insertCheckIn(JSONArray array) {

        SQLiteDatabase db;
        SQLiteStatement stmt = null;
        SQLiteStatement deleteStmt = null;

        try {
            db = DatabaseUtil.getDatabaseInstance();
            stmt = db.compileStatement(INSERT_TO_MYCHECK_IN);
            deleteStmt = db.compileStatement(DELETE_MYCHECK_IN);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj.optString("status").equalsIgnoreCase("D")) {
                    deleteStmt.clearBindings();
                    deleteStmt.bindString(1, obj.optString("fk_agenda_id"));
                    deleteStmt.execute();
                } else {

                    stmt.clearBindings();
                    stmt.bindString(1, obj.optString("fk_agenda_id"));
                    stmt.bindString(2, obj.optString("check_in_type"));
                    stmt.bindString(3, obj.optString("modified"));
                    stmt.execute();
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stmt, null);
            DatabaseUtil.closeResource(deleteStmt, null);
        }
    }

    /**
     * Check to see if there is a note on this session.
     *
     * @return true when a note is attached to the session
     */
    static boolean isAlreadyNoteAdded(String sessionId, String eventId) {
        boolean noteExists;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(IS_ALREADY_NOTE_ADDED, new String[]{sessionId, eventId});
            noteExists = cursor.moveToFirst();
        } catch (DbException e) {
            noteExists = false;
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return noteExists;
    }
}
