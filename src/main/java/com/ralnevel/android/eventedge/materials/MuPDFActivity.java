package com.ralnevel.android.eventedge.materials;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The app's PDF viewer: the MuPDF library's viewer screen, started by DownloadFileTask with
 * ACTION_VIEW and the downloaded file's Uri, titled with the material's title.
 */
public class MuPDFActivity extends com.artifex.mupdflib.MuPDFActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("extra_title");
		if (TextUtils.isEmpty(title)) {
			title = getIntent().getStringExtra("docname");
		}
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}
	}
}
