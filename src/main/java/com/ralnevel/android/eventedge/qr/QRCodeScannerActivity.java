/*
 * Scans a QR code through a camera preview and returns its text to the calling activity. onCreate
 * builds the scanner view and asks for camera permission. The preview is started either by
 * onResume, when permission is already granted, or by onRequestPermissionsResult once it is
 * granted, and it is stopped in onPause. The scanner calls handleResult with each decoded frame: a
 * non-empty text is put under EXTRA_CODE with RESULT_OK and the activity finishes, while an empty
 * one resumes scanning. A refused permission ends the activity after a message or dialog.
 */
package com.ralnevel.android.eventedge.qr;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.zxing.Result;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Uses Barcode Scanner API to scan QR code and returns scanned desc, i.e. code. 
 * 
 */
public class QRCodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
	/**
	 * Key of the Intent extra that carries the scanned text back in the result given to setResult.
	 */
	public static final String EXTRA_CODE = "extra_scanned_code";
	
	/**
	 * Request code matched in onRequestPermissionsResult to recognize the answer to the camera
	 * permission request.
	 */
	private static final int REQUEST_CAMERA_PERMISSION = 1501;
	
    private ZXingScannerView mScannerView;
    
	/**
	 * @see com.ralnevel.android.eventedge.BaseActivity#onCreate()
	 */
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		mScannerView = new ZXingScannerView(this);

		setLeftActionBtn1Resource(R.drawable.close, false, false);

		// The icon is read from the theme's cancel attribute and replaces the close drawable set
		// just above; getResourceId yields -1 when the theme does not define the attribute.
		TypedArray attributes;
		attributes = getTheme().obtainStyledAttributes(new int[] { R.attr.cancel });
		setLeftActionBtn1Resource(attributes.getResourceId(0, -1), false, false);
		// A TypedArray must be recycled once its values are read so the framework can reuse it.
		attributes.recycle();
		
		getMiddleContent().addView(mScannerView);

		setModuleName(R.string.module_profile_connect_via_qr_code_title);	
		
		GraphicsUtil.setBackground(getMiddleContent(), new ColorDrawable(Color.BLACK));

		// Only the permission is requested here; the preview itself is started later from onResume
		// or from the permission callback.
		assertCameraPermission();
	}



	/**
	 * @see com.ralnevel.android.eventedge.BaseActivity#onRightActionButton1Click()
	 */
	public void onRightActionButton1Click() {
	}

	/**
	 * @see com.ralnevel.android.eventedge.BaseActivity#onRightActionButton2Click()
	 */
	public void onRightActionButton2Click() {
	}

	/**
	 * @see com.ralnevel.android.eventedge.BaseActivity#onLeftActionButton1Click()
	 */
	public void onLeftActionButton1Click() {
		finish();
	}
	
	/**
	 * @see com.ralnevel.android.eventedge.BaseActivity#onLeftActionButton2Click()
	 */
	public void onLeftActionButton2Click() {
	}

    @Override
    public void onResume() {
        super.onResume();
        
		// Checked on every resume because onPause stops the camera. Without the permission nothing
		// starts here, and the permission callback starts the preview instead.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) {
			loadCameraPreview();
		}
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground.
        mScannerView.stopCamera();
    }

	/**
	 * @see me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler#handleResult(com.google.zxing.Result)
	 */
    @Override
    public void handleResult(Result rawResult) {
    	String code = rawResult.getText();
    	// TextUtils.isEmpty treats null and "" alike, so neither is returned as a code and
    	// scanning simply continues.
    	if(!TextUtils.isEmpty(code)) {
    		Intent data = new Intent();
    		data.putExtra(EXTRA_CODE, code);
	    	setResult(RESULT_OK, data);
	    	finish();
    	}
    	else {
    		// The scanner delivers one result and then waits; this resumes it so the next frame
    		// can be decoded.
    		mScannerView.resumeCameraPreview(this);
    	}
    }   
    
    /**
     * Returns true only when the camera permission is already granted. When it is denied, it
     * starts the request, either directly or after a rationale dialog, and returns false.
     */
    private boolean assertCameraPermission() {
		boolean permitted = false;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_DENIED) {
			// True when the user refused before without choosing not to be asked again, so the
			// reason is explained first. The dialog cannot be cancelled and only offers OK, which
			// issues the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {	
				new AlertDialog.Builder(this) 
				.setTitle(R.string.permission_required_title)
				.setMessage(R.string.permission_required_camera_message_rationale)
				.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() { 
		            @Override
					public void onClick(DialogInterface dialogInterface, int i) { 
		                ActivityCompat.requestPermissions(QRCodeScannerActivity.this,  new String[] { Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION); 
		            }
		        })
				.setCancelable(false)
				.create()
				.show();
			}
			else {
				ActivityCompat.requestPermissions(this,  new String[] { Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
			}
		}
		else {
			permitted = true;
		}
		
		return permitted;
    }
    
    private void loadCameraPreview() {
        mScannerView.setResultHandler(this);
        // Stopping first releases a camera that is already open, because this method can run from
        // both onResume and the permission callback.
        mScannerView.stopCamera();
        mScannerView.startCamera();
    }
    
	/**
	 * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_CAMERA_PERMISSION: {
			// grantResults may be empty when the request was interrupted, so its length is checked
			// before indexing.
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				loadCameraPreview();
			}
			else {
				// After a refusal, false here means the system will no longer show its prompt. The
				// dialog appends a hint formatted with the app name and finishes on OK; otherwise
				// a short message is shown and the activity finishes at once.
				if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					//
					// The user disabled the permission or app doesn't yet have the permission.
					//
					// show a dialog explaining the functionality that will be limited without the core permission
					// and how access can be granted
					new AlertDialog.Builder(this) 
					.setTitle(R.string.permission_denied_title)
					.setMessage(getString(R.string.permission_denied_camera_message)+getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
					.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() { 
			            @Override
						public void onClick(DialogInterface dialogInterface, int i) {
			                finish();
			            }
			        })
					.setCancelable(false)
					.create()
					.show();
				}
				else {
					// the permission was denied this time
					showMessage(this, R.string.permission_denied_simple_msg);
					finish();
				}
			}
			
			break;
		}
		}
	}
    
}
