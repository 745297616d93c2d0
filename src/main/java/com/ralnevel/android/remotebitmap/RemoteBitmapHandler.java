package com.ralnevel.android.remotebitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands out bitmaps by URL: from its memory cache, else from the descriptor's storage folder,
 * else it queues a BitmapDownload on its workers and tells the descriptor's callback once the
 * bitmap is in the cache.
 */
public class RemoteBitmapHandler {

	/** Memory cache of decoded bitmaps keyed by URL, sized in bytes. */
	public static class BitmapCache {
		private final LruCache<String, Bitmap> cache;

		BitmapCache(int maxBytes) {
			cache = new LruCache<String, Bitmap>(maxBytes) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};
		}

		public void putImage(String url, Bitmap bitmap) {
			if (url != null && bitmap != null) {
				cache.put(url, bitmap);
			}
		}

		public Bitmap getImage(String url) {
			return url == null ? null : cache.get(url);
		}
	}

	private final BitmapCache bitmapCache;
	private final ExecutorService workers = Executors.newFixedThreadPool(3);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Set<String> pending = new HashSet<String>();
	private final Set<String> failed = new HashSet<String>();

	public RemoteBitmapHandler() {
		bitmapCache = new BitmapCache((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024));
	}

	public BitmapCache getBitmapCache() {
		return bitmapCache;
	}

	/**
	 * The bitmap if it is at hand (memory, or the storage copy when the descriptor keeps one);
	 * starts no download.
	 */
	public Bitmap getImage(String url, RemoteBitmapDescriptor descriptor) {
		Bitmap bitmap = bitmapCache.getImage(url);
		if (bitmap == null && url != null && descriptor != null && descriptor.saveToSD) {
			File file = new File(descriptor.path, url.substring(url.lastIndexOf('/') + 1));
			if (file.exists()) {
				try {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				} catch (Exception e) {
					// An unreadable copy gives no image; the download replaces it.
				}
				bitmapCache.putImage(url, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * The bitmap if it is at hand; else queues its download (once per URL) and returns the
	 * descriptor's loading bitmap, or its failed bitmap after a failed download.
	 */
	public Bitmap getRemoteImage(String url, RemoteBitmapDescriptor descriptor, int index) {
		if (url == null || url.length() == 0) {
			return descriptor.failedBitmap;
		}
		Bitmap bitmap = getImage(url, descriptor);
		if (bitmap != null) {
			return bitmap;
		}
		synchronized (this) {
			if (failed.contains(url)) {
				return descriptor.failedBitmap;
			}
			if (pending.add(url) && !workers.isShutdown()) {
				workers.execute(new BitmapDownload(url, this, descriptor, index));
			}
		}
		return descriptor.loadingBitmap;
	}

	/** Called by BitmapDownload on its worker when a fetch ends; tells the callback on the main thread. */
	public void onDownload(String url, boolean success, final RemoteBitmapDescriptor descriptor, final int index) {
		synchronized (this) {
			pending.remove(url);
			if (!success || bitmapCache.getImage(url) == null) {
				failed.add(url);
			}
		}
		if (descriptor != null && descriptor.callback != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					descriptor.callback.onImageDownload(index);
				}
			});
		}
	}

	/** Stops the workers; queued downloads are dropped. */
	public void terminate() {
		workers.shutdownNow();
	}
}
