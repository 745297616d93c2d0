/*
 * Turns push payloads into database changes, preference changes and a status-bar notification.
 * EventEdgeApplication forwards each push's additional data here as a JSON string. onReceive
 * parses it and applies any sql and pref parts. It then shows the alert unless the target event
 * has push_notification set to "0". showNotification builds a splash-screen intent with the
 * redirect fields and posts it under the event's notification id, so a newer alert for the same
 * event replaces the older one.
 */
package com.ralnevel.android.eventedge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.eventedge.world_food2017.SplashScreen2;

import org.json.JSONObject;

/**
 * Receives push messages (action ACTION_PUSH, JSON payload in the extra EXTRA_DATA):
 * "sql" (array of statements) and "pref" ({"data":[{"key","value"}]}) are applied silently;
 * "alert" (with optional "title", "event_id", "redirect_policy", "redirect_detail_id",
 * "sync_dashboard") is shown as the event's notification, which opens the splash screen with
 * those redirect extras. Each event has one notification id, which logout cancels.
 */
public class IntentReceiver extends BroadcastReceiver {

	public static final String ACTION_PUSH = "com.ralnevel.android.eventedge.world_food2017.PUSH";
	public static final String EXTRA_DATA = "data";
	private static final String CHANNEL_ID = "push";

	/**
	 * The notification id of an event: the event id itself when numeric, else its hash.
	 */
	public static int getNotificationId(String eventId) {
		// Null and empty ids share id 0.
		if (TextUtils.isEmpty(eventId)) {
			return 0;
		}
		try {
			// trim lets " 42 " give 42 like "42"; a non-numeric id such as "expo" falls back to
			// String.hashCode, which may be negative.
			return Integer.parseInt(eventId.trim());
		} catch (NumberFormatException e) {
			return eventId.hashCode();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String data = intent.getStringExtra(EXTRA_DATA);
		if (TextUtils.isEmpty(data)) {
			return;
		}
		JSONObject payload;
		try {
			payload = new JSONObject(data);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// sql and pref do not depend on alert: a payload with only those parts changes data, then
		// returns at the alert check without notifying.
		if (payload.optJSONArray("sql") != null) {
			CommonUtil.parseSqlInjectionPush(payload.optJSONArray("sql"));
		}
		if (payload.optJSONObject("pref") != null) {
			CommonUtil.parsePrefernceInjection(payload.optJSONObject("pref").toString());
		}
		String alert = payload.optString("alert");
		if (TextUtils.isEmpty(alert)) {
			return;
		}
		// Without event_id the current event is used; when neither exists the preference check is
		// skipped and the alert is still shown.
		String eventId = payload.optString("event_id", EventEdgeApplication.EVENT_ID);
		// Push notifications switched off in the event's settings are not shown.
		if (!TextUtils.isEmpty(eventId)
				&& "0".equals(EventPreferenceUtil.getPreference("push_notification", eventId))) {
			return;
		}
		showNotification(context, payload, eventId, alert);
	}

	private void showNotification(Context context, JSONObject payload, String eventId, String alert) {
		Intent notifyIntent = new Intent(context, SplashScreen2.class);
		notifyIntent.setAction(Intent.ACTION_MAIN);
		// NEW_TASK with CLEAR_TASK starts the app's task afresh at the splash screen instead of
		// stacking it on whatever was open.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notifyIntent.putExtra("eventID", eventId);
		if (payload.has("redirect_policy")) {
			notifyIntent.putExtra("redirect_policy", payload.optInt("redirect_policy"));
		}
		if (payload.has("redirect_detail_id")) {
			notifyIntent.putExtra("redirect_detail_id", payload.optString("redirect_detail_id"));
		}
		if (payload.optBoolean("sync_dashboard")) {
			notifyIntent.putExtra("sync_dashboard", true);
		}
		int notificationId = getNotificationId(eventId);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// The notification id doubles as the request code, so events get separate pending intents;
		// FLAG_UPDATE_CURRENT swaps in the newest extras for the same event, and IMMUTABLE is
		// added where the platform has it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notifyIntent, flags);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from O on, and the builder's CHANNEL_ID must name one there
		// for the notification to appear.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.application_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// With no title in the payload, the app name is used.
		String title = payload.optString("title", context.getString(R.string.application_name));
		Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setContentTitle(title)
				.setContentText(alert)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(alert).setBigContentTitle(title))
				.setSmallIcon(R.drawable.ic_stat_onesignal_default)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(pendingIntent)
				.build();
		manager.notify(notificationId, notification);
	}
}
