package com.ralnevel.android.remotebitmap;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * How one kind of image is fetched: who is told when it arrives, the bitmaps shown while it loads
 * and when it failed, and whether it is kept on storage, in which folder.
 */
public class RemoteBitmapDescriptor {

	public final RemoteBitmapCallback callback;
	public final Bitmap loadingBitmap;
	public final Bitmap failedBitmap;
	public final boolean saveToSD;
	/** Absolute folder the files are kept in; set only when saveToSD. */
	public String path;

	public RemoteBitmapDescriptor(Context context, RemoteBitmapCallback callback, Bitmap loadingBitmap,
			Bitmap failedBitmap, boolean saveToSD, String path) {
		this.callback = callback;
		this.loadingBitmap = loadingBitmap;
		this.failedBitmap = failedBitmap;
		this.saveToSD = saveToSD;
		if (saveToSD) {
			// The folder name is taken under the app's external files folder (its internal one
			// when there is no external storage).
			File root = context.getExternalFilesDir(null);
			if (root == null) {
				root = context.getFilesDir();
			}
			File dir = path == null || path.length() == 0 ? root : new File(root, path);
			dir.mkdirs();
			this.path = dir.getAbsolutePath();
		} else {
			this.path = path;
		}
	}
}
