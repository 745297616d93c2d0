/*
 * Handles a scheduled session-reminder broadcast. onReceive acts only when the alarm's lead time
 * equals AlarmUtil's current lead time and ScheduleDAO still wants a reminder for that session.
 * appStatus then shows DialogActivity if this app is in the foreground on the same event, and
 * otherwise posts a system notification that opens SplashScreen2. The extras read in onReceive are
 * kept in fields for appStatus and displayNotification within the same call.
 */
package com.ralnevel.android.eventedge.schedule;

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
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.geofence.DialogActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.eventedge.world_food2017.SplashScreen2;

import java.util.List;

public class Receivers extends BroadcastReceiver {
	private long timeDiff;
	int agendaId;
	String agendaTitle;
	private long alarmTimeDifference;
	private String eventId;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception, including missing extras, is printed and dropped inside onReceive.
		try {
			alarmTimeDifference = intent.getExtras().getLong("agendaAlarmTime");
			timeDiff = AlarmUtil.getTimeDifference();
			Log.d("Debug", "Alarm From Receiver");
			// An alarm scheduled under a different lead time is ignored. For example, a 10-minute
			// alarm left over after switching to 15 minutes does nothing.
			if(alarmTimeDifference == timeDiff){
				agendaId = intent.getExtras().getInt("agendaId");
				agendaTitle = intent.getExtras().getString("agendaTitle");
				eventId = intent.getExtras().getString("eventID");
				Log.d("Debug", "Alarm For "+agendaTitle);
				if(ScheduleDAO.shouldShowReminder(""+agendaId)){
					appStatus(context, agendaId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Detects application status and acts 
	 * @param context The context in which app is runing.
	 * @param reqCode Alarm request code used for pending intent.
	 */
	void appStatus(Context context, int reqCode){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		// Falls back to a notification when there is no task info or the app is flagged as not in
		// the foreground.
		if(taskInfo == null || taskInfo.isEmpty() || !EventEdgeApplication.isInForeground){
			displayNotification(context, reqCode);
			return;
		}
		Log.d("current task :", "CURRENT Activity ::"
				+ (taskInfo.get(0).topActivity.getClassName()));

		ComponentName componentInfo = taskInfo.get(0).topActivity;
		// An in-app dialog is used only when the top activity belongs to this package, ignoring
		// case, and the current event id matches the alarm's event.
		if(componentInfo.getPackageName().equalsIgnoreCase(EventEdgeApplication.PACKAGE_NAME)
				&&!TextUtils.isEmpty(EventEdgeApplication.EVENT_ID)&&EventEdgeApplication.EVENT_ID.equals(eventId)){
			Intent intent = new Intent(context, DialogActivity.class);
			intent.putExtra("agendatitle",context.getString(R.string.msg_event_starting,agendaTitle,
					ScheduleDAO.getReminderInterval()));
			intent.putExtra("eventID", eventId);
			intent.putExtra("scheduleid", agendaId+"");
			// NEW_TASK is needed because a receiver context is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		}else{
			displayNotification(context, reqCode);
		}
	}
	
	
	/**
	 * Dispalys notification regarding agenda.
	 * @param context The context in which application runs.
	 * @param reqCode Alarm request code used for pending intent.
	 */
	public void displayNotification(Context context, int reqCode) {
		Intent notifyIntent = new Intent(context, SplashScreen2.class);
		notifyIntent.setAction(Intent.ACTION_MAIN);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notifyIntent.putExtra("eventID", eventId);
		// The numeric event id is added to a fixed base, giving each event its own PendingIntent,
		// and FLAG_UPDATE_CURRENT refreshes its extras. If eventId does not parse as an integer,
		// the exception reaches the catch in onReceive.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 2131165362+Integer.parseInt(eventId), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// timeDiff is divided by 60000 to give minutes, so 900000 gives 15.
		String alert = context.getString(R.string.agenda_myschedule_local_reminder_msg,agendaTitle,String.valueOf((timeDiff/60000)));
		String title = context.getString(R.string.application_name);

		NotificationCompat.Builder builder= new NotificationCompat.Builder(context )
				.setContentTitle(title)
				.setAutoCancel(true)
				.setOnlyAlertOnce(false)
				.setContentText(alert)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.ic_stat_onesignal_default)
				.setContentIntent(pendingIntent);
		NotificationCompat.BigTextStyle bigTextStyle=new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(alert);
		bigTextStyle.setBigContentTitle(title);
		builder.setStyle(bigTextStyle);
		Notification notification=builder.build();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// The agenda id is used as the notification id, so a later reminder for the same session
		// replaces this one.
		notificationManager.notify(reqCode, notification);
	}



}
