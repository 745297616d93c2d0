/*
 * Shows the user's own PIN as a QR image and lets them connect to another attendee, either by
 * scanning a QR code or by typing a code, depending on the stored "my_contactswap_methods"
 * preference. onCreate builds the screen in a fixed order (inflate, find views, set values) and
 * then starts a Timer that runs SyncUpdates every 15 seconds until onDestroy cancels it. A scanned
 * code and a typed code both go through ConnectViaCode, which calls the accounts API off the main
 * thread and reports a successful connection through onContactInfoSwaped. Sync updates that carry
 * data reach the same method, posted to the handler.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;

import java.util.Timer;

import org.json.JSONObject;

public class ProfileQRCodeActivity extends BaseActivity implements SyncUpdates.UpdateListener {
	private View view;
	private TextView btnScanQR;
	private ImageView imgQrCode;
	private String myPin;
	private TextView textMyPin;
	private TextView txtQRInstruction;
	private EditText editEnterPIN;
	/**
	 * Request code for the scanner activity; onActivityResult only handles results that carry it.
	 */
	private static final int REQ_SCAN_QR = 10;
	/**
	 * True when connecting by scanning, false when typing a code; set once in setValues and read
	 * by the click listener and by ConnectViaCode.onPostExecute.
	 */
	private boolean qrMode;
	private Timer timer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		findAllViews();
		// init must run first because it inflates the view that findAllViews searches, and
		// setValues relies on btnScanQR and txtQRInstruction already being found.
		setValues();
		
		timer = new Timer();
		// The first sync runs at once and then every 15000 ms on the timer's thread; passing this
		// activity as listener routes results to onStateChange.
		timer.scheduleAtFixedRate(new SyncUpdates(this, this, true), 0, 15000); 
	}

	/**
	 * This method initialize the activity and inflate the layout for activity.
	 */

	private void init() {
		view = inflater.inflate(R.layout.profile_qr_code, getMiddleContent());
		setBackButtonVisibility(true);
		setHomeButton();
	}

	/**
	 * This method is used to find all the view from the layout and set listeners
	 * for the found views.
	 */

	private void findAllViews() {
		txtQRInstruction = (TextView) view.findViewById(R.id.txtQRInstruction);
		imgQrCode = (ImageView) view.findViewById(R.id.imgQrCode);
		textMyPin = (TextView) view.findViewById(R.id.textMyPin);
		btnScanQR = (TextView) view.findViewById(R.id.btnScanQR);
		GraphicsUtil.setDefaultSelector(btnScanQR);
		if (EventEdgeApplication.graphicsVO.getTextColorTheme() == 1) {
			btnScanQR.setTextColor(Color.WHITE);
		} else {
			btnScanQR.setTextColor(Color.BLACK);
		}
		btnScanQR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A blocked user gets an alert and no sync, scan or connect request.
				if (SharedPreferenceUtil.getBoolean(
						"block_connection", false)) {
					CommonUtil
							.showOKAlert(
									ProfileQRCodeActivity.this,
									getString(R.string.err_user_bolcked_by_admin));

				} else {
					// Trigger a background sync
					EventEdgeApplication.threadPool
							.execute(new SyncUpdates(
									ProfileQRCodeActivity.this, null, true));

					// In QR mode the scanner is started and its result is handled in
					// onActivityResult.
					if (qrMode) {
						Intent intent = new Intent(ProfileQRCodeActivity.this,
								QRCodeScannerActivity.class);
						startActivityForResult(intent, REQ_SCAN_QR);
					} else {
						// editEnterPIN is only assigned in code mode by setValues, so this branch
						// depends on qrMode being false whenever it runs.
						String code = editEnterPIN.getText().toString().trim();
						hideKeyBoard(editEnterPIN.getWindowToken());
						if (TextUtils.isEmpty(code)) {
							editEnterPIN
									.setError(getString(R.string.profile_connect_core_required));
							editEnterPIN.requestFocus();
						} else {
							// Typing your own PIN (case-insensitively) is refused, and so is any
							// code when no PIN of your own was loaded; "C" marks the request as
							// typed, matching the preference value for code mode.
							if (myPin != null
									&& !myPin
											.equalsIgnoreCase(editEnterPIN
													.getText().toString().trim())) {
								new ConnectViaCode().execute(code, "C");
							} else {
								showMessage(ProfileQRCodeActivity.this, R.string.error_profile_not_valid_code);
							}
						}
					}

				}

			}
		});
	}

	/**
	 * This method is used set the values to the view.
	 */

	private void setValues() {
		showMyQRCode();
		// The default "Q" means QR mode is used unless the preference is exactly "C".
		if (SharedPreferenceUtil.getString(
				"my_contactswap_methods", "Q").equals("C")) {
			setModuleName(R.string.module_profile_connect_via_code_title);
			editEnterPIN = (EditText) view.findViewById(R.id.editEnterCode);
			editEnterPIN.setVisibility(View.VISIBLE);
			// Input is forced to capital letters as the user types.
			editEnterPIN
					.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			ImageView img = (ImageView) view.findViewById(R.id.imgSnowshoe);
			img.setVisibility(View.GONE);
			btnScanQR.setText(R.string.profile_connect_enter_code);
			txtQRInstruction.setText(R.string.label_enter_code_mode);
			qrMode = false;
		} else {
			setModuleName(R.string.module_profile_connect_via_qr_code_title);
			qrMode = true;
			btnScanQR.setText(R.string.profile_connect_scan_qr);
			txtQRInstruction.setText(R.string.label_scan_my_qr_code_mode);
		}
	}

	/**
	 * This method is used to show user QR Code on screen.
	 */

	private void showMyQRCode() {
		myPin = ProfileDAO.getMyPin();
		if (TextUtils.isEmpty(myPin)) {
			findViewById(R.id.layoutProfileYourPin).setVisibility(View.GONE);
			findViewById(R.id.textPinError).setVisibility(View.VISIBLE);
		} else {
			textMyPin.setText(myPin);
			findViewById(R.id.layoutProfileYourPin).setVisibility(View.VISIBLE);

			// The QR side is three quarters of the smaller screen side, e.g. 1080x1920 gives 1080,
			// then 1080*3/4 = 810 pixels.
			int width = DeviceUtil.getScreenWidth(this);
			int height = DeviceUtil.getScreenHeight(this);
			int smallerDimension = width < height ? width : height;
			smallerDimension = smallerDimension * 3 / 4;

			QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myPin, null,
					"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(),
					smallerDimension);
			try {
				Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
				if (bitmap != null) {
					imgQrCode.setImageBitmap(bitmap);
					imgQrCode.setVisibility(View.VISIBLE);
				} else {
					// A null bitmap shows the error text, while a WriterException is only printed.
					findViewById(R.id.textError).setVisibility(View.VISIBLE);
				}
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This AsyncTask calls the server API to connect with a user by code.
	 * 
	 */

	private class ConnectViaCode extends AsyncTask<String, Void, JSONObject> {
		/**
		 * Set in doInBackground and read in onPostExecute; it stays null unless the server
		 * returned code 2053.
		 */
		String friendId = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getString(R.string.please_wait));

		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject output = AccountsAPI
					.connectViaCode(params[0], params[1],
							EventEdgeApplication.PROFILE_ID);
			// optInt returns 0 when "code" is absent, so such a result falls through to the error
			// snackbar in onPostExecute.
			int code = output.optInt("code");
			// Code 2053 means the response is parsed for the new contact's id; code -1 stores the
			// same request in the dispatch queue so it can be sent later.
			if (code == 2053) {
				friendId = ProfileDAO.parseQrConnectResponse(output);
			} else if (code == -1) {
				JSONObject request = AccountsAPI.getConnectViaCodeRequest(
						params[0], params[1], EventEdgeApplication.PROFILE_ID);
				QueueDAO.addToQueue(request, "acnt_my_connections",
						"connectionRequest");
			}
			return output;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			stopProgressDialog();
			int code = result.optInt("code");
			// Three outcomes: -1 clears the typed code and says the swap will happen later, 2053
			// reports success and closes this screen, and anything else is shown as a server error
			// snackbar.
			if (code == -1) {
				if (!qrMode) {
					editEnterPIN.setText("");
				}
				CommonUtil.showOKAlert(ProfileQRCodeActivity.this,
						getString(R.string.profile_connection_swap_later));
			} else if (code == 2053) {
				onContactInfoSwaped(code, friendId);
				finish();
			} else {
				ErrorsDAO.showSnackbarError(ProfileQRCodeActivity.this, view,
						result);
			}
		}

	}

	@Override
	public void onLeftActionButton1Click() {
		onBackPressed();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, requestCode, data);
		if (requestCode == REQ_SCAN_QR) {
			if (resultCode == RESULT_OK) {
				// The scanner returns the decoded text under "extra_scanned_code"; "Q" below marks
				// the request as scanned.
				String scannedCode = data
						.getStringExtra("extra_scanned_code");
				// Scanning your own QR code is refused, as is any scan when no PIN of your own was
				// loaded.
				if (myPin != null
						&& !myPin
								.equalsIgnoreCase(scannedCode)) {
					new ConnectViaCode().execute(scannedCode, "Q");
				} else {
					showMessage(ProfileQRCodeActivity.this, R.string.error_profile_can_not_add_self);
				}
			}
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the periodic sync; without this the timer thread would keep calling back into a
		// destroyed activity.
		timer.cancel();
	}

	@Override
	public void onStateChange(int stateId) {
		
	}

	@Override
	public void onStateChange(final int stateId, final String data) {
		
		// Only STATE_UPDATED with non-null data counts as a new connection, treated as code 2053
		// with the data as the contact id; it is posted because the callback runs off the main
		// thread.
		if (stateId == SyncUpdates.STATE_UPDATED) {
			if (data != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onContactInfoSwaped(2053, data);
					}
				});
			}
		}
		
	}
	/**
	 * Looks up the message for the code and replaces "##attendee_name##" with the contact's name,
	 * falling back to a string resource if none exists. With a non-empty id it also sets
	 * RESULT_OK, marks that contact's notification visibility as "1" and opens their profile
	 * detail.
	 */
	private void onContactInfoSwaped(int code, String id) {
		String message = ErrorsDAO.getErrorMessage(this, String.valueOf(code),
				null);
		
		if (!TextUtils.isEmpty(message)) {
			message = message.replace("##attendee_name##", ProfileDAO.getName(id));
		} else {
			message = getString(R.string.profile_connection_swap_success, ProfileDAO.getName(id));
		}
		CommonUtil.showToast(this, message);
		if(!TextUtils.isEmpty(id)) {
			setResult(RESULT_OK);
			NotificationDAO.changeNotificationVisibility(id, "1");
			startActivity(ProfileDetailActivity.getIntent(this, id));
		}
	}
}
