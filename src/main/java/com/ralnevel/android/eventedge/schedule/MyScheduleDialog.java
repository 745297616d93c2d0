/*
 * Confirmation dialog for adding a session to the user's personal schedule or removing it.
 * newInstance stores the session id and direction in the fragment arguments. onCreateDialog builds
 * either an add dialog with calendar and reminder checkboxes and a time-clash warning, or a
 * removal prompt that refuses sessions added from the backend. The button handlers update
 * ScheduleDAO, the device calendar, alerts and analytics, then send a local broadcast carrying the
 * id and a STATUS_ value. Ticking the calendar box starts a WRITE_CALENDAR request, and a refusal
 * unticks the box.
 */
package com.ralnevel.android.eventedge.schedule;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Date;

public class MyScheduleDialog extends DialogFragment {

    /**
     * The session id from the arguments. It is set in onCreateDialog and used by both the add and
     * the remove paths.
     */
    private String id;

    /**
     * Action of the local broadcast sent after each change. Listeners read EXTRA_STATUS to tell an
     * add, an add with share, and a removal apart.
     */
    public static final String BROADCAST_MYSCHEDULE_ACTION = "com.ralnevel.android.eventedge.MyScheduleDialog";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_REMINDER = "remider";
    public static final String EXTRA_CAL_EVENT_ID = "calEventId";
    /**
     * Request code matched in onRequestPermissionsResult to tell the calendar request from others.
     */
    private static final int REQUEST_CALENDAR_PERMISSIONS = 1503;

    public static final int STATUS_ADDED = 1;
    public static final int STATUS_ADDED_WITH_SHARE = 2;
    public static final int STATUS_REMOVED = 3;
    /**
     * Both checkboxes exist only when the dialog was built in add mode. addToMySchedule reads
     * them, so it may run only from that mode's buttons.
     */
    private CheckBox cbAddToCalendar;
    private CheckBox cbReminder;
    /**
     * Captured in onCreateDialog and used later by the button, animation and broadcast callbacks.
     */
    private Context context;



