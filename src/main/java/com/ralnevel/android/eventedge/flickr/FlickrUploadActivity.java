/*
 * Lets the user pick an image through the system chooser, shows a reduced preview and, on upload,
 * checks in turn for a photo, a network connection and a stored Flickr sign-in before starting an
 * UploadPhotoTask. imagePath is the shared state between picking and uploading. It is set only
 * after a preview decodes, and it is saved in the instance state so a recreated activity decodes
 * it again. The task field also blocks a second upload while one is running, and the completion
 * callback clears it.
 */
package com.ralnevel.android.eventedge.flickr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.File;

/**
 * Picks a photo from the device, takes a title and a description and uploads it to the signed-in
 * user's Flickr account (UploadPhotoTask). Finishes with RESULT_OK once Flickr has the photo, so
 * the wall reloads.
 */
public class FlickrUploadActivity extends BaseActivity {

	private static final int REQ_PICK_PHOTO = 1;
	private static final String STATE_PATH = "state_path";
	/**
	 * Preview target edge in pixels; showPhoto doubles the sample size until both edges, halved
	 * once more, fall below this.
	 */
	private static final int PREVIEW_SIZE = 600;

	private ImageView imgPreview;
	private EditText edtTitle;
	private EditText edtDescription;
	/**
	 * Path of the photo now previewed, null until showPhoto decodes one; upload() sends this file.
	 */
	private String imagePath;
	/**
	 * Non-null only while an upload runs.
	 */
	private UploadPhotoTask task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.flickr_upload, getMiddleContent());
		setModuleName(getString(R.string.flickr_upload_title));
		setBackButton();

		imgPreview = (ImageView) view.findViewById(R.id.imgFlickrUploadPreview);
		edtTitle = (EditText) view.findViewById(R.id.edtFlickrUploadTitle);
		edtDescription = (EditText) view.findViewById(R.id.edtFlickrUploadDescription);
		Button btnChoose = (Button) view.findViewById(R.id.btnFlickrUploadChoose);
		Button btnUpload = (Button) view.findViewById(R.id.btnFlickrUploadSend);

		btnChoose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, getString(R.string.flickr_upload_choose)),
						REQ_PICK_PHOTO);
			}
		});
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});

		// Restores the preview after recreation; showPhoto returns at once when no photo had been
		// picked (null path).
		if (savedInstanceState != null) {
			showPhoto(savedInstanceState.getString(STATE_PATH));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PATH, imagePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a completed pick from this screen's chooser that returns a URI is handled; a
		// cancelled pick changes nothing.
		if (requestCode == REQ_PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			String path = FileUtils.getPath(this, uri);
			// Both the preview and UploadPhotoTask read a local File, so a URI that yields no
			// path, or a path to a missing file, is refused here.
			if (TextUtils.isEmpty(path) || !new File(path).exists()) {
				showMessage(this, R.string.flickr_upload_unreadable);
			} else {
				showPhoto(path);
			}
		}
	}

	/** Shows the photo at path, decoded at a reduced size. */
	private void showPhoto(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// First pass reads only the image size, without allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int sample = 1;
		// Example: a 4000x3000 photo gives sample 4 (4000/8 = 500 and 3000/8 = 375 are both below
		// 600), so it decodes at about 1000x750.
		while (bounds.outWidth / (sample * 2) >= PREVIEW_SIZE || bounds.outHeight / (sample * 2) >= PREVIEW_SIZE) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// On a failed decode imagePath keeps its earlier value, so the previous photo stays the
		// one to upload.
		if (bitmap == null) {
			showMessage(this, R.string.flickr_upload_unreadable);
			return;
		}
		imagePath = path;
		imgPreview.setImageBitmap(bitmap);
		imgPreview.setVisibility(View.VISIBLE);
	}

	private void upload() {
		if (TextUtils.isEmpty(imagePath)) {
			showMessage(this, R.string.flickr_upload_no_photo);
			return;
		}
		if (!NetworkUtil.isOnline(this)) {
			showMessage(this, R.string.err_msg_no_internet);
			return;
		}
		OAuth oAuth = FlickrUtil.getOAuthToken(this);
		if (oAuth == null) {
			showMessage(this, R.string.flickr_login_required);
			return;
		}
		// A tap while an upload is running is ignored without a message.
		if (task != null) {
			return;
		}
		showProgressDialog(getString(R.string.uploading_photo));
		// Text is trimmed; UploadPhotoTask leaves out empty fields, so a blank title or
		// description is not sent.
		task = new UploadPhotoTask(new File(imagePath), edtTitle.getText().toString().trim(),
				edtDescription.getText().toString().trim());
		task.setOnUploadDone(new UploadPhotoTask.onUploadDone() {
			@Override
			public void onComplete() {
				stopProgressDialog();
				// Read before task is cleared; onPostExecute sets this flag just before calling
				// the listener.
				boolean uploaded = task.isUploaded();
				task = null;
				if (uploaded) {
					showMessage(FlickrUploadActivity.this, R.string.flickr_upload_done);
					setResult(RESULT_OK);
					finish();
				} else {
					// The task is already cleared, so the user can retry with the same photo.
					showMessage(FlickrUploadActivity.this, R.string.flickr_upload_failed);
				}
			}
		});
		task.execute(oAuth);
	}

	/**
	 * The four action-button callbacks do nothing on this screen.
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
