/*
 * Reports a material download's success, the file and its URL.
 */
package com.ralnevel.android.eventedge.materials;

import java.io.File;

public interface MaterialDownloadCallBack {
	void onMaterialDownload(boolean isDownLoad, File file, String url);
}
