/*
 * Turns geofence enter and exit events into delayed alarms. When the feature check passes,
 * onHandleIntent reads the GeofencingEvent, collects the request ids of the triggered geofences
 * and asks GeoFenceDAO for matching connection rows. For each row, getGeofenceNotificationString
 * picks the entry or exit message from the row's type and the current transition. A non-empty
 * message is scheduled as a one-shot RTC_WAKEUP broadcast to GeofenceAlarmReceiver after the row's
 * delay. The transition is kept in a field, so onHandleIntent must set it before the message
 * helper reads it.
 */
package com.ralnevel.android.eventedge.geofence;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();
    private AlarmManager alarmManager;
    private PendingIntent pi;
    /**
     * Written per intent in onHandleIntent and read by getGeofenceNotificationString;
     * IntentService handles intents one at a time on its worker thread, so the value belongs to
     * the intent in progress.
     */
    private int geofenceTransition;

    // ENTER =1,EXIT=2
    private static final int ENTER = 1;

    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "GeofenceTransitionsIntentService started");

        // All geofence handling is skipped unless CommonsDAO.hasFeature(41) is true; the intent is
        // then dropped after only the start log.
        if (CommonsDAO.hasFeature(41)) {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // A failed event is logged with a readable message, and no alarms are set.
            if (geofencingEvent.hasError()) {
                String errorMessage = GeofenceErrorMessages.getErrorString(this,
                        geofencingEvent.getErrorCode());
                Log.e(TAG, errorMessage);
                return;
            }

            // Get the transition type.
            geofenceTransition = geofencingEvent.getGeofenceTransition();
            // Any value other than ENTER is logged as Exit here, before the type is checked below.
            Log.d(TAG, geofenceTransition == ENTER ? "Enter" : "Exit");

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                    || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                // Get the geofences that were triggered. A single event can
                // trigger
                // multiple geofences.
                List<Geofence> triggeringGeofences = geofencingEvent
                        .getTriggeringGeofences();

                // Look up the connections for the triggered geofences.
                Cursor cursor = getGeofenceTransitionDetails(this,
                        geofenceTransition, triggeringGeofences);

                // A null or empty cursor schedules nothing; otherwise each row is handled in turn.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String geofenceTransitionDetails = getGeofenceNotificationString(cursor);

                        // Rows whose message is null or empty get no alarm but are still logged
                        // below; this includes an unknown type, which yields "".
                        if (!TextUtils.isEmpty(geofenceTransitionDetails)) {
                            Log.d(TAG, new Date() + "");
                            Date startDate = new Date();
                            // The delay column is read as seconds and scaled to milliseconds, so a
                            // delay of 90 puts the alarm 90000 ms after now.
                            Date afterAddingDelay = new Date(startDate.getTime()
                                    + cursor.getLong(cursor
                                    .getColumnIndex("delay")) * 1000);

                            // The receiver gets the message plus the row's feature, event, row,
                            // connection and geofence ids as string extras.
                            Intent i = new Intent(this,
                                    GeofenceAlarmReceiver.class);
                            i.putExtra("geofenceMessage",
                                    geofenceTransitionDetails);
                            i.putExtra(

                                    "featureId",

                                    cursor.getString(cursor
                                            .getColumnIndex("fk_feature_id")));

                            i.putExtra(

                                    "event_id",

                                    cursor.getString(cursor
                                            .getColumnIndex("fk_event_id")));

                            i.putExtra("rawId",

                                    cursor.getString(cursor
                                            .getColumnIndex("row_id")));

                            i.putExtra("ConnectionId", cursor
                                    .getString(cursor
                                            .getColumnIndex("connection_id")));

                            i.putExtra("geofenceId", cursor
                                    .getString(cursor
                                            .getColumnIndex("fk_geofence_id")));
                            // Using connection_id as the request code gives each connection its
                            // own PendingIntent, so alarms for different rows do not replace one
                            // another. A second match for the same connection reuses that
                            // PendingIntent: FLAG_UPDATE_CURRENT swaps in the new extras, and
                            // AlarmManager.set replaces the earlier alarm.
                            pi = PendingIntent.getBroadcast(
                                    this,
                                    cursor.getInt(cursor
                                            .getColumnIndex("connection_id")),
                                    i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);


                            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm
                            // fires.
                            alarmManager.set(
                                    AlarmManager.RTC_WAKEUP,
                                    afterAddingDelay
                                            .getTime(), pi);

                        }
                        Log.i(TAG, String.valueOf(geofenceTransitionDetails));

                    } while (cursor.moveToNext());

                }
                // Closed after the loop, whether or not any rows were found.
                if (cursor != null) {
                    cursor.close();
                }

            } else {
                // Log the error.
                Log.e(TAG,
                        getString(R.string.geofence_transition_invalid_type,
                                geofenceTransition));
            }
        }
    }

    /**
     * Looks up the connections configured for the triggered geofences.
     *
     * @param context                The app context.
     * @param geofenceTransition     The ID of the geofence transition.
     * @param triggeringGeofences    The geofence(s) triggered.
     * @return A cursor over the matching connections.
     */
    private Cursor getGeofenceTransitionDetails(Context context,
                                                int geofenceTransition, List<Geofence> triggeringGeofences) {

        // Geofence request ids are the keys passed to the DAO; an event that triggers two
        // geofences sends both ids in one call.
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<String>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }

        // The transition is passed as 0 for ENTER and 1 for any other value; here that can only be
        // EXIT, because onHandleIntent filters the type first.
        return GeoFenceDAO.checkForValidGeofence(triggeringGeofencesIdsList, geofenceTransition == ENTER ? 0 : 1);
    }

    /**
     * Chooses the text by the row's type column. Type 2 uses entry_msg or exit_msg according to
     * the current transition, type 0 always uses entry_msg and type 1 always uses exit_msg,
     * whichever transition fired. Any other type returns an empty string, which the caller treats
     * as nothing to schedule.
     */
    private String getGeofenceNotificationString(Cursor cursor) {
        /** Entry and Exit Notifications **/
        if (cursor.getInt(cursor.getColumnIndex("type")) == 2) {

            // Reads the field set in onHandleIntent, so it must be called after that assignment.
            if (geofenceTransition == ENTER) {
                return cursor.getString(cursor
                        .getColumnIndex("entry_msg"));
            } else {
                return cursor.getString(cursor
                        .getColumnIndex("exit_msg"));
            }

        }

        /** Enter Notifications Only **/
        else if (cursor.getInt(cursor.getColumnIndex("type")) == 0) {

            return cursor.getString(cursor
                    .getColumnIndex("entry_msg"));

        }

        /** Exit Notifications Only **/
        else if (cursor.getInt(cursor.getColumnIndex("type")) == 1) {


            return cursor.getString(cursor
                    .getColumnIndex("exit_msg"));

        }
        return "";
    }

}
