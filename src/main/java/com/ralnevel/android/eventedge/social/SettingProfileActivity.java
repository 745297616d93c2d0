/*
 * Builds a settings screen for contact swap, privacy blocks, push and location flags, and the
 * my-schedule reminder. onCreate must call init before findAllViews, because init inflates the
 * layout that findAllViews reads. Toggling a checkbox calls onCheck. The connection and chat
 * blocks start a SetPermission task, which reads the checkbox state off the UI thread, sends it
 * through AccountsAPI and stores the block flag only on a 200 code. If the code is anything else,
 * onPostExecute flips the checkbox back through toggleCheckPreference. The static index from
 * selects the current item in the contact swap dialog and is updated whenever the user picks a
 * method.
 */
package com.ralnevel.android.eventedge.social;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.snowshoe.SnowShoeActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CheckboxPreference;
import com.ralnevel.android.ui.CustomTextView;

import org.json.JSONObject;

public class SettingProfileActivity extends BaseActivity implements CheckboxPreference.OnPreferenceChecked {

    private ProgressDialog progress;
    /**
     * Index into choice of the current contact swap method (0 QR, 1 code, 2 SnowShoe). Being
     * static, it is shared by every instance of this screen in the process, and init resets it
     * each time.
     */
    private static int from = 0;
    private CharSequence[] myScheduleReminderChoice;
    public final static String KEY_MY_SETTING_CONNECTION_BLOCK = "block_connection";
    public final static String KEY_MY_SETTING_CHAT_BLOCK = "block_chat";
    public static final String KEY_PUSH_NOTIFICATION = "push_notification";
    public static final String KEY_ALLOW_LOCATION = "allow_location";
    public static final String KEY_MY_SCHEDULE_REMINDER_CHOICE = "mySchedule_reminder";
    /**
     * Dialog labels for the contact swap methods. findAllViews replaces this array with two or
     * three labels, depending on whether SnowShoe is enabled for the event.
     */
    private CharSequence[] choice = new CharSequence[3];
    private View view;
    private CustomTextView txt_detail;
    private CheckboxPreference connectionCheckbox, chatCheckbox, pushNotificationCheckbox, meetingsCheckbox, locationCheckbox;
    private CustomTextView txt_ShowReminder;

