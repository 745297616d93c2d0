/*
 * Turns beacon broadcasts into either an in-app dialog or a system notification. onReceive passes
 * any positive major number as a message to a Handler, which calls showDialog(). showDialog()
 * looks up the beacon in the application's shared beacon list and loads its detail. It acts only
 * when the beacon's entered or exited flag matches the detail's nav_type. It marks the beacon
 * notified, chooses the enter or exit message, and shows a dialog activity while the app is in the
 * foreground, or posts a notification otherwise.
 */
package com.ralnevel.android.eventedge.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.eventedge.world_food2017.SplashScreen2;
import com.ralnevel.android.storage.SharedPreferenceUtil;

public class BeaconBroadcastReceiver extends BroadcastReceiver {

    public static final String EXTRA_BEACON_MAJOR = "extra_beacon_major";
    /**
     * BROADCAST_ACTION is a compile-time constant, so its value is already set here even though it
     * is declared below.
     */
    public static IntentFilter intentFilter = new IntentFilter(BeaconBroadcastReceiver.BROADCAST_ACTION);
    public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.BEACON";
    private static final int MSG_SHOW_BEACON_DIALOG = 10;

    /**
     * This constructor-supplied context is used for activities, strings and notifications. The
     * context passed to onReceive is not used.
     */
    private Context context;

    public BeaconBroadcastReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int major = intent.getIntExtra(EXTRA_BEACON_MAJOR, 0);
        // A missing extra reads as 0, so broadcasts without a major are ignored.
        if (major > 0) {
            Message m = Message.obtain();
            m.what = MSG_SHOW_BEACON_DIALOG;
            m.arg1 = major;
            handler.sendMessage(m);
        }
    }


    /**
     * A Handler built with no Looper binds to the thread that creates the receiver, so that thread
     * must have a Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SHOW_BEACON_DIALOG:
                    showDialog(message.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    protected void showDialog(int major) {
        if (EventEdgeApplication.myBeaconList != null) {
            MyBeacon beacon = EventEdgeApplication.myBeaconList.get(major);
            if (beacon != null) {
                BeaconDetail beaconDetail = BeaconDAO.getMyBeaconDetail(beacon.id);
                // nav_type: 0 = on enter, 1 = on exit, 2 = both
                if (beaconDetail != null && ((beacon.entered && (beaconDetail.nav_type == 0 || beaconDetail.nav_type == 2)) || (beacon.exited && (beaconDetail.nav_type == 1 || beaconDetail.nav_type == 2)))) {
                    // The beacon is marked as notified before the message is checked, so an empty
                    // message still counts as notified.
                    beacon.notified = true;
                    beacon.lastNotified = System.currentTimeMillis();

                    String msg = null;
                    // When both flags are set, the enter message wins.
                    if (beacon.entered) {
                        msg = beaconDetail.enterMessage;
                    } else {
                        msg = beaconDetail.exitMessage;
                    }

                    if (!TextUtils.isEmpty(msg)) {
                        if (EventEdgeApplication.isInForeground) {
                            context.startActivity(BeaconDialogActivity.getIntent(context, beacon.id, EventDAO.getEventName(EventEdgeApplication.EVENT_ID), msg, context.getString(R.string.alert_btn_ok), context.getString(R.string.alert_btn_cancel)));
                        } else {
                            postNotification(msg, beacon.major);
                        }
                        // This runs only for feature id 9, and only when a non-empty message was
                        // shown.
                        if (beaconDetail.featureId==9){
                            MsgBoardDAO.updateGeofecneMessage(String.valueOf(beaconDetail.rowId), ScheduleDAO.getServerCurrentTime());
                            AccountsAPI.addMessageReadRequestToQueue(String.valueOf(beaconDetail.id));
                        }
                    }
                }
            }
        }
    }


    protected void postNotification(String msg, int major) {
        // An empty message posts nothing and saves nothing.
        if (!TextUtils.isEmpty(msg)) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notifyIntent = new Intent(context, SplashScreen2.class);
            notifyIntent.setAction(Intent.ACTION_MAIN);
            // These flags clear any existing task and start the splash screen fresh, carrying the
            // beacon major.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notifyIntent.putExtra(EXTRA_BEACON_MAJOR, major);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, whose extras are updated to the latest major.
            PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, new Intent[]{notifyIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle(context.getString(R.string.application_name)).setAutoCancel(true).setOnlyAlertOnce(true).setContentText(msg).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.ic_stat_onesignal_default).setContentIntent(pendingIntent);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(msg);
            bigTextStyle.setBigContentTitle(context.getString(R.string.application_name));
            builder.setStyle(bigTextStyle);

            Notification n = builder.build();
            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_LIGHTS;
            // The fixed id 0 makes each new beacon notification replace the previous one.
            nm.notify(0, n);
            // The major is also saved in shared preferences.
            SharedPreferenceUtil.putValue(EXTRA_BEACON_MAJOR, major);
            SharedPreferenceUtil.save();
        }
    }
}
