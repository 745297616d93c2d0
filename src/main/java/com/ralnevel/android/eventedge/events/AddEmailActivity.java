/*
 * Adds an email address to the account in two steps. Verify checks the address and runs
 * AddEmailTask, which calls AccountsAPI.addEmail off the main thread; a 200 result locks the email
 * field, hides the Verify button and shows the four-box PIN row. The PIN boxes pass focus forward
 * as digits are typed, and Confirm joins them and runs VerifyNewEmailByPin with the same email,
 * finishing with RESULT_OK on 200. Both tasks are kept in fields, set when started and cleared
 * when done, so onDestroy can cancel whichever one is still running.
 */
package com.ralnevel.android.eventedge.events;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.json.JSONObject;

public class AddEmailActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editNewEmail, editpin1, editpin2, editpin3, editpin4;
    private ActionProcessButton btnEmailVerify, btnEmailConfirm;
    private LinearLayout linearLayout;
    /**
     * Non-null only while a request is in flight, so onDestroy can cancel it through this field.
     */
    private AddEmailTask addEmailTask;
    private VerifyNewEmailByPin verifyNewEmailByPinTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets the slide-in animation for this screen opening; onPause sets the matching exit
        // animation.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_close_translate_up);
        super.onCreate(savedInstanceState);
        setTheme(com.edmodo.cropper.R.style.AppBaseTheme);
        setContentView(R.layout.add_email_to_account);

        // appColor is a static field of EventListActivity read once here, so the header and status
        // bar take whatever colour it holds when this screen is created.
        findViewById(R.id.toplayout).setBackgroundColor(EventListActivity.appColor);
        GraphicsUtil.setStatusBarColor(this, EventListActivity.appColor);

        findViewById(R.id.img_back).setOnClickListener(this);

        editNewEmail = (EditText) findViewById(R.id.editNewEmail);
        btnEmailVerify = (ActionProcessButton)findViewById(R.id.buttonVerify);
        btnEmailVerify.setMode(ActionProcessButton.Mode.ENDLESS);
        btnEmailVerify.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));

        btnEmailConfirm = (ActionProcessButton) findViewById(R.id.buttonConfirm);
        btnEmailConfirm.setMode(ActionProcessButton.Mode.ENDLESS);
        btnEmailConfirm.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));

        //Resource
        linearLayout = (LinearLayout) findViewById(R.id.lytConfirm);
        editpin1 = (EditText) findViewById(R.id.edtpin1);
        editpin2 = (EditText) findViewById(R.id.edtpin2);
        editpin3 = (EditText) findViewById(R.id.edtpin3);
        editpin4 = (EditText) findViewById(R.id.edtpin4);

        //Focus change on type pin number
        editpin1.addTextChangedListener(new PinInputWatcher(editpin2));
        // Each of the first three boxes gets a PinInputWatcher pointing at the next box. The
        // fourth box hides the keyboard instead, because no box follows it.
        editpin2.addTextChangedListener(new PinInputWatcher(editpin3));
        editpin3.addTextChangedListener(new PinInputWatcher(editpin4));
        editpin4.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so a deletion (count 0) leaves
                // focus and keyboard alone.
                if (count >= 1) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getApplicationContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Any failure to hide the keyboard is ignored; the PIN entry itself is
                        // unaffected.
                        imm.hideSoftInputFromWindow(editpin4.getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        btnEmailVerify.setOnClickListener(this);
        btnEmailConfirm.setOnClickListener(this);

        editNewEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                boolean handled = false;
                // Only the Go action is handled; other editor actions return false so their
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {

                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editNewEmail.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Routes through onClick so the keyboard Go key gets the same validation as
                    // tapping Verify.
                    btnEmailVerify.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.img_back:
                finish();
                break;

            case R.id.buttonVerify:

                // An input that is empty after trimming shows a required error; otherwise the
                // format check runs, and only an address that passes it starts the request with
                // the trimmed value.
                String email = editNewEmail.getText().toString().trim();

                if (TextUtils.isEmpty(email)) {
                    editNewEmail.setError(getString(R.string.socail_error_email_required));
                    editNewEmail.requestFocus();
                } else if (!CommonUtil.isEmailValid(editNewEmail.getText().toString())) {
                    editNewEmail.setError(getString(R.string.socail_error_email_invalid));
                    editNewEmail.requestFocus();
                } else {
                    // A new task is made on each click because an AsyncTask can execute only once.
                    // onPreExecute disables the button to block a second tap while this request
                    // runs.
                    addEmailTask = new AddEmailTask(this);
                    addEmailTask.execute(email);
                }
                break;

            case R.id.buttonConfirm:

                // All four boxes must be filled. Their texts are joined in box order, so 1, 2, 3,
                // 4 gives the PIN "1234".
                if (TextUtils.isEmpty(editpin1.getText()) ||
                        TextUtils.isEmpty(editpin2.getText()) ||
                        TextUtils.isEmpty(editpin3.getText()) ||
                        TextUtils.isEmpty(editpin4.getText())) {
                    showAlert(getString(R.string.socail_error_pin_required));
                } else {
                    String pin = editpin1.getText().toString() + editpin2.getText().toString() +
                            editpin3.getText().toString() + editpin4.getText().toString();

                    verifyNewEmailByPinTask = new VerifyNewEmailByPin(this);
                    // The email is read from the field again; after a 200 result the field is
                    // disabled, so it still holds the address that was sent.
                    verifyNewEmailByPinTask.execute(editNewEmail.getText().toString(), pin);
                }
                break;
        }
    }

    /**
     * The OK button has an empty listener, so tapping it only closes the dialog.
     */
    private void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.application_name))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) { }
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the exit animation that slides the screen back down when it leaves.
        overridePendingTransition(R.anim.activity_open_translate_bottom, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) may interrupt the background call. A cancelled AsyncTask does not deliver
        // onPostExecute, so no view is touched after the screen is gone.
        if (addEmailTask != null) {
            addEmailTask.cancel(true);
        }

        if (verifyNewEmailByPinTask != null) {
            verifyNewEmailByPinTask.cancel(true);
        }
    }

    // Add email
    private class AddEmailTask extends AsyncTask<String, Void, Integer> {

        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private JSONObject resultJson;
        /**
         * Holds the activity, used as the context for the dialogs and for ErrorsDAO.
         */
        private Context context;

        AddEmailTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            btnEmailVerify.setEnabled(false);
            btnEmailVerify.setProgress(50);
        }

        @Override
        protected Integer doInBackground(String... params) {

            resultJson = AccountsAPI.addEmail(params[0]);

            // optInt returns 0 when "code" is absent, which falls into the generic error branch
            // below.
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            btnEmailVerify.setEnabled(true);

            // -1 shows a no-network dialog and 200 moves on to the PIN step. Any other code is
            // turned into text by ErrorsDAO and shown in an alert titled with the add-email label.
            if (result == -1) {

                btnEmailVerify.setProgress(0);

                SimpleDialogFragment
                        .createBuilder(context, getSupportFragmentManager())
                        .setTitle(R.string.add_email_add_btn)
                        .setMessage(R.string.signup_no_network)
                        .setPositiveButtonText(R.string.signup_no_network_btn_close)
                        .show();

            } else if (result == 200) {

                // Locking the field keeps the address fixed for the PIN confirmation, which reads
                // it again.
                editNewEmail.setEnabled(false);
                btnEmailVerify.setProgress(100);
                btnEmailVerify.setVisibility(View.GONE);

                linearLayout.setVisibility(View.VISIBLE);
                // Only textInst2 is animated; the rest of the PIN layout just becomes visible.
                Animation animSlideInTop = AnimationUtils.loadAnimation(AddEmailActivity.this, R.anim.slide_in_from_top);
                findViewById(R.id.textInst2).startAnimation(animSlideInTop);
            } else {

                btnEmailVerify.setProgress(0);
                btnEmailVerify.setTextColor(Color.WHITE);
                btnEmailVerify.setEnabled(true);

                ErrorsDAO.showResponseError(context, resultJson, R.string.add_email_add_btn);
            }

            // Clearing the field leaves onDestroy nothing to cancel for this finished request.
            addEmailTask = null;
        }
    }

    // Verify new email by pin
    private class VerifyNewEmailByPin extends AsyncTask<String, Void, Integer> {

        private JSONObject resultJson;
        private Context context;

        VerifyNewEmailByPin(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            btnEmailConfirm.setEnabled(false);
            btnEmailConfirm.setProgress(50);
        }

        @Override
        protected Integer doInBackground(String... params) {

            // params are the email and the joined PIN, in the order onClick passes them.
            resultJson = AccountsAPI.verifyNewEmailByPin(params[0], params[1]);

            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Returns before any view is touched when the task was cancelled.
            if (isCancelled()) {
                return;
            }

            btnEmailConfirm.setEnabled(true);

            if (result == -1) {

                btnEmailConfirm.setProgress(0);
                SimpleDialogFragment
                        .createBuilder(context, getSupportFragmentManager())
                        .setTitle(R.string.add_email_add_btn)
                        .setMessage(R.string.signup_no_network)
                        .setPositiveButtonText(R.string.signup_no_network_btn_close)
                        .show();

            } else if (result == 200) {

                btnEmailConfirm.setProgress(100);

                // RESULT_OK tells the launching activity that the address was confirmed. Any other
                // exit, such as the back image, leaves the default canceled result.
                setResult(RESULT_OK);
                finish();
            } else {

                btnEmailConfirm.setProgress(0);
                ErrorsDAO.showResponseError(context, resultJson, R.string.add_email_add_btn);
            }

            verifyNewEmailByPinTask = null;
        }
    }

    /**
     * Moves focus to the next PIN box as soon as at least one character is typed into the box it
     * watches. Deleting a character does not move focus back.
     */
    public class PinInputWatcher implements TextWatcher {
        private EditText _next;

        public PinInputWatcher(EditText next) {
            // Chains to the empty private constructor before storing the next box.
            this();
            _next = next;
        }

        private PinInputWatcher() {
        }

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (count >= 1) {
                _next.requestFocus();
            }
        }

    }
}