    /**
     * Order matters: init inflates view and sets from, and findAllViews then reads both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        findAllViews();
    }

    private void init() {
        choice[0] = getString(R.string.scan_qr_code);
        choice[1] = getString(R.string.enter_code);
        choice[2] = getString(R.string.scan_snowshoe);

        // The settings layout is inflated into the base activity's middle area. The returned view
        // is used for every later findViewById lookup on this screen.
        view = inflater.inflate(R.layout.setting, getMiddleContent());

        txt_detail = (CustomTextView) view.findViewById(R.id.txt_detail);
        CustomTextView titleShowShoe = (CustomTextView) view.findViewById(R.id.txt_titleShowShoe);
        // Stored contact swap method: "Q" = QR code, "C" = contact code, otherwise SnowShoe
        String method = SharedPreferenceUtil.getString("my_contactswap_methods", "Q");
        // Sets from to match the stored code, so the dialog opens with that method checked. For
        // example, a stored "C" shows the PIN label and sets from to 1.
        switch (method) {
            case "Q":
                txt_detail.setText(getString(R.string.contact_swap_qr));
                SettingProfileActivity.from = 0;
                break;

            case "C":
                txt_detail.setText(getString(R.string.contact_swap_pin));
                SettingProfileActivity.from = 1;

                break;

            default:
                txt_detail.setText(getString(R.string.contact_swap_snowshoe));
                SettingProfileActivity.from = 2;

                break;
        }
        myScheduleReminderChoice = getResources().getStringArray(R.array.setting_array_reminder_my_schedule);
        setModuleName(com.ralnevel.android.eventedge.world_food2017.R.string.module_setting_title);
        setHomeButton();
        setBackButton();
    }

    private void findAllViews() {

        LinearLayout container = (LinearLayout) view.findViewById(R.id.mainLayout);
        // A value of 1 adds the SnowShoe label as a third choice and shows its registration row.
        // Any other value leaves two choices and hides the row.
        int isSnowShowFeatureAvailable = EventSettings.getInt("snow_shoe_for_contact_swap", EventEdgeApplication.EVENT_ID);
        if (isSnowShowFeatureAvailable == 1) {
            choice = new String[]{getString(R.string.contact_swap_qr), getString(R.string.contact_swap_pin), getString(R.string.contact_swap_snowshoe)};
            view.findViewById(R.id.lytSnowshoe).setVisibility(View.VISIBLE);
        } else {
            choice = new String[]{getString(R.string.contact_swap_qr), getString(R.string.contact_swap_pin)};
            view.findViewById(R.id.lytSnowshoe).setVisibility(View.GONE);
        }

        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            view.findViewById(R.id.lytContactSwap).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.lytContactSwap).setVisibility(View.GONE);
        }

        LinearLayout showshoeRegLayout = (LinearLayout) view.findViewById(R.id.showshoeRegLayout);
        LinearLayout showMyScheduleReminder = (LinearLayout) view.findViewById(R.id.showReminder);


        connectionCheckbox = (CheckboxPreference) view.findViewById(R.id.checkboxPreferenceConnection);
        connectionCheckbox.setCheckBoxText(getString(R.string.setting_block_connection_permission_label));
        meetingsCheckbox = (CheckboxPreference) view.findViewById(R.id.checkboxPreferenceMeeting);
        meetingsCheckbox.setCheckBoxText(getString(R.string.setting_block_meeting_permission_label));
        chatCheckbox = (CheckboxPreference) view.findViewById(R.id.checkboxPreferenceChat);
        chatCheckbox.setCheckBoxText(getString(R.string.setting_block_chat_permission_label));

        pushNotificationCheckbox = (CheckboxPreference) view.findViewById(R.id.checkboxPreferencePush);
        pushNotificationCheckbox.setCheckBoxText(getString(R.string.setting_receive_push_notifictaion));

        locationCheckbox = (CheckboxPreference) view.findViewById(R.id.checkboxPreferenceLocation);
        locationCheckbox.setCheckBoxText(getString(R.string.setting_allow_location));
        locationCheckbox.setVisibility(View.GONE);
        txt_ShowReminder = (CustomTextView) view.findViewById(R.id.txt_titleShowReminder);
        // Stores "0" first when no reminder choice exists, so the lookup below always has a saved
        // index for this event.
        if (TextUtils.isEmpty(EventPreferenceUtil.getPreference(KEY_MY_SCHEDULE_REMINDER_CHOICE, EventEdgeApplication.EVENT_ID))) {
            EventPreferenceUtil.savePreference(KEY_MY_SCHEDULE_REMINDER_CHOICE, "0", EventEdgeApplication.EVENT_ID);
        }
        // The saved index selects the label. For example, a saved "2" shows
        // myScheduleReminderChoice[2].
        txt_ShowReminder.setText(myScheduleReminderChoice[EventPreferenceUtil.getInt(KEY_MY_SCHEDULE_REMINDER_CHOICE, EventEdgeApplication.EVENT_ID, 0)]);
        locationCheckbox.setCheck(EventPreferenceUtil.getBoolean(KEY_ALLOW_LOCATION, EventEdgeApplication.EVENT_ID));
        pushNotificationCheckbox.setCheck(EventPreferenceUtil.getBoolean(KEY_PUSH_NOTIFICATION, EventEdgeApplication.EVENT_ID));

        // Block flags are read with SharedPreferenceUtil and are not keyed by event id. Push and
        // location above are read per event through EventPreferenceUtil.
        if (SharedPreferenceUtil.getBoolean(KEY_MY_SETTING_CHAT_BLOCK, false))
            chatCheckbox.setCheck(true);
        else
            chatCheckbox.setCheck(false);

        if (SharedPreferenceUtil.getBoolean(KEY_MY_SETTING_CONNECTION_BLOCK, false))
            connectionCheckbox.setCheck(true);
        else
            connectionCheckbox.setCheck(false);

        // Each registered checkbox reports changes back to onCheck on this activity.
        connectionCheckbox.setOnPreferenceChecked(this);
        chatCheckbox.setOnPreferenceChecked(this);
        pushNotificationCheckbox.setOnPreferenceChecked(this);
        locationCheckbox.setOnPreferenceChecked(this);

        // Feature 28 is chat
        if (!(CommonsDAO.isSocialFeatureAvailale("contact_swap") || CommonsDAO.hasFeature(28))) {
            // The whole permission section is hidden only when both contact swap and chat are off.
            // Otherwise each unavailable checkbox is hidden on its own.
            findViewById(R.id.lytPermission).setVisibility(View.GONE);
        } else {


            if (!CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
                connectionCheckbox.setVisibility(View.GONE);
            }


            if (!CommonsDAO.hasFeature(28)) {
                chatCheckbox.setVisibility(View.GONE);

            }


        }

        // Feature 2 is my schedule
        if (CommonsDAO.hasFeature(2))
            showMyScheduleReminder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The reminder dialog opens with the saved index checked, or 0 if none is
                    // saved.
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(SettingProfileActivity.this);
                    builderSingle.setTitle(getString(R.string.setting_reminder_for_myschedule));


                    builderSingle.setNegativeButton(getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builderSingle.setSingleChoiceItems(myScheduleReminderChoice, EventPreferenceUtil.getInt(KEY_MY_SCHEDULE_REMINDER_CHOICE, EventEdgeApplication.EVENT_ID, 0), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // The index is saved as a decimal string; picking the third entry
                            // saves "2". AlarmUtil.checkNow runs after the save, so it sees the
                            // new choice.
                            EventPreferenceUtil.savePreference(KEY_MY_SCHEDULE_REMINDER_CHOICE, which + "", EventEdgeApplication.EVENT_ID);
                            dialog.dismiss();
                            txt_ShowReminder.setText(myScheduleReminderChoice[which]);
                            AlarmUtil.checkNow(SettingProfileActivity.this);


                        }
                    });
                    builderSingle.show();

                }
            });
        else
            findViewById(R.id.lytREminderForMySchedule).setVisibility(View.GONE);
        // Opens SnowShoeActivity with IS_NEW_REGISTER set to true.
        showshoeRegLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SettingProfileActivity.this, SnowShoeActivity.class);
                intent.putExtra(SnowShoeActivity.IS_NEW_REGISTER, true);
                startActivity(intent);
            }
        });


        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(SettingProfileActivity.this);
                builderSingle.setTitle(getString(R.string.contact_swap_methods));


                builderSingle.setNegativeButton(getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // from preselects the current method. Each pick updates from, the label, and the
                // stored code in that order, then closes the dialog.
                builderSingle.setSingleChoiceItems(choice, SettingProfileActivity.from, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        // The pick is matched by label text, not by position. This works the same
                        // whether choice holds two labels or three; picking the PIN label stores
                        // "C" and sets from to 1.
                        if (choice[which].equals(getString(R.string.contact_swap_qr))) {
                            from = 0;
                            txt_detail.setText(getString(R.string.contact_swap_qr));
                            SharedPreferenceUtil.putValue("my_contactswap_methods", "Q");
                            SharedPreferenceUtil.save();
                            dialog.dismiss();

                        } else if (choice[which].equals(getString(R.string.contact_swap_pin))) {
                            from = 1;
                            txt_detail.setText(getString(R.string.contact_swap_pin));
                            SharedPreferenceUtil.putValue("my_contactswap_methods", "C");
                            SharedPreferenceUtil.save();
                            dialog.dismiss();

                        } else if (choice[which].equals(getString(R.string.contact_swap_snowshoe))) {

                            from = 2;
                            txt_detail.setText(getString(R.string.contact_swap_snowshoe));
                            SharedPreferenceUtil.putValue("my_contactswap_methods", "S");
                            SharedPreferenceUtil.save();
                            dialog.dismiss();
                        }

                    }
                });
                builderSingle.show();
            }
        });
    }

    /**
     * Reverses one checkbox after the server has rejected a change. permission uses the same codes
     * as SetPermission: 4 meetings, 3 chat, 2 connection. Any other value changes nothing.
     */
    public void toggleCheckPreference(int permission) {

        // 4 = meeting schedule
        if (permission == 4) {
            if (meetingsCheckbox.isChecked()) {
                meetingsCheckbox.setCheck(false);

            } else {
                meetingsCheckbox.setCheck(true);
            }

        }
        // 3 = direct chat request
        if (permission == 3) {
            chatCheckbox.toggle();
        }
        // 2 = contact swap request
        if (permission == 2) {


            if (connectionCheckbox.isChecked()) {
                connectionCheckbox.setCheck(false);

            } else {
                connectionCheckbox.setCheck(true);
            }

        }
    }

