/*
 * Reads geofence data for the current event from the local SQLite tables event_geofencing_masters
 * and event_geofencing_connections, joined on geofence id and limited to rows with status 'A' in
 * both. getGeofences turns connections into Play Services Geofence objects whose request id is the
 * connection id. checkForValidGeofence, isGeoFenceActive and getGeofenceDetail look those
 * connection ids back up when a transition fires. Current time for start_time/end_time checks is
 * formatted in the server timezone from event settings through one shared SimpleDateFormat. Query
 * methods close their cursor in finally, except checkForValidGeofence, which returns the open
 * cursor to its caller.
 */
package com.ralnevel.android.eventedge.geofence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GeoFenceDAO {

    /**
     * Counts active connections whose connection and master rows both belong to the event; the
     * same event id is bound to both ? marks.
     */
    private static final String GET_GEOFENCE_COUNT = "SELECT  COUNT(connection_id) AS count "
            + "FROM event_geofencing_masters egm, event_geofencing_connections egc WHERE egc.fk_geofence_id = egm.geofence_id"
            + " AND  egc.fk_event_id = ? AND egm.fk_event_id = ? AND  egm.status = 'A' AND  egc.status = 'A' ";

    /**
     * Bind order is rowId, eventId, eventId, geofenceId, connectionId, matching isGeoFenceActive's
     * argument array.
     */
    private static final String IS_GEOFENCE_ACTIVE = "SELECT COUNT(*) FROM event_geofencing_connections egc, event_geofencing_masters egm "
            + "WHERE egc.fk_geofence_id = egm.geofence_id AND egc.row_id = ? AND egc.fk_event_id = ? AND egm.fk_event_id = ? AND egc.status = 'A' AND  "
            + "egm.status = 'A' AND  egc.fk_geofence_id = ? AND egc.connection_id = ? ";

    /**
     * The third parameter is the modified marker from CommonsDAO, so only connections changed
     * after it are returned.
     */
    private static final String GET_GEOFENCE = "SELECT  connection_id, name, latitude, longitude, radius,type,end_time "
            + "FROM event_geofencing_masters egm, event_geofencing_connections egc WHERE egc.fk_geofence_id = egm.geofence_id "
            + "AND  egc.fk_event_id = ? AND egm.fk_event_id = ? AND  egm.status = 'A' AND  egc.status = 'A' AND egc.modified > ? ";

    /**
     * The # is replaced with one ? per connection id at run time. The bind order is the current
     * server time, then the ids, then the transition type. A connection of type 2 matches either
     * transition.
     */
    private static final String CHECK_FOR_VALID_GEOFENCE = "SELECT connection_id,fk_feature_id,row_id,entry_msg,exit_msg, type,delay,egc.fk_event_id, fk_geofence_id FROM event_geofencing_masters egm, event_geofencing_connections egc "
            + "WHERE egc.fk_geofence_id = egm.geofence_id AND  egc.status = 'A' AND egm.status = 'A' AND ? BETWEEN start_time AND end_time AND egc.connection_id IN (#) AND (egc.type = ? OR egc.type = 2 ) ";

    /**
     * Returns both messages plus the type; getGeofenceDetail picks the column by type.
     */
    private static final String GET_GEOFENCE_DETAIL = "select entry_msg,exit_msg, type "
            + "FROM event_geofencing_connections egc, event_geofencing_masters egm WHERE  egc.fk_geofence_id = egm.geofence_id and egc.status = 'A' "
            + "and egm.status = 'A' and connection_id = ? and fk_geofence_id = ? and egc.fk_event_id = ?";

    /**
     * Shared by every call to getServerCurrentTimeIn24HourFormat; a timezone set on it persists
     * into later calls.
     */
    private static SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



    /**
     * Returns how many rows GET_GEOFENCE yields, meaning active connections modified after the
     * marker. getGeofenceCount instead counts all active connections. Yields 0 on an empty result
     * or any exception.
     */
    public static int getGeofencesCnt()
    {
        int result = 0;
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery( GET_GEOFENCE, new String[] { EventEdgeApplication.EVENT_ID , EventEdgeApplication.EVENT_ID , CommonsDAO.getModified( "event_geofencing_connections" ) } );
            if ((cursor != null) && (cursor.moveToFirst()))
            {
                // getCount is the total row count of the cursor, not just the first row.
                result = cursor.getCount();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace( );
        }
        finally
        {
            DatabaseUtil.closeResource( null, cursor );
        }
        return result;
    }






    /**
     * Builds one Geofence per active, recently modified connection whose end time is still ahead.
     * Returns null when there are no rows, when every row was skipped, or when an exception aborts
     * the loop.
     */
    static ArrayList<Geofence> getGeofences()
    {
        ArrayList<Geofence> mGeofenceList = null;
        Geofence.Builder builder = null;
        Cursor cursor = null;
        try
        {


            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String[] selectionArgs = new String[] { EventEdgeApplication.EVENT_ID , EventEdgeApplication.EVENT_ID , CommonsDAO.getModified( "event_geofencing_connections" ) };
            cursor = db.rawQuery( GET_GEOFENCE, selectionArgs );
            if ((cursor != null) && (cursor.moveToFirst()))
            {
                mGeofenceList = new ArrayList<Geofence>(cursor.getCount());
                cursor.moveToFirst();
                int COLUMN_GEOFENCE_CONNECTION_ID = cursor.getColumnIndex( "connection_id" );
                int COLUMN_GEOFENCE_LATITUDE = cursor.getColumnIndex( "latitude" );
                int COLUMN_GEOFENCE_LONGITUDE = cursor.getColumnIndex( "longitude" );
                int COLUMN_GEOFENCE_RADIUS = cursor.getColumnIndex( "radius" );
                int COLUMN_GEOFENCE_END_TIME = cursor.getColumnIndex( "end_time" );
                int COLUMN_GEOFENCE_TRANSITION_TYPE = cursor.getColumnIndex( "type" );

                do
                {
                    // Example: an end time one hour ahead gives 3,600,000 ms. One an hour past
                    // gives -3,600,000 and is skipped. A parse failure returns 0, which passes the
                    // check below.
                    long expiration = getExpirationTime( cursor.getString( COLUMN_GEOFENCE_END_TIME ) );
                    // an end time already past would read as never expiring
                    if (expiration < 0)
                    {
                        // In a do-while, continue jumps to the moveToNext condition, so skipping a
                        // row still advances the cursor.
                        continue;
                    }
                    builder = new Geofence.Builder().setRequestId( cursor.getString( COLUMN_GEOFENCE_CONNECTION_ID ) ).setCircularRegion( cursor.getDouble( COLUMN_GEOFENCE_LATITUDE ),
                            cursor.getDouble( COLUMN_GEOFENCE_LONGITUDE ), cursor.getFloat( COLUMN_GEOFENCE_RADIUS ) )
                            .setExpirationDuration( expiration );

                    // type: 0 = enter, 1 = exit, 2 = both
                    if (cursor.getInt( COLUMN_GEOFENCE_TRANSITION_TYPE ) == 2)
                    {
                        builder.setTransitionTypes( Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT );
                    }
                    else if (cursor.getInt( COLUMN_GEOFENCE_TRANSITION_TYPE ) == 0)
                    {
                        builder.setTransitionTypes( Geofence.GEOFENCE_TRANSITION_ENTER );
                    }
                    else if (cursor.getInt( COLUMN_GEOFENCE_TRANSITION_TYPE ) == 1)
                    {
                        builder.setTransitionTypes( Geofence.GEOFENCE_TRANSITION_EXIT );
                    }
                    // A type outside 0, 1 and 2 reaches build with no transition types set.
                    mGeofenceList.add( builder.build() );
                } while (cursor.moveToNext());
                // An empty list here means every row was skipped as expired; callers get null
                // instead.
                if (mGeofenceList.isEmpty())
                {
                    mGeofenceList = null;
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace( );
        }
        finally
        {
            DatabaseUtil.closeResource( null, cursor );
        }


        return mGeofenceList;
    }



    /**
     * Appends the event timezone setting to end_time and parses the result with
     * DateUtil.getFullDate. Returns the milliseconds from now until then, negative if already
     * past. A ParseException leaves 0; other exceptions propagate to the caller's catch.
     */
    private static long getExpirationTime(String end_date)
    {
        long expirationTime = 0;
        Date ed;
        try
        {

            ed = DateUtil.getFullDate( end_date + " " + EventSettings.getString( "event_timezone", EventEdgeApplication.EVENT_ID ) );
            Date date = new Date();
            expirationTime = ed.getTime() - date.getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace( );
        }
        return expirationTime;
    }

    /**
     * Get count of geofences
     */
    public static int getGeofenceCount()
    {
        Cursor cursor = null;
        int count = 0;
        try
        {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Counts every active connection for the current event regardless of modified time;
            // stays 0 if the query fails.
            cursor = db.rawQuery( GET_GEOFENCE_COUNT, new String[] { EventEdgeApplication.EVENT_ID , EventEdgeApplication.EVENT_ID } );
            if (cursor.moveToFirst())
            {
                count = cursor.getInt( 0 );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace( );
        }
        finally
        {
            DatabaseUtil.closeResource( null, cursor );
        }
        return count;
    }

    /**
     * Returns connections whose window contains the current server time and whose type matches
     * transitionType or is 2. The cursor is left open for the caller to close, and is null if an
     * exception occurs.
     */
    static Cursor checkForValidGeofence(ArrayList<String> geoFenceIds, int transitionType)
    {
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            // one bound parameter per geofence id
            StringBuilder placeholders = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();
            // Added first because the time is the first ? in the SQL, before the IN list.
            args.add( getServerCurrentTimeIn24HourFormat() );
            // Example: ids "12" and "15" give "?, ?" and args [time, "12", "15", type].
            for (String id : geoFenceIds)
            {
                if (placeholders.length() > 0)
                {
                    placeholders.append( ", " );
                }
                placeholders.append( "?" );
                args.add( id );
            }
            args.add( String.valueOf( transitionType ) );
            String sql = CHECK_FOR_VALID_GEOFENCE.replace( "#", placeholders );
            cursor = db.rawQuery( sql, args.toArray( new String[0] ) );

        }
        catch (Exception e)
        {
            e.printStackTrace( );
        }
        return cursor;
    }

    /**
     * True only when the joined count is above zero. A null cursor, an empty cursor, a zero count
     * or an exception all give false. finally closes the cursor even on the early returns.
     */
    static boolean isGeoFenceActive(String connectionId, String eventid, String geofenceId, String rowId)
    {
        boolean isActive = false;
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery( IS_GEOFENCE_ACTIVE, new String[] { rowId, eventid, eventid, geofenceId, connectionId } );
            if (cursor == null)
            {
                return isActive;
            }
            else if (!cursor.moveToFirst() || cursor.getInt( 0 ) == 0)
                return isActive;
            else
                return true;
        }
        catch (Exception e)
        {

            e.printStackTrace( );
        }
        finally
        {
            DatabaseUtil.closeResource( null, cursor );
        }
        return isActive;
    }

    /**
     * Formats now as yyyy-MM-dd HH:mm:ss. If the event's server_timezone setting is empty, the
     * formatter keeps whatever zone it last had, initially the device default.
     */
    static String getServerCurrentTimeIn24HourFormat()
    {

        Calendar calendar = Calendar.getInstance();
        String serverTimezone = EventSettings.getString( "server_timezone", EventEdgeApplication.EVENT_ID );
        if (!TextUtils.isEmpty( serverTimezone ))
        {
            TimeZone timezone = TimeZone.getTimeZone( serverTimezone );
            serverDateFormat.setTimeZone( timezone );
        }

        return serverDateFormat.format( calendar.getTime() );
    }

    /**
     * Returns the entry or exit message of the geofence connection, depending on its type.
     */
    public static final String getGeofenceDetail(String connectionId, String geofenceId, String eventId) {
        Cursor cursor = null;
        String message = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_GEOFENCE_DETAIL, new String[]{connectionId, geofenceId, eventId});
            if (cursor.moveToFirst())
            {
                // Type 0 yields entry_msg and type 1 exit_msg. Type 2 or no matching row leaves
                // null. Only DbException is caught here; other exceptions reach the caller.
                if (cursor.getInt(2) == 0) {
                    message = cursor.getString(0);
                } else if (cursor.getInt(2) == 1) {
                    message = cursor.getString(1);
                }
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
        finally
        {
            DatabaseUtil.closeResource( null, cursor );
        }
        return message;
    }
}
