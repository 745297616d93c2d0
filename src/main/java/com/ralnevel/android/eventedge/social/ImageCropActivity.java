/*
 * Shows the image at the path passed in the intent inside a fixed square crop box, then saves the
 * selected region as a new image. The saved file's path is returned to the caller under
 * "croppedImage" with RESULT_OK. Without storage read permission the screen closes at once without
 * setting a result, so the caller receives Android's default RESULT_CANCELED. The Cancel button
 * and the left action bar button both return RESULT_CANCELED explicitly.
 */
package com.ralnevel.android.eventedge.social;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeleteFileTask;
import com.ralnevel.android.eventedge.world_food2017.R;

public class ImageCropActivity extends BaseActivity {

	private View view;

	public static String IMAGE_PATH = "ImagePath";

	/**
	 * Any equal width and height pair gives a 1:1 ratio, so 10 by 10 makes the crop box square.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	private CropImageView cropImageView;
	public static final String ARG_DELETE_TMP = "toDeleteTemp";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.image_crop, getMiddleContent());
		startFlipping();
		setModuleName(R.string.crop_title);
		setLeftActionBtn1Resource(R.attr.cancel, false, true);

		cropImageView = (CropImageView) view.findViewById(R.id.cropImageView);
		cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);

		// The permission check comes after the layout is built but before any file is read.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			finish();
			return;
		}

		// The intent must carry extras containing IMAGE_PATH; getExtras() is dereferenced without
		// a check.
		final String imagePath = getIntent().getExtras().getString(IMAGE_PATH);
		Bitmap bitmap = CommonUtil.getLargeEfficientBitmap(this, imagePath);
		cropImageView.setImageBitmap(bitmap);

		// The ratio set above is enforced only once this is true.
		cropImageView.setFixedAspectRatio(true);

		view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bitmap bitmap = cropImageView.getCroppedImage();
				String croppedImagePath = CommonUtil.saveImageInSdCard(bitmap);

				// The source file is deleted only after the cropped copy has been saved, and only
				// when ARG_DELETE_TMP is true.
				if (getIntent().getExtras().getBoolean(ARG_DELETE_TMP)) {
					new DeleteFileTask().delete(imagePath);
				}

				Intent intent = new Intent();
				intent.putExtra("croppedImage", croppedImagePath);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	/**
	 * The remaining action buttons have no role on this screen.
	 */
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
	public void onLeftActionButton1Click() {
		// Mirrors the Cancel button.
		setResult(RESULT_CANCELED);
		finish();

	}
}
