/*
 * Robolectric tests for geofence alerts on event 12. Each test calls crossTheFence, which starts
 * the stub server, syncs the event, and feeds the transitions service an intent shaped like a
 * play-services geofence event built from the first stored fence. It then sets which screen is on
 * top and delivers the scheduled alarm's intent to GeofenceAlarmReceiver. With the app in front,
 * entering opens DialogActivity and queues a notifyGeofence call, and the test dispatches it to
 * the server. With another app or no task on top, leaving posts notification 1 with the exit
 * message.
 */
package com.ralnevel.android.eventedge.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.location.Geofence;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.dispatcher.DispatcherService;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.syncutility.SyncTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import server.EventServer;

/** Geofence alerts: the play-services event to the alarm, the alert, its dialog and the queued notice sent to the server. */
@RunWith(HttpClientRunner.class)
public class GeofenceTest {

    private EventServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Signed in to the synced sample event, the device crosses the venue's fence (what play
     * services hands the app) while the given screen is on top; the alarm that sets reaches the receiver.
     */
    private void crossTheFence(int transition, ComponentName top) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        // Runs the sync directly on the test thread, so the event data, including its geofences,
        // is stored before GeoFenceDAO is read.
        new SyncTask(null).run();
        EventPreferenceUtil.savePreference("logged_in", true, "12");

        // The geofence list extra carries each fence as a marshalled Parcel byte array; only the
        // first stored fence is sent.
        ArrayList<byte[]> fences = new ArrayList<>();
        Parcel parcel = Parcel.obtain();
        ((android.os.Parcelable) GeoFenceDAO.getGeofences().get(0)).writeToParcel(parcel, 0);
        fences.add(parcel.marshall());
        Intent event = new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // onHandleIntent is called directly on the created service, so the transition is handled
        // synchronously.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, event).create().get().onHandleIntent(event);

        // The service schedules an alarm. The intent saved in its PendingIntent is later passed to
        // the receiver by hand.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = top;
        // A null top gives an empty task list, as when no screen of the app is open.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(top == null ? Collections.<ActivityManager.RunningTaskInfo>emptyList() : Collections.singletonList(front));
        // what the app's screen callbacks keep: one of its screens is started only when it is on top
        EventEdgeApplication.isInForeground = top != null && top.getPackageName().equals(EventEdgeApplication.PACKAGE_NAME);
        // Delivers the alarm's intent after the task list and foreground flag are set, because the
        // receiver decides between a dialog screen and a notification.
        new GeofenceAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    }

    // GF.1, GF.2, DI.1
    @Test
    public void enteringTheVenueAlertsWithItsMessageAndNotifiesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A component in the app's own package puts the app in front.
        crossTheFence(Geofence.GEOFENCE_TRANSITION_ENTER, new ComponentName(EventEdgeApplication.PACKAGE_NAME, "Any")); // the app is in front

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getStringExtra("agendatitle").startsWith("Welcome to World Food!"));
        DialogActivity alert = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MsgBoardListActivity.class.getName(), shadowOf(alert).getNextStartedActivity().getComponent().getClassName());

        // Before dispatching, the first queued entry is the notifyGeofence call.
        JSONObject queued = QueueDAO.getQueuedData().getJSONObject(0);
        assertEquals("notifyGeofence", queued.getString("method"));
        // onHandleIntent is not accessible from here, so it is invoked through reflection to send
        // the queue.
        Method handle = DispatcherService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(DispatcherService.class).create().get(), new Intent());
        // A null queue after dispatch means the entry was sent and removed.
        assertNull(QueueDAO.getQueuedData());
        // The stub server recorded the notice with the fence's connection id.
        assertEquals("1", server.store.records("notifyGeofence").get(0).getString("connection_id"));
    }

    // GF.1: the sample's entry-and-exit connection (type 2), left while the app is in the background
    @Test
    public void leavingTheVenueNotifiesWithItsExitMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher on top keeps the app in the background, so the receiver shows a
        // notification instead of the dialog.
        crossTheFence(Geofence.GEOFENCE_TRANSITION_EXIT, new ComponentName("com.android.launcher", "Home"));

        // The alert is posted with notification id 1.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Thanks for visiting, see you tomorrow.", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    // GF.1: the alarm wakes the app while none of its screens is open (no task of its own)
    @Test
    public void leavingWithNoScreenOpenStillNotifies() throws Exception {
        // A null top gives no running task at all, yet notification 1 is still expected.
        crossTheFence(Geofence.GEOFENCE_TRANSITION_EXIT, null);
        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Thanks for visiting, see you tomorrow.", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
