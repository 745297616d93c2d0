/*
 * Handles a geofence alarm broadcast. It reads the message and the event, row, connection and
 * geofence ids from the extras into fields, and replaces the message with the stored entry or exit
 * text when there is one. The user is alerted only when logged in for that event and the
 * connection is still active. When the app's own activity is on top in the foreground for the same
 * event, DialogActivity shows the message; otherwise a system notification does. Either way it
 * then stamps the message-board row with server time and queues a notifyGeofence request. The
 * fields carry each broadcast's values from onReceive into the helpers.
 */
package com.ralnevel.android.eventedge.geofence;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.eventedge.world_food2017.SplashScreen2;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GeofenceAlarmReceiver extends BroadcastReceiver
{
    /**
     * Set in onReceive for each broadcast and read by appStatus, addRequestToQueue and
     * displayNotification.
     */
    private String notificationString;
    private String eventId;
    private String rawId;
    private String connectionId;
    private String geoFenceId;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try{
            if (intent.getExtras() != null)
            {
                notificationString = intent.getStringExtra( "geofenceMessage" );
                String featureId = intent.getStringExtra( "featureId" );
                eventId = intent.getStringExtra( "event_id" );
                rawId = intent.getStringExtra( "rawId" );
                connectionId = intent.getStringExtra( "ConnectionId" );
                geoFenceId = intent.getStringExtra( "geofenceId" );
                // The stored entry or exit message overrides the geofenceMessage extra; an
                // entry-and-exit connection (type 2) has none, so its extra stays.
                String storedMessage = GeoFenceDAO.getGeofenceDetail( connectionId, geoFenceId, eventId );
                if (storedMessage != null) notificationString = storedMessage;
                appStatus(context, eventId,featureId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    private void appStatus(Context context, String eventId,String featureId){
        if(EventPreferenceUtil.getBoolean("logged_in",eventId) && GeoFenceDAO.isGeoFenceActive( connectionId, eventId, geoFenceId, rawId )){
            Log.d(GeofenceTransitionsIntentService.TAG, new Date()+" - Receiver-> " + notificationString);
            ActivityManager am = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
            // Only the top task is requested; its top activity decides between the in-app dialog
            // and a notification.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = (taskInfo == null || taskInfo.isEmpty()) ? null : taskInfo.get(0).topActivity;
            Log.d("current task :", "CURRENT Activity ::" + componentInfo);


            // The dialog path needs a known top activity from this package, the foreground flag
            // set, and a non-empty active event equal to the alarm's event.
            if(componentInfo != null && EventEdgeApplication.isInForeground && componentInfo.getPackageName().equalsIgnoreCase(EventEdgeApplication.PACKAGE_NAME) && !TextUtils.isEmpty(EventEdgeApplication.EVENT_ID) && EventEdgeApplication.EVENT_ID.equals(eventId)){

                Intent intent = new Intent(context, DialogActivity.class);
                intent.putExtra("agendatitle", notificationString);
                intent.putExtra("eventID", eventId);
                // NEW_TASK is needed because a receiver context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);

            }else{

                // The connection id doubles as the notification id, so a repeat alarm for the same
                // connection replaces its notification. A non-numeric id throws here, and
                // onReceive's catch then skips the update and queueing.
                displayNotification(context, Integer.parseInt(connectionId));

            }
            // Runs on both paths, after the user has been alerted.
            MsgBoardDAO.updateGeofecneMessage( rawId, GeoFenceDAO.getServerCurrentTimeIn24HourFormat() );
            addRequestToQueue( eventId );
        }
    }

    /**
     * Extends the base request JSON for the event with the server-time post_time and this
     * connection id, then queues it under notifyGeofence. Failures are printed and not rethrown.
     */
    private void addRequestToQueue(String eventId){
        try{
            JSONObject jsonObject = AccountsAPI.getEERequestJSONObject( eventId );
            jsonObject.put( "post_time", GeoFenceDAO.getServerCurrentTimeIn24HourFormat() ).put("connection_id", connectionId);
            QueueDAO.addToQueue( jsonObject,"event_chat_messages","notifyGeofence");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * reqCode is the notification id, and notificationString from onReceive is the body. Tapping
     * opens the splash screen in a fresh task with redirect policy 9 for this event.
     */
    public void displayNotification(Context context,int reqCode ){

        Intent notifyIntent = new Intent(context, SplashScreen2.class);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifyIntent.putExtra("eventID",eventId);
        notifyIntent.putExtra("redirect_policy", 9);

        // The request code is the numeric event id plus a fixed offset, so each event has its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes that event's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(eventId)+2131165362, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String contentTitle = context.getString(R.string.application_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentText(notificationString)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle style=new NotificationCompat.BigTextStyle();
        style.bigText(notificationString);
        style.setBigContentTitle(contentTitle);
        builder.setStyle(style);

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        notificationmanager.notify(reqCode, notification);
    }

}
