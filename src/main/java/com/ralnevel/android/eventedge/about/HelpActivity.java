/*
 * A help and contact form screen that inflates its layout into the BaseActivity middle area and,
 * for a signed-in user, prefills name, phone and email. One TextWatcher keeps the Reset button
 * enabled only while some field has non-blank text. Reset opens a yes/no dialog whose positive
 * answer clears the fields. Submit validates the fields and then runs DoSubmit, which captures the
 * field values on the UI thread, posts them through AccountsAPI.postHelp in the background, and
 * either closes the screen after a short delay or shows a snackbar error.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.json.JSONObject;

public class HelpActivity extends BaseActivity implements View.OnClickListener, ISimpleDialogListener {

    private EditText editName, editEmail, editPhone, editDesc;
    private SwitchCompat chkIncludeInfo;
    private ActionProcessButton btnSubmit, btnReset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a non-null parent, inflate returns the parent itself, so view is the middle
        // container and the findViewById calls below search inside it.
        View view = inflater.inflate(R.layout.help_form, getMiddleContent());
        setBackButton();
        setModuleName(R.string.about_help_title);

        editName = (EditText) view.findViewById(R.id.editName);
        editEmail = (EditText) view.findViewById(R.id.editEmail);
        editPhone = (EditText) view.findViewById(R.id.editPhone);
        editDesc = (EditText) view.findViewById(R.id.editDescription);
        btnSubmit = (ActionProcessButton) view.findViewById(R.id.buttonSubmit);
        btnReset = (ActionProcessButton) view.findViewById(R.id.buttonReset);
        btnSubmit.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
        btnReset.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
        chkIncludeInfo = (SwitchCompat) view.findViewById(R.id.chAttachLog);
        // The watchers are attached before the profile prefill, so the setText calls there also
        // fire the watcher and enable Reset.
        editDesc.addTextChangedListener(watcher);
        editEmail.addTextChangedListener(watcher);
        editName.addTextChangedListener(watcher);
        editPhone.addTextChangedListener(watcher);
        editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editPhone.setInputType(InputType.TYPE_CLASS_PHONE);
        editDesc.setMaxLines(10);
        editDesc.setSingleLine(false);
        btnSubmit.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        //prefill the form with the signed-in user's profile
        if (!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID)) {
            // A null profile leaves the form empty; only the email comes from preferences rather
            // than the profile.
            JSONObject profile = ProfileDAO.getProfileForHelp();
            if (profile != null) {
                String primaryEmail;
                // For the Pre login type the email is read under the "-1" scope instead of the
                // current event ID.
                if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                    primaryEmail = EventPreferenceUtil.getString("user_email", "-1");
                } else {
                    primaryEmail = EventPreferenceUtil.getString("user_email", EventEdgeApplication.EVENT_ID);
                }
                // optString yields an empty string for a missing key, so absent profile fields
                // leave the field blank.
                editName.setText(profile.optString("name"));
                editPhone.setText(profile.optString("phone"));
                editEmail.setText(primaryEmail);
            }
        }
    }

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Values are trimmed, so whitespace alone does not count: a name of only spaces with
            // the other fields empty keeps Reset disabled.
            if ((editDesc.getText().toString().trim().length() > 0) || (editEmail.getText().toString().trim().length() > 0) ||
                    (editName.getText().toString().trim().length() > 0) || (editPhone.getText().toString().trim().length() > 0)) {
                btnReset.setEnabled(true);
            } else {
                btnReset.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; only the two form buttons are handled here.
        super.onClick(v);
        if (v.getId() == R.id.buttonSubmit) {
            if (isValid()) {
                // A new task is created on each click because an AsyncTask instance can run only
                // once.
                DoSubmit doSubmit = new DoSubmit(this);
                doSubmit.execute();
            }
        } else if (v.getId() == R.id.buttonReset) {
            // The answer arrives in onPositiveButtonClicked or onNegativeButtonClicked through the
            // ISimpleDialogListener this activity implements.
            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.Warning).
                    setMessage(R.string.msg_reset_data).setPositiveButtonText(R.string.alert_btn_yes).
                    setNegativeButtonText(R.string.alert_btn_no).show();
        }
    }

    /**
     * Each setText fires the watcher, so Reset ends up disabled once the last field is cleared;
     * the include-info switch keeps its state.
     */
    private void clearData() {
        editName.setText("");
        editEmail.setText("");
        editPhone.setText("");
        editDesc.setText("");
    }

    /**
     * Checks run in order and stop at the first failure, so one error shows at a time; e.g. an
     * empty name plus a malformed email reports only the name. Phone is optional.
     */
    private boolean isValid() {
        String name = editName.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        String desc = editDesc.getText().toString().trim();
        boolean isValid;
        if (TextUtils.isEmpty(name)) {
            TextInputLayout inputName = (TextInputLayout) findViewById(R.id.inputName);
            inputName.setError(getString(R.string.err_name_empty));
            isValid = false;
        } else if (TextUtils.isEmpty(email)) {
            TextInputLayout inputEmail = (TextInputLayout) findViewById(R.id.inputEmail);
            inputEmail.setError(getString(R.string.err_email_empty));
            isValid = false;
        } else if (!CommonUtil.isEmailValid(email)) {
            TextInputLayout inputEmail = (TextInputLayout) findViewById(R.id.inputEmail);
            inputEmail.setError(getString(R.string.err_msg_email_invalid));
            isValid = false;
        } else if (TextUtils.isEmpty(desc)) {
            TextInputLayout inputDesc = (TextInputLayout) findViewById(R.id.inputDescription);
            inputDesc.setError(getString(R.string.err_desc_empty));
            isValid = false;
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // The reset dialog is the only one this screen shows, so the request code is not checked.
        clearData();
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
    }

    /**
     * Non-static inner class so it can read and update the activity's views and handler.
     */
    private class DoSubmit extends AsyncTask<Void, Void, JSONObject> {

        String name, email, phone, desc;
        private boolean infoCheck;

        private Context context;

        DoSubmit(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress 50 puts the button in its in-progress state, and Reset is disabled while
            // the request is in flight.
            btnSubmit.setProgress(50);
            btnReset.setEnabled(false);
            // Field values are copied here on the UI thread because doInBackground must not read
            // views.
            this.name = editName.getText().toString().trim();
            this.email = editEmail.getText().toString().trim();
            this.phone = editPhone.getText().toString().trim();
            this.desc = editDesc.getText().toString().trim();
            this.infoCheck = chkIncludeInfo.isChecked();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Sends the application name and the include-info switch state along with the form
            // values.
            return AccountsAPI.postHelp(context, this.name, this.email, this.phone, this.desc, getString(R.string.application_name), this.infoCheck);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            btnReset.setEnabled(true);
            // optInt returns 0 when code is missing, so any response without code 200 takes the
            // error branch.
            if (result.optInt("code") == 200) {
                //message sent successfully
                btnSubmit.setProgress(100);
                // The 800 ms delay lets the completed button state be seen before the activity
                // finishes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 800);
            } else {
                //error in sending message to the server
                btnSubmit.setProgress(0);
                ErrorsDAO.showSnackbarError(HelpActivity.this, getMiddleContent(), result);
            }
        }

    }
}
