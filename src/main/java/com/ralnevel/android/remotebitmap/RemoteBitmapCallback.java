package com.ralnevel.android.remotebitmap;

/**
 * Told when a bitmap asked for through RemoteBitmapHandler has been fetched (or has failed). The
 * index is the one the caller passed to getRemoteImage; the call comes on the main thread.
 */
public interface RemoteBitmapCallback {

	void onImageDownload(int index);
}