    /**
     * Arguments go into the fragment bundle so they survive recreation of the fragment. add true
     * builds the add dialog and false builds the removal one.
     */
    public static MyScheduleDialog newInstance(String sessionId, boolean add){
        MyScheduleDialog frag = new MyScheduleDialog();
        Bundle args = new Bundle();
        args.putString("id", sessionId);
        args.putBoolean("add", add);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Enables the schedule reminder preference when the user asks for a reminder and it is not set yet.
     * @param shouldRemind {@code true} if the user checked the reminder checkbox
     */
    protected void updateScheduleReminder(boolean shouldRemind){
        // Writes "1" only while the stored value is still 0, which is the default when unset. An
        // existing non-zero choice is never overwritten, and unticking never clears it.
        if (shouldRemind
                &&(EventPreferenceUtil.getInt(
                "mySchedule_reminder", EventEdgeApplication.EVENT_ID, 0) == 0)) {
            EventPreferenceUtil.savePreference("mySchedule_reminder", "1", EventEdgeApplication.EVENT_ID);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        id = bundle.getString("id");
        boolean addToMySchedule = bundle.getBoolean("add");
        context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(addToMySchedule) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_remove_dialog, null);
            cbAddToCalendar = (CheckBox) view.findViewById(R.id.checkBox1);
            cbAddToCalendar.setText(R.string.add_to_cal);
            cbReminder = (CheckBox) view.findViewById(R.id.checkBox2);
            cbReminder.setVisibility(View.VISIBLE);
            // A non-zero reminder preference shows AlarmUtil's time difference divided by 60 and
            // 1000, so 900000 gives 15. Otherwise the label shows 5.
            int reminderChoice = EventPreferenceUtil.getInt("mySchedule_reminder",
                    EventEdgeApplication.EVENT_ID, 0);
            if (reminderChoice != 0) {
                long diff = AlarmUtil.getTimeDifference();
                cbReminder.setText(getString(R.string.remind_myschedule,
                        String.valueOf((diff / 60l / 1000l))));
            } else {
                cbReminder.setText(getString(R.string.remind_myschedule,
                        String.valueOf(5)));
            }
            // The listener is attached before setChecked below, so restoring a saved true fires
            // it. The explicit color after setChecked covers a restored false, which does not
            // change the state and so does not fire.
            cbReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    EventPreferenceUtil.savePreference("myscheduleReminderChceked",
                            CommonUtil.toString(checked), EventEdgeApplication.EVENT_ID);
                    cbReminder.setTextColor(checked ? Color.BLACK : Color.GRAY);
                }
            }
            );
            cbReminder.setChecked(EventPreferenceUtil.getBoolean("myscheduleReminderChceked", EventEdgeApplication.EVENT_ID));
            cbReminder.setTextColor(cbReminder.isChecked() ? Color.BLACK : Color.GRAY);


            // Ticking the calendar box requests calendar permission at once. If the request is
            // refused, onRequestPermissionsResult unticks the box.
            cbAddToCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    if(checked)assertCalenderPermission();
                    cbAddToCalendar.setTextColor(checked ? Color.BLACK : Color.GRAY);
                }
            });

            // Restores the last add choice from the global addtocal preference. Because the
            // listener is already attached, a restored true also runs the permission check as the
            // dialog opens.
            cbAddToCalendar.setChecked(SharedPreferenceUtil.getBoolean("addtocal", false));
            cbAddToCalendar.setTextColor(cbAddToCalendar.isChecked() ? Color.BLACK : Color.GRAY);


            // The first two entries of the session's time array are passed to isTimeClashes. On a
            // clash the warning is shown and pulsed, and otherwise it is hidden.
            String time [] = ScheduleDAO.getScheduleTime(id);

            final View txtConflictsMessage = view.findViewById(R.id.txtConflictsMessage);
            if (ScheduleDAO.isTimeClashes(time[0], time[1])) {

                txtConflictsMessage.setVisibility(View.VISIBLE);
                // The pulse animation starts 500 ms later, posted through the warning view's
                // message queue.
                txtConflictsMessage.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                    txtConflictsMessage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_pulse));}
                },500);

            } else {
                txtConflictsMessage.setVisibility(View.GONE);
            }

            builder.setTitle(R.string.add_to_mysc_title)
                    .setView(view)
                    .setMessage(R.string.add_to_mysc_msg)
                    .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            addToMySchedule(false);
                        }
                    }
                    )
                    .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //do nothing
                        }
                    });
           // The share button appears only when CommonsDAO.isHasSharing(1) is true. It adds the
           // session the same way but broadcasts STATUS_ADDED_WITH_SHARE.
           if(CommonsDAO.isHasSharing(1)) {
                builder.setNeutralButton(R.string.alert_btn_yes_n_share, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addToMySchedule(true);
                            }
                        }
                );
            }
        } else {
            // Sessions flagged by isAddedFromBackend cannot be removed here. That branch shows
            // only an OK with an explanatory message and changes nothing.
            if(!ScheduleDAO.isAddedFromBackend(id)){
                builder.setTitle(R.string.remove_from_mysc_title)
                        .setMessage(R.string.remove_From_mySc_msg)
                        .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeFromMySchedule();
                            }
                        }
                        )
                        .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //do nothing
                            }
                        });
            } else {
                builder.setTitle(R.string.remove_from_mysc_title)
                        .setMessage(R.string.remove_From_mySc_msg_not_allowed)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //do nothing
                            }
                        });
            }
        }
        return builder.create();
    }

    /**
     * Deletes the linked calendar entry first when a stored id is above 0, then the schedule row
     * and the session's alert notification. It then logs the removal and broadcasts STATUS_REMOVED
     * with the id.
     */
    private void removeFromMySchedule(){
        // remove from calender
        int calEventId = ScheduleDAO.getCalendarEventID(id);
        if(calEventId >0 ){
            ScheduleDAO.deleteCalendarEntry(context, calEventId);
        }

        ScheduleDAO.removeMySchedule(getActivity(), id, true);
        ScheduleDAO.removeAlertNotification(context, id);

        FlurryAgent.logEvent("MyRem", null);
        AnalyticsUtil.logEvent("MyRem", null);
        Intent intent = new Intent(BROADCAST_MYSCHEDULE_ACTION);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_STATUS, STATUS_REMOVED);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Saves the calendar checkbox as the next default. A calendar event is created only if the box
     * is ticked and listSelectedCalendars returns an id above 0; otherwise newCalEventID stays
     * empty and is stored and broadcast that way.
     */
    private void addToMySchedule(boolean shareAgenda){
        SharedPreferenceUtil.putValue("addtocal", cbAddToCalendar.isChecked());
        SharedPreferenceUtil.save();
        int calendarId = 0;
        String newCalEventID = "";
        if(cbAddToCalendar.isChecked()) {
            calendarId = ScheduleDAO.listSelectedCalendars(context);
            if (calendarId > 0) {
                newCalEventID = ScheduleDAO.makeNewCalendarEntry(context, calendarId, id);
            }
        }
        // The reminder checkbox feeds both the event-wide reminder preference and the stored
        // schedule row, which is stamped with the current date from ScheduleDateUtil.getDBDate.
        updateScheduleReminder(cbReminder.isChecked());
        ScheduleDAO.addMySchedule(getActivity(), id, ScheduleDateUtil.getDBDate(new Date()), newCalEventID, true, cbReminder.isChecked());
        FlurryAgent.logEvent("MyAdd", null);
        AnalyticsUtil.logEvent("MyAdd", null);

        // Receivers get the id, the calendar event id (possibly empty), the reminder choice and
        // whether sharing was requested.
        Intent intent = new Intent(BROADCAST_MYSCHEDULE_ACTION);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_CAL_EVENT_ID, newCalEventID);
        intent.putExtra(EXTRA_REMINDER, cbReminder.isChecked());
        intent.putExtra(EXTRA_STATUS, shareAgenda ? STATUS_ADDED_WITH_SHARE : STATUS_ADDED);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Makes sure the application has persmission to write calender, requesting it if missing.
     * @return {@code true} if application already has permission
     */
    protected boolean assertCalenderPermission() {
        // Returns true only if permission is already granted. When a request is made, this returns
        // false and the answer arrives later in onRequestPermissionsResult. The checkbox listener
        // ignores the return value.
        boolean hasPermission = false;
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_CALENDAR)) {
                // When the system asks for a rationale, a non-cancelable explanation is shown
                // first, and the request is made only from its OK button.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.permission_required_calendar_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The fragment's own requestPermissions is used, so the result is
                                // delivered to this fragment's onRequestPermissionsResult.
                                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR,},
                                        REQUEST_CALENDAR_PERMISSIONS);

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {

                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR,},
                        REQUEST_CALENDAR_PERMISSIONS);

            }
        } else {
            hasPermission=true;

        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case REQUEST_CALENDAR_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, nothing to do
                } else {

                    // permission denied
                    cbAddToCalendar.setChecked(false);
                    // After a refusal, no rationale usually means the user chose not to be asked
                    // again. In that case a dialog explains how to grant the permission manually;
                    // otherwise a short toast is shown.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.WRITE_CALENDAR)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.schedule_calendar_permission_denied_title)
                                .setMessage(getString(R.string.schedule_calendar_permission_denied_message)
                                        +getString(R.string.permission_grant_howto_hint,getString(R.string.app_name)))
                                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        //nothing to execute
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    } else {
                        Toast.makeText(getActivity(),
                                R.string.schedule_calendar_permission_denied_simple_msg,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                // Returning here means super is called only for other request codes.
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
