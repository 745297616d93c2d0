/*
 * Schedules one wake-up alarm per saved agenda item, set to fire an offset before the item's time,
 * unless the reminder preference is 0. run() walks the cursor from getMyScheduleListForAlarm and
 * passes each row to setAlarm(), which skips reminders already in the past. Each alarm is a
 * broadcast to Receivers, keyed by agenda id.
 */
package com.ralnevel.android.eventedge.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.Receivers;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import java.text.ParseException;
import java.util.Date;

class AlarmRunnable implements Runnable {

    private Context context;
    /**
     * setAlarm re-reads this value for every row, so the field holds the offset last fetched.
     */
    private long timeDiff;

    AlarmRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String eventId = EventEdgeApplication.EVENT_ID;

        // When the preference is unset, the default of 1 leaves reminders on.
        int isOn = EventPreferenceUtil.getInt("mySchedule_reminder", eventId, 1);
        if (isOn == 0) {
            return;
        }
        timeDiff = AlarmUtil.getTimeDifference();
        Cursor cursor = null;
        try {
            cursor = ScheduleDAO.getMyScheduleListForAlarm();
            // An empty or null cursor returns at once, and the finally block still runs.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            do {
                // The columns are read as id 0, time 2, title 1 and event id 3, in setAlarm's
                // parameter order.
                setAlarm(cursor.getInt(0), cursor.getString(2), cursor.getString(1), cursor.getString(3));
            } while (cursor.moveToNext());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    private void setAlarm(int agendaId, String time, String agendaTitle, String eventId) {
        try {
            timeDiff = AlarmUtil.getTimeDifference();
            Date currentTime = new Date();
            Date reminderTime = ScheduleDateUtil.getDBDate(time);
            // The offset is taken in milliseconds. For example, an agenda time of 10:00 with a
            // timeDiff of 900000 gives 09:45.
            reminderTime.setTime(reminderTime.getTime() - timeDiff);
            // The time is formatted and parsed back through DateUtil's DB format, so it keeps only
            // what that format holds.
            reminderTime = DateUtil.getDBDate(DateUtil.getDBDate(reminderTime));

            if (reminderTime.after(currentTime)) {
                // fire the alarm timeDiff before the agenda time
                Log.d("Debug", "Alarm set for " + agendaTitle);
                Intent i = new Intent(context, Receivers.class);
                i.putExtra("agendaId", agendaId);
                i.putExtra("agendaTitle", agendaTitle);
                i.putExtra("agendaAlarmTime", timeDiff);
                i.putExtra("eventID", eventId);

                // The request code is the agenda id, with FLAG_UPDATE_CURRENT. Running this again
                // for the same agenda replaces that alarm and its extras instead of adding a
                // second one.
                PendingIntent pi = PendingIntent.getBroadcast(context, agendaId, i, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // setExact is used from API 19 up. API 18 and lower call set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, reminderTime.getTime(), pi);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminderTime.getTime(), pi);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