    /**
     * Shows the progress dialog first. For permission checkboxes it starts SetPermission with "-1"
     * and the permission type as strings, and that task's onPostExecute closes the dialog.
     * Location and push are only saved locally, so their branches close the dialog straight away.
     */
    @Override
    public void onCheck(View view, boolean checked) {

        showProgress(getString(R.string.setting_progress_dialog_msg));

        String BLOCK_ALL = "-1";

        if (view == connectionCheckbox)
            new SetPermission().execute(BLOCK_ALL, String.valueOf(2));
        if (view == chatCheckbox)
            new SetPermission().execute(BLOCK_ALL, String.valueOf(3));
        if (view == meetingsCheckbox)
            new SetPermission().execute(BLOCK_ALL, String.valueOf(4));

        if (view == locationCheckbox) {
            savePreferenceValue(KEY_ALLOW_LOCATION, checked);
            stopProgress();
        }

        if (view == pushNotificationCheckbox) {
            savePreferenceValue(KEY_PUSH_NOTIFICATION, checked);
            stopProgress();
        }

    }

    /**
     * Booleans are stored as "1" or "0" strings under the current event id.
     */
    private void savePreferenceValue(String key, boolean value) {
        EventPreferenceUtil.savePreference(key, value ? "1" : "0", EventEdgeApplication.EVENT_ID);
    }

