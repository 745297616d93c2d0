package com.ralnevel.android.eventedge.materials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * Invisible screen that opens one material from a deep link: it runs DownloadFileTask for the
 * material (whose progress dialog and viewer show above whatever was on screen) and finishes when
 * the task reports back.
 */
public class TransparentActivity extends AppCompatActivity implements DownloadFileTask.DownloadCallBack {

	private static final String EXTRA_MATERIAL_ID = "extra_material_id";

	public static Intent getIntent(Context context, long materialId) {
		Intent intent = new Intent(context, TransparentActivity.class);
		intent.putExtra(EXTRA_MATERIAL_ID, materialId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long materialId = getIntent().getLongExtra(EXTRA_MATERIAL_ID, 0);
		if (materialId == 0) {
			finish();
			return;
		}
		// Only the first creation starts the task; a recreated screen waits for nothing and leaves.
		if (savedInstanceState == null) {
			new DownloadFileTask(this, this).exe(materialId);
		} else {
			finish();
		}
	}

	@Override
	public void onDownload(boolean downloaded, File file) {
		finish();
	}
}
