/*
 * Lets the user pick a photo, add a title and upload it to the photostream. A ChoosePhotoFragment
 * is added under a tag; tapping the preview asks it for a new photo, and its onImageSelect
 * callback stores the preview and the saved file path. The right action button checks for a path
 * and starts an UploadPhotoTask while a progress dialog is shown. Cancelling the dialog cancels
 * the task. On success, the activity returns RESULT_OK and finishes.
 */
package com.ralnevel.android.eventedge.photostream;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.File;

public class PhotoStreamUploadActivity extends BaseActivity implements ChoosePhotoFragment.OnPhotoChooseListener {

	private View view;
	private ProgressDialog progress;
	private EditText editTitle;
	/**
	 * Set only by onImageSelect; while it is null or empty, uploading is refused.
	 */
	private String path;
	private ImageView image;

	private UploadPhotoTask taskUpload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		setViews();
	}

	private void init() {
		// Inflates into the middle content area; setViews searches this view, so init must run
		// first.
		view = LayoutInflater.from(this).inflate(R.layout.photostream_upload, getMiddleContent());
		setRightActionBtn2Resource(R.drawable.photostream_upload_btn, false, false);
		setLeftActionBtn1Resource(R.attr.cancel, false, true);
		setModuleName(R.string.module_photostream_title);

		int size = getResources().getDimensionPixelSize(R.dimen.picture_upload_preview_size);
		// Passes the upload target size and a square preview size taken from the dimension
		// resource.
		ChoosePhotoFragment choosePhotoFragment = ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight, size, size);

		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.choosePhotoFragment, choosePhotoFragment, "ChoosePhotoFragment").commit();
	}

	private ChoosePhotoFragment getChoosePhotoFragment() {
		// Uses the same tag as the replace in init; returns null if the fragment is not attached.
		return (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
	}

	private void setViews() {
		image = (ImageView) view.findViewById(R.id.img);
		editTitle = (EditText) view.findViewById(R.id.editTitle);

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChoosePhotoFragment choosePhotoFragment = getChoosePhotoFragment();
				if(choosePhotoFragment != null)
					choosePhotoFragment.chooseNewPhoto(PhotoStreamUploadActivity.this);
			}
		});
	}

	/**
	 * Only the success callback dismisses the dialog, sets RESULT_OK and finishes the activity.
	 */
	private void uploadFile(String title) {
		showProgress(getString(R.string.uploading_photo));
		File file = new File(path);
		taskUpload = new UploadPhotoTask(file, title);
		taskUpload.setOnUploadDone(new UploadPhotoTask.onUploadDone() {

			@Override
			public void onComplete() {
				setResult(RESULT_OK);
				stopProgress();
				showMessage(PhotoStreamUploadActivity.this, R.string.photostream_upload_success);
				finish();
			}
		});
		taskUpload.execute();
	}

	private void showProgress(String message) {
		// One dialog is reused across uploads, and its cancel listener is set again on each call.
		if (progress == null)
			progress = new ProgressDialog(this);
		progress.setMessage(message);
		progress.setCanceledOnTouchOutside(false);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Under AsyncTask rules a cancelled task skips onPostExecute, so onComplete does
				// not fire.
				if (taskUpload != null)
					taskUpload.cancel(true);
			}
		});
		progress.show();
	}

	private void stopProgress() {
		if (progress != null)
			progress.dismiss();
	}

	@Override
	public void onLeftActionButton1Click() {
		finish();
	}

	@Override
	public void onLeftActionButton2Click() {}

	@Override
	public void onRightActionButton1Click() {}

	@Override
	public void onRightActionButton2Click() {
		if(path == null || path.length() <= 0) {
			showMessage(this, R.string.photo_empty);
			return;
		}

		// The title is trimmed, and an empty title is still sent.
		uploadFile(editTitle.getText().toString().trim());
	}

	@Override
	public void onImageSelect(Bitmap preview, String savedPath) {
		image.setImageBitmap(preview);
		path = savedPath;
	}
}
