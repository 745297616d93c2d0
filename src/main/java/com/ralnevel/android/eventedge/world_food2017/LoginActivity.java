/*
 * Runs a two-step sign-in. The user submits an email, the server answers, and the user then types
 * a PIN into four fields to confirm it. Three background tasks call the accounts API: sign-up,
 * resend and PIN verification. Each one sets its button's progress and reads a code from the
 * reply: -1 shows a no-network dialog, 200 means success, and any other value goes to the shared
 * error display. After a successful PIN check the email and access token are stored under either
 * the "-1" key (Pre login) or the event id. The activity then opens the event list, returns a
 * result to its caller, or routes to the profile screen, depending on the returned profile status.
 * The fields eventId, appLoginType and from are set in onCreate and read later by every task.
 */
package com.ralnevel.android.eventedge.world_food2017;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import android.widget.Toast;

import com.android.volley.ui.NetworkImageView;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the listener for the no-network dialogs that the tasks build, so the request code
 * of their positive button is handled here.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, ISimpleDialogListener {
	
	public static final String ARG_EVENT_ID = "arg_event_id";
	/**
	 * Result extra holding the server's profile JSON as a string. It is added only after a PIN
	 * success that had a device key and a non-null profile.
	 */
	public static final String DATA_PROFILE = "data_profile";
	
	public static final String ARG_TRANSITION_FROM = "arg_transition_from";
	/**
	 * Dashboard entry changes both the opening and closing animations and always hides the later
	 * button.
	 */
	private Constants.TransitionFrom from;
	
	public static final String ARG_APP_LOGIN_TYPE = "arg_app_login_type";
	
	/**
	 * Passed as the request code of every no-network dialog, so onPositiveButtonClicked can
	 * recognise it and open the wireless settings.
	 */
	private static final int DIALOG_REQUEST_NO_NETWORK = 10;
	
	private EditText editPreRegEmail;
	private ActionProcessButton btnEmailVerify;
	private ActionProcessButton btnEmailConfirm;
	private ActionProcessButton btnResend;
	
	/**
	 * Shown only once the email step returns 200.
	 */
	LinearLayout linearLayout;
	/**
	 * The four PIN fields are concatenated in this order on confirm; each of the first three moves
	 * focus to the next one when text is entered.
	 */
	EditText editpin1;
	EditText editpin2;
	EditText editpin3;
	EditText editpin4;
	
	private String eventId;
	private Constants.AppLoginType appLoginType;
	
	/**
	 * Kept so onDestroy can cancel a verification still in flight; it is set back to null when
	 * that task's onPostExecute runs without cancellation.
	 */
	private VerifyPin verifyPinTask;
	
	/**
	 * Request code for ProfileActivity; onActivityResult forwards its result code as this
	 * activity's own result and finishes.
	 */
	private static final int REQUEST_PROFILE = 110;
	
	/**
	 * Result code sent by the later button, together with the event id, so the caller can tell a
	 * deferred login apart from RESULT_OK.
	 */
	public static final int RESULT_LATER = 10;
	
	/**
	 * Convenience overload for callers with no event, which leaves eventId null in onCreate.
	 */
	public static Intent getIntent(Context context, Constants.AppLoginType appLoginType, Constants.TransitionFrom from) {
		return getIntent(context, appLoginType, from, null);
	}
	
	/**
	 * The event id extra is added only when non-empty, and onCreate reads it only when the key is
	 * present.
	 */
	public static Intent getIntent(Context context, Constants.AppLoginType appLoginType, Constants.TransitionFrom from, String eventId) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(ARG_APP_LOGIN_TYPE, appLoginType);
		if (!TextUtils.isEmpty(eventId)) {
			intent.putExtra(ARG_EVENT_ID, eventId);
		}
		intent.putExtra(ARG_TRANSITION_FROM, from);
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so that Dashboard entries get the bottom slide-in animation.
		from = (Constants.TransitionFrom) getIntent().getSerializableExtra(ARG_TRANSITION_FROM);
		if (from == Constants.TransitionFrom.Dashboard) {
			overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_close_translate_up);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_verify);
		
		NetworkImageView imgEventLogo = (NetworkImageView) findViewById(R.id.applogo);
		editPreRegEmail = (EditText) findViewById(R.id.edtPreRegEmail);
		
		btnEmailVerify = (ActionProcessButton) findViewById(R.id.buttonVerify);
		// In endless mode the tasks use setProgress(50) as the busy state, 100 for success and 0
		// to reset the button.
		btnEmailVerify.setMode(ActionProcessButton.Mode.ENDLESS);
		btnEmailVerify.setTypeface(CommonUtil.getTypeface(LoginActivity.this, R.string.font_regular));
		
		btnEmailConfirm = (ActionProcessButton) findViewById(R.id.buttonConfirm);
		btnEmailConfirm.setMode(ActionProcessButton.Mode.ENDLESS);
		btnEmailConfirm.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
		
		ActionProcessButton btnLater = (ActionProcessButton) findViewById(R.id.btnLater);
		btnLater.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
		
		btnResend = (ActionProcessButton) findViewById(R.id.btnSendAgain);
		// Hidden until the email step succeeds, and even then kept hidden if the server sets
		// hide_resend_email_btn to 1.
		btnResend.setVisibility(View.GONE);
		btnResend.setTypeface(CommonUtil.getTypeface(this, R.string.font_regular));
		
		Bundle args = getIntent().getExtras();
		// Assumes the extras are present, which holds for intents built by getIntent above.
		appLoginType = (Constants.AppLoginType) args.getSerializable(LoginActivity.ARG_APP_LOGIN_TYPE);
		if (args.containsKey(ARG_EVENT_ID)) {
			eventId = args.getString(ARG_EVENT_ID);
		}
		
		String eventLogo = EventDAO.getEventLogo(eventId);
		
		imgEventLogo.setDefaultImageResId(R.drawable.applogo);
		if (!TextUtils.isEmpty(eventLogo)) {
			// Full image URL is base URL, then the events image path resource, then the logo file
			// name; with no logo the default resource is shown.
			imgEventLogo.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.events_image_path) + eventLogo, EventEdgeApplication.mImageLoader);
		}
		else {
			imgEventLogo.setImageUrl(null, EventEdgeApplication.mImageLoader);
		}
		
		// The later button shows only when the login is not Pre, the screen was not opened from
		// Dashboard, and the event's login type is LoginOptional; its listener is registered only
		// in that case.
		if (appLoginType == Constants.AppLoginType.Pre || from == Constants.TransitionFrom.Dashboard) {
			btnLater.setVisibility(View.GONE);
		}
		else {
			Constants.EventLoginType loginType = EventDAO.getEventLoginType(eventId);
			if (loginType == Constants.EventLoginType.LoginOptional) {
				btnLater.setVisibility(View.VISIBLE);
				btnLater.setOnClickListener(this);
			}
			else {
				btnLater.setVisibility(View.GONE);
			}
		}
		
		TextView textInst1 = (TextView) findViewById(R.id.textInst1);
		TextView textInst2 = (TextView) findViewById(R.id.textInst2);
		
		// Post logins use the event's top gradient color and the event's own texts; other logins
		// use the app color and the stored login and PIN texts.
		if (appLoginType == Constants.AppLoginType.Post) {
			imgEventLogo.setBackgroundColor(EventEdgeApplication.graphicsVO.getTop_gradient_color());
			GraphicsUtil.setStatusBarColor(this, EventEdgeApplication.graphicsVO.getTop_gradient_color());
			
			textInst1.setText(EventDAO.getEventLoginText(eventId));
			textInst2.setText(EventDAO.getEventLoginPinText(eventId));
		}
		else {
			imgEventLogo.setBackgroundColor(EventListActivity.appColor);
			GraphicsUtil.setStatusBarColor(this, EventListActivity.appColor);
			
			// Read under the "-1" key; an empty value falls back to the "ee" object of the cached
			// server config.
			String inst1 = EventPreferenceUtil.getPreference("login_text", "-1");
			if (TextUtils.isEmpty(inst1)) {
				inst1 = getPreferenceFromEEObject("login_text");
			}
			textInst1.setText(inst1);
			
			String inst2 = EventPreferenceUtil.getPreference("pin_text", "-1");
			if (TextUtils.isEmpty(inst2)) {
				inst2 = getPreferenceFromEEObject("pin_text");
			}
			textInst2.setText(inst2);
		}
		
		btnResend.setOnClickListener(this);
		
		linearLayout = (LinearLayout) findViewById(R.id.lytConfirm);
		
		editpin1 = (EditText) findViewById(R.id.edtpin1);
		editpin2 = (EditText) findViewById(R.id.edtpin2);
		editpin3 = (EditText) findViewById(R.id.edtpin3);
		editpin4 = (EditText) findViewById(R.id.edtpin4);
		
		// Focus chain runs pin1 to pin2 to pin3 to pin4; the last field hides the keyboard instead
		// of moving focus.
		editpin1.addTextChangedListener(new LoginActivity.PinInputWatcher(editpin2));
		editpin2.addTextChangedListener(new LoginActivity.PinInputWatcher(editpin3));
		editpin3.addTextChangedListener(new LoginActivity.PinInputWatcher(editpin4));
		
		editpin4.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// count counts inserted characters, so a deletion (count 0) neither hides the
				// keyboard nor moves focus.
				if (count >= 1) {
					try {
						InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editpin4.getWindowToken(), 0);
					} catch (Exception e) {
					}
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
			}
		});
		
		btnEmailVerify.setOnClickListener(this);
		btnEmailConfirm.setOnClickListener(this);
		
		editPreRegEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's GO action hides the keyboard and runs the same validation and
				// request as tapping the verify button.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editPreRegEmail.getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					btnEmailVerify.performClick();
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Parses the cached server config string and returns the named entry of its "ee" object. A
	 * missing object, a missing key or a parse failure all give an empty string.
	 */
	private String getPreferenceFromEEObject(String prefName) {
		try {
			JSONObject configJsonObject = new JSONObject(SharedPreferenceUtil.getString("server-config-data", ""));
			if (configJsonObject != null) {
				JSONObject eeJsonObject = configJsonObject.optJSONObject("ee");
				if (eeJsonObject != null && eeJsonObject.has(prefName)) {
					return eeJsonObject.optString(prefName);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonVerify:
				// The empty check comes first, so blank or whitespace-only input gets the required
				// message rather than the invalid one.
				String email = editPreRegEmail.getText().toString().trim();
				if (!TextUtils.isEmpty(email)) {
					if (CommonUtil.isEmailValid(editPreRegEmail.getText().toString())) {
						VerifyEmail verifyEmail = new VerifyEmail(LoginActivity.this);
						verifyEmail.execute(email);
					}
					else {
						editPreRegEmail.setError(getString(R.string.socail_error_email_invalid));
						editPreRegEmail.requestFocus();
					}
				}
				else {
					editPreRegEmail.setError(getString(R.string.socail_error_email_required));
					editPreRegEmail.requestFocus();
				}
				break;
			
			case R.id.buttonConfirm:
				// All four fields must be non-empty; digits 1, 2, 3, 4 typed in order produce the
				// PIN "1234".
				if (!TextUtils.isEmpty(editpin1.getText()) && !TextUtils.isEmpty(editpin2.getText()) && !TextUtils.isEmpty(editpin3.getText()) && !TextUtils.isEmpty(editpin4.getText())) {
					String pin = editpin1.getText().toString() + editpin2.getText().toString() + editpin3.getText().toString() + editpin4.getText().toString();
					verifyPinTask = new VerifyPin(LoginActivity.this);
					verifyPinTask.execute(editPreRegEmail.getText().toString(), pin);
				}
				else {
					showAlert(getString(R.string.socail_error_pin_required));
				}
				break;
			
			case R.id.btnSendAgain:
				ResendEmail resendEmail = new ResendEmail(LoginActivity.this);
				// Sends the trimmed email again using the same sign-up call with the resend flag
				// set.
				resendEmail.execute(editPreRegEmail.getText().toString().trim());
				break;
			
			case R.id.btnLater:
				// Returns the event id with RESULT_LATER and closes without any login state being
				// stored.
				Intent data = new Intent();
				data.putExtra(ARG_EVENT_ID, eventId);
				setResult(RESULT_LATER, data);
				finish();
				break;
		}
	}
	
	private void showAlert(String message) {
		new AlertDialog.Builder(LoginActivity.this).setTitle(getString(R.string.application_name))
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the Dashboard entry animation so the screen slides back out to the bottom.
		if (from == Constants.TransitionFrom.Dashboard) {
			overridePendingTransition(R.anim.activity_open_translate_bottom, R.anim.slide_out_to_bottom);
		}
	}
	
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Only the no-network request code is handled; the settings screen is started in a new
		// task.
		switch (requestCode) {
			case DIALOG_REQUEST_NO_NETWORK: {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			}
		}
	}
	
	@Override
	public void onNeutralButtonClicked(int requestCode) {
	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the PIN task is tracked; its onPostExecute does no UI work once it has been
		// cancelled.
		if (verifyPinTask != null) {
			verifyPinTask.cancel(true);
		}
	}
	
	/**
	 * Moves focus to the next PIN field once a digit has been entered.
	 */
	public class PinInputWatcher implements TextWatcher {
		
		private EditText nextFocus;
		
		/**
		 * Sets the field that receives focus when this watcher's field gets input.
		 */
		PinInputWatcher(EditText nextFocus) {
			this();
			this.nextFocus = nextFocus;
		}
		
		private PinInputWatcher() {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires only on insertion, so clearing a field to retype a digit leaves focus where it
			// is.
			if (count >= 1) {
				nextFocus.requestFocus();
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}
	
	/**
	 * Asks the server to send the verification email again and reports the outcome with a toast or
	 * an error dialog.
	 */
	private class ResendEmail extends AsyncTask<String, Void, Integer> {
		
		private Context context;
		
		private JSONObject resultJson;
		
		ResendEmail(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			btnResend.setEnabled(false);
			btnResend.setProgress(50);
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// Same sign-up call as VerifyEmail, differing only in the third argument, which is
			// true here.
			resultJson = AccountsAPI.signUp(params[0], eventId, true);
			// optInt yields 0 when "code" is missing, and 0 falls through to the generic error
			// branch.
			return resultJson.optInt("code");
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			btnResend.setEnabled(true);
			btnResend.setProgress(0);
			
			// A code of -1 means no network, so the dialog offers to open the wireless settings.
			if (result == -1) {
				FragmentManager fm = getSupportFragmentManager();
				SimpleDialogFragment.createBuilder(context, fm)
						.setTitle(R.string.btn_send_again)
						.setMessage(R.string.signup_no_network)
						.setPositiveButtonText(R.string.signup_no_network_btn_network)
						.setNegativeButtonText(R.string.signup_no_network_btn_close)
						.setRequestCode(DIALOG_REQUEST_NO_NETWORK)
						.show();
			}
			else if (result == 200) {
				Toast.makeText(context, R.string.verification_email_resent, Toast.LENGTH_SHORT).show();
			}
			else {
				ErrorsDAO.showResponseError(context, result, R.string.btn_send_again, resultJson.optString("message"));
			}
		}
	}
	
	private class VerifyEmail extends AsyncTask<String, Void, Integer> {
		
		private Context context;
		
		private JSONObject resultJson;
		
		VerifyEmail(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			btnEmailVerify.setEnabled(false);
			btnEmailVerify.setProgress(50);
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// First sign-up request for the email, with the resend flag false.
			resultJson = AccountsAPI.signUp(params[0], eventId, false);
			return resultJson.optInt("code");
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			btnEmailVerify.setEnabled(true);
			
			// On no network the progress is reset so the user can retry once connected.
			if (result == -1) {
				btnEmailVerify.setProgress(0);
				FragmentManager fm = getSupportFragmentManager();
				SimpleDialogFragment.createBuilder(context, fm)
						.setTitle(R.string.email_verify_btn)
						.setMessage(R.string.signup_no_network)
						.setPositiveButtonText(R.string.signup_no_network_btn_network)
						.setNegativeButtonText(R.string.signup_no_network_btn_close)
						.setRequestCode(DIALOG_REQUEST_NO_NETWORK)
						.show();
			}
			else if (result == 200) {
				// Locking the email keeps the address sent with the PIN the same as the one that
				// received it. The verify button then makes way for the confirm area, and the
				// second instruction slides in.
				editPreRegEmail.setEnabled(false);
				btnEmailVerify.setProgress(100);
				btnEmailVerify.setVisibility(View.GONE);
				
				linearLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.textInst1).setVisibility(View.GONE);
				
				View typeText = findViewById(R.id.textInst2);
				Animation slideUp = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.slide_in_from_top);
				typeText.startAnimation(slideUp);
				
				try {
					// A value present but not readable as an int throws, which leaves the resend
					// button in its earlier state, hidden since onCreate.
					if (resultJson.has("hide_resend_email_btn")
							&& resultJson.getInt("hide_resend_email_btn") == 1) {
						btnResend.setVisibility(View.GONE);
					}
					else {
						btnResend.setVisibility(View.VISIBLE);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// Resets the button to its idle look so the email can be corrected and sent again.
				btnEmailVerify.setProgress(0);
				btnEmailVerify.setTextColor(Color.WHITE);
				btnEmailVerify.setEnabled(true);
				ErrorsDAO.showResponseError(context, result, R.string.email_verify_btn, resultJson.optString("message"));
			}
		}
		
	}
	
	/**
	 * Sends the email and PIN, together with the device key when one was read, and acts on the
	 * login result.
	 */
	private class VerifyPin extends AsyncTask<String, Void, Integer> {
		
		private Context context;
		private String deviceKey;
		
		private JSONObject resultJson;
		
		VerifyPin(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			btnEmailConfirm.setEnabled(false);
			btnEmailConfirm.setProgress(50);
			
			// The device key is read only for Dashboard entries, keyed by event id; otherwise it
			// stays null and success finishes straight away.
			if (from == Constants.TransitionFrom.Dashboard) {
				deviceKey = EventPreferenceUtil.getPreference("device_key", eventId);
			}
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			resultJson = AccountsAPI.verifyPin(params[0], params[1], eventId, deviceKey);
			return resultJson.optInt("code");
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Guards against touching views after onDestroy has cancelled the task.
			if (!isCancelled()) {
				btnEmailConfirm.setEnabled(true);
				if (result == -1) {
					btnEmailConfirm.setProgress(0);
					FragmentManager fm = getSupportFragmentManager();
					SimpleDialogFragment.createBuilder(context, fm)
							.setTitle(R.string.email_confirm_btn)
							.setMessage(R.string.signup_no_network)
							.setPositiveButtonText(R.string.signup_no_network_btn_network)
							.setNegativeButtonText(R.string.signup_no_network_btn_close)
							.setRequestCode(DIALOG_REQUEST_NO_NETWORK)
							.show();
				}
				else if (result == 200) {
					btnEmailConfirm.setProgress(100);
					// Clears the event's favorites and survey data before the new user's login is
					// stored.
					CommonsDAO.clearEventFavorites(eventId);
					CommonsDAO.clearSurveyData(eventId);
					
					String _eventId;
					// Pre logins store state under the "-1" key, mark the user as logged in, open
					// the event list and close.
					if (appLoginType == Constants.AppLoginType.Pre) {
						_eventId = "-1";
						Intent i = new Intent(LoginActivity.this, EventListActivity.class);
						i.putExtra("from_dashboard", false);
						startActivity(i);
						
						EventPreferenceUtil.savePreference("logged_in", "1", _eventId);
						EventPreferenceUtil.savePreference("user_email", editPreRegEmail.getText().toString().trim(), _eventId);
						EventPreferenceUtil.savePreference("access_token", resultJson.optString("access_token"), _eventId);
						
						finish();
					}
					else {
						// Post logins store the email and token under the event id and return
						// RESULT_OK with that id.
						_eventId = eventId;
						EventPreferenceUtil.savePreference("user_email", editPreRegEmail.getText().toString().trim(), _eventId);
						EventPreferenceUtil.savePreference("access_token", resultJson.optString("access_token"), _eventId);
						
						Intent data = new Intent();
						data.putExtra(ARG_EVENT_ID, _eventId);
						setResult(RESULT_OK, data);
						
						// With a device key, the screen finishes only when parseProfileInfo
						// reports a completed app login; otherwise ProfileActivity's result later
						// replaces this one.
						if (!TextUtils.isEmpty(deviceKey)) {
							JSONObject profile = resultJson.optJSONObject("profile");
							if (profile != null) {
								data.putExtra(DATA_PROFILE, profile.toString());
							}
							boolean isAppLogin = parseProfileInfo(profile);
							if (isAppLogin) {
								finish();
							}
						}
						else {
							finish();
						}
					}
				}
				else {
					btnEmailConfirm.setProgress(0);
					ErrorsDAO.showResponseError(context, result, R.string.email_confirm_btn, resultJson.optString("message"));
				}
				// Cleared here so that onDestroy does not cancel a task that has already finished.
				verifyPinTask = null;
			}
		}
		
	}
	
	/**
	 * Stores profile_status under the event id, then branches on it. Status 1 saves the profile
	 * and opens it by id. Status 0, which is also the value when the profile is null, opens an
	 * empty profile. Any other value, for example 2, saves the profile, marks the user logged in
	 * and sets the global profile id. Only that last case returns true.
	 */
	protected boolean parseProfileInfo(JSONObject profile) {
		boolean isAppLogin = false;
		int profileStatus = 0;
		if (profile != null) {
			profileStatus = profile.optInt("profile_status");
		}
		EventPreferenceUtil.savePreference("profile_status", String.valueOf(profileStatus), eventId);
		if (profileStatus == 1) {
			// The profile is non-null here, because status 1 can only come from it.
			String profile_id = profile.optString("profile_id");
			ProfileDAO.saveLoggedInProfileIdForEvent(profile_id, eventId);
			
			new ProfileSync(eventId, null).insertBasic(profile);
			
			moveToProfile(profile_id);
		}
		else if (profileStatus == 0) {
			moveToProfile(null);
		}
		else {
			new ProfileSync(eventId, null).insertBasic(profile);
			String profile_id = profile.optString("profile_id");
			ProfileDAO.saveLoggedInProfileIdForEvent(profile_id, eventId);
			
			EventPreferenceUtil.savePreference("logged_in", "1", eventId);
			EventEdgeApplication.PROFILE_ID = profile_id;
			isAppLogin = true;
		}
		return isAppLogin;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passes on the profile screen's result code without its data, then closes this screen.
		if (requestCode == REQUEST_PROFILE) {
			setResult(resultCode);
			finish();
		}
	}
	
	/**
	 * Opens ProfileActivity flagged as coming from login, with the Dashboard transition; the
	 * profile id is attached only when it is non-empty.
	 */
	private void moveToProfile(String profile_id) {
		
		Intent intent = new Intent(LoginActivity.this, ProfileActivity.class);
		intent.putExtra("arg_transition_from", Constants.TransitionFrom.Dashboard);
		if (!TextUtils.isEmpty(profile_id)) {
			intent.putExtra("arg_profile_id", profile_id);
		}
		intent.putExtra("arg_from_login", true);
		startActivityForResult(intent, REQUEST_PROFILE);
	}
}
