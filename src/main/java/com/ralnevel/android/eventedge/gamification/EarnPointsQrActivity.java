/*
 * Scans a QR code with a ZXing camera view and returns the code to the calling screen. onCreate
 * inflates the layout, reads the type description, redeem type id and task id from the intent,
 * adds the scanner view and checks camera permission. The camera starts in onResume once
 * permission is granted, or in the permission callback, and it stops in onPause. Each scanned code
 * is checked through GamificationDAO.getPointValueList; a match finishes with RESULT_OK and the
 * code under "arg_code", while a miss offers a retry that resumes the preview. When camera
 * permission is refused, a message is shown and the activity closes.
 */
package com.ralnevel.android.eventedge.gamification;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.HashMap;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class EarnPointsQrActivity extends BaseActivity implements ZXingScannerView.ResultHandler, View.OnClickListener {
	public static final String TAG = EarnPointsQrActivity.class.getSimpleName();

	/**
	 * Matched against the request code in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 1501;
	private ZXingScannerView mScannerView;
	private View view;
	private LinearLayout afterScanLayout;
	private TextView txttypeDetail;
	private TextView txtErr;
	private String strDetail;
	private String redeemTypeId;
	private int task_id;
	/**
	 * Stays null until handleResult stores a scan; the point shape's click handler returns
	 * whatever value it holds.
	 */
	private String scannedCode = null;
	private LinearLayout bottomSpace;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = getLayoutInflater().inflate(R.layout.gamification_earn_point_scan_qr, getMiddleContent());
		// This first icon is replaced straight away by the theme's cancel icon; getResourceId
		// yields -1 if the theme lacks that attribute.
		setLeftActionBtn1Resource(R.drawable.close, false, false);
		// set cancel icon
		TypedArray attrs = getTheme().obtainStyledAttributes(new int[] { R.attr.cancel });
		int cancelIconResId = attrs.getResourceId(0, -1);
		setLeftActionBtn1Resource(cancelIconResId, false, false);
		attrs.recycle();
		setModuleNameByFeature(25);
		afterScanLayout = (LinearLayout) view.findViewById(R.id.afterscanLayout);
		bottomSpace = (LinearLayout) view.findViewById(R.id.marginLayout);
		txtErr = (TextView) view.findViewById(R.id.textError);
		txttypeDetail = (TextView) view.findViewById(R.id.textTitle);
		getIntentExtras();

		// Returns the last scanned code as it is, with no point lookup, and can return null if
		// nothing has been scanned yet.
		view.findViewById(R.id.gamificationPointShape).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("arg_code", scannedCode);
				setResult(RESULT_OK, returnIntent);
				finish();

			}
		});

		view.findViewById(R.id.textError).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				restartViewing();

			}
		});

		// The result of assertCameraPermission is not used here; the camera is started from
		// onResume or onRequestPermissionsResult instead.
		mScannerView = new ZXingScannerView(this); // Programmatically initialize the scanner view
		ViewGroup contentFrame = (ViewGroup) findViewById(R.id.cameraPreview);
		contentFrame.addView(mScannerView);
		assertCameraPermission();
	}

	private void getIntentExtras() {
		// redeemTypeId is read only when a description is present; otherwise it stays null for the
		// point lookup.
		if (getIntent().getStringExtra("type_description") != null) {
			strDetail = getIntent().getStringExtra("type_description");
			redeemTypeId = getIntent().getStringExtra("gmfn_redeem_type_id");
			txttypeDetail.setText(strDetail);

		}
		// task_id stays 0 unless the intent carries a positive id.
		if (getIntent().getIntExtra("gmfn_task_id", 0) > 0) {
			task_id = getIntent().getIntExtra("gmfn_task_id", 0);
		}
	}

	private HashMap<String, String> getPointValue(String code) {
		HashMap<String, String> value = GamificationDAO.getPointValueList(redeemTypeId, code, task_id);

		return value;
	}

	public void showPoints(String code) {
		HashMap<String, String> ret = getPointValue(code);
		// A code is accepted only when the lookup returns both a point value and a code id; a null
		// map or a missing key shows the retry dialog.
		if (ret != null && ret.containsKey("point_value") && ret.containsKey("gmfn_code_id")) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("arg_code", code);
			setResult(RESULT_OK, returnIntent);
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.scan_qr_points_fail_message)).setCancelable(false)
					.setTitle(R.string.scan_qr_points_fail_title)
					.setPositiveButton(R.string.scan_qr_points_try_again, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							restartViewing();
						}
					}).setNegativeButton(R.string.scan_qr_points_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Restores the pre-scan layout and resumes the preview, because the scanner view delivers no
	 * further results after handleResult until it is resumed.
	 */
	private void restartViewing() {
		txttypeDetail.setVisibility(View.VISIBLE);
		bottomSpace.setVisibility(View.GONE);
		afterScanLayout.setVisibility(View.GONE);
		txttypeDetail.setText(strDetail);
		mScannerView.resumeCameraPreview(this);
	}

	@Override
	public void onLeftActionButton1Click() {
		finish();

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
	public void onResume() {
		super.onResume();

		// Without permission the camera is not started here; a later grant starts it through
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			loadCameraPreview();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mScannerView.stopCamera(); // Stop camera on pause
	}

	@Override
	public void handleResult(Result rawResult) {
		scannedCode = rawResult.getText();
		// An empty decode is ignored and scanning simply continues.
		if (!TextUtils.isEmpty(scannedCode)) {
			showPoints(scannedCode);
		} else {
			mScannerView.resumeCameraPreview(this);
		}

	}

	/**
	 *
	 * Checks for camera permission
	 * @return true - has permission, false - doesn't have permission
	 */
	private boolean assertCameraPermission()
	{
		boolean retVal = false;

		// When the user has denied before, a rationale dialog runs first, and its OK button issues
		// the actual request.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
			{	// Permission rationale
				// Display an AlertDialog with an explanation and a button to trigger the request.
				new AlertDialog.Builder(this)
						.setTitle(R.string.permission_required_title)
						.setMessage(R.string.permission_required_camera_message_rationale)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								ActivityCompat.requestPermissions(EarnPointsQrActivity.this,
										new String[] { Manifest.permission.CAMERA },
										REQUEST_CAMERA_PERMISSION);
							}
						}).setCancelable(false).create().show();
			}
			else
			{	// No rationale needed, request the permission directly.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA },
						REQUEST_CAMERA_PERMISSION);
			}
		}
		else
		{	/*
			 * Camera permission is already available.
			 */
			retVal = true;
		}

		return retVal;
	}

	/**
	 *
	 * Registers this activity as the scan result handler and starts the camera.
	 */
	private void loadCameraPreview()
	{
		mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
		mScannerView.startCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_CAMERA_PERMISSION:
			{
				// grantResults can be empty when the request was interrupted, and that case is
				// treated as a denial.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{	// Request succeeded, start camera preview
					loadCameraPreview();
				}
				else
				{
					boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.CAMERA);
					// A denial with no rationale to show means future requests will not prompt, so
					// the dialog points the user to the system settings before closing.
					if(!showRationale)
					{	// Never ask again checked. Show go-to-settings info alert
						new AlertDialog.Builder(this)
								.setTitle(R.string.permission_denied_title)
								.setMessage(getString(R.string.permission_denied_camera_message)
										+ getString(R.string.permission_grant_howto_hint,
										getString(R.string.app_name)))
								.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i)
									{
										finish();   // close the activity
									}
								}).setCancelable(false).create().show();
					}
					else
					{
						showMessage(this, R.string.permission_denied_simple_msg);
						finish();
					}
				}

				break;
			}
		}
	}
}