    /**
     * Sends one permission change. params[0] is the scope ("-1" from onCheck) and params[1] is the
     * type as a decimal string. The checkbox is read when the task runs, not when the change was
     * made.
     */
    private class SetPermission extends AsyncTask<String, Void, JSONObject> {
        /**
         * Set in doInBackground and read in onPostExecute, so a failed change reverts the matching
         * checkbox.
         */
        int permission;
        /**
         * Passed to ProfileDAO. It is set to 1 only when chat is blocked; otherwise it stays 0.
         */
        private int status = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {


            // A non-numeric params[1] would throw NumberFormatException here. onCheck always
            // passes 2, 3 or 4.
            permission = Integer.parseInt(params[1]);

            JSONObject jsonObject = null;
            boolean blocked = false;


            if (permission == 2) {

                // The checkbox state at run time decides the value sent. When checked, true is
                // sent and the block flag is stored once the server accepts it.
                if (connectionCheckbox.isChecked()) {
                    jsonObject = AccountsAPI.setPermission(params[0], params[1], true);

                    blocked = true;
                } else {
                    jsonObject = AccountsAPI.setPermission(params[0], params[1], false);

                    blocked = false;

                }

            } else if (permission == 3) {

                // Chat works like the connection case, and also sets status to match the blocked
                // value.
                if (chatCheckbox.isChecked()) {
                    jsonObject = AccountsAPI.setPermission(params[0], params[1], true);
                    blocked = true;
                    status = 1;
                } else {
                    jsonObject = AccountsAPI.setPermission(params[0], params[1], false);
                    blocked = false;
                    status = 0;
                }

            } else if (permission == 4) {
                // Meetings send the checkbox state but leave blocked and status unchanged, so the
                // later steps store no local flag for them.
                if (meetingsCheckbox.isChecked()) {
                    jsonObject = AccountsAPI.setPermission(params[0], params[1], true);
                } else {
                    jsonObject = AccountsAPI.setPermission(params[0], params[1], false);
                }
            }

            // A null response or a non-200 code leaves local preferences and the profile
            // permission record unchanged.
            if (jsonObject != null) {
                if (jsonObject.optInt("code") == 200) {
                    // The block flag is stored only when the server accepts it. For type 4 no flag is stored.
                    if (permission == 2) SharedPreferenceUtil.putValue(KEY_MY_SETTING_CONNECTION_BLOCK, blocked);
                    if (permission == 3) SharedPreferenceUtil.putValue(KEY_MY_SETTING_CHAT_BLOCK, blocked);
                    SharedPreferenceUtil.save();
                    // The local profile permission row is updated only when the response carries a
                    // permission id, using the current status.
                    if (jsonObject.has("acnt_profile_permission_id")) {
                        String permission_id = jsonObject.optString("acnt_profile_permission_id");
                        ProfileDAO.updateProfilePermision(permission_id, EventEdgeApplication.PROFILE_ID, params[0], permission, status);
                    }
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            stopProgress();
            // Any code other than 200, including a response with no code, flips the checkbox back
            // and shows the server error in a snackbar on view.
            if (result.optInt("code") != 200) {
                toggleCheckPreference(permission);
                ErrorsDAO.showSnackbarError(SettingProfileActivity.this, view, result);
            }
        }
    }


    /**
     * A single ProgressDialog is reused across calls, with only its message replaced. Touching
     * outside does not cancel it; the back key still cancels it through the listener.
     */
    private void showProgress(String message) {
        if (progress == null) {
            progress = new ProgressDialog(SettingProfileActivity.this);
        }
        progress.setMessage(message);
        progress.setCanceledOnTouchOutside(false);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progress.cancel();
            }
        });
        // The dialog is not shown while the activity is finishing, since Android does not allow a
        // dialog on a finishing activity.
        if (!isFinishing()) {
            progress.show();
        }
    }


    /**
     * progress is null until showProgress first runs, so the check guards a close before any
     * dialog exists.
     */
    private void stopProgress() {
        if (progress != null)
            progress.dismiss();
    }

    /**
     * The action-bar button callbacks do nothing on this screen.
     */
    @Override
    public void onLeftActionButton1Click() {


    }

    @Override
    public void onLeftActionButton2Click() {


    }

    @Override
    public void onRightActionButton1Click() {


    }

    @Override
    public void onRightActionButton2Click() {


    }

}
