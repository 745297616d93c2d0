package com.ralnevel.android.eventedge.alarm;

import android.content.Context;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

/**
 * Session reminders of my schedule: the lead time chosen in the settings and the (re)scheduling of
 * the alarms.
 */
public class AlarmUtil {

	/**
	 * Reminder lead time in minutes per choice of the "mySchedule_reminder" event preference (the
	 * index into R.array.setting_array_reminder_my_schedule: none, 5, 10, 15, 30 minutes, 1 hour).
	 * Choice 0 (none) keeps the 5 minutes the screens show as default.
	 */
	private static final int[] REMINDER_MINUTES = {5, 5, 10, 15, 30, 60};

	/**
	 * Sets an alarm for each session of my schedule on a background thread.
	 */
	public static void checkNow(Context context) {
		EventEdgeApplication.threadPool.execute(new AlarmRunnable(context.getApplicationContext()));
	}

	/**
	 * How long before a session its reminder fires, in milliseconds.
	 */
	public static long getTimeDifference() {
		int choice = EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID, 0);
		if (choice < 0) {
			choice = 0;
		} else if (choice >= REMINDER_MINUTES.length) {
			choice = REMINDER_MINUTES.length - 1;
		}
		return REMINDER_MINUTES[choice] * 60000L;
	}
}
