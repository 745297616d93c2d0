// Stand-in for VolleyPlus's image loader (com.android.volley.toolbox; not served by any registry
// here). Fetches images over HTTP(S) on background threads, decodes them (scaled down to a
// maximum size when one is given), keeps them in a memory cache and hands them to the listener
// on the main looper. Requests for the same URL and size share one download.
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

    /** Where decoded bitmaps are kept between requests. */
    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    /** Told of the result; onResponse comes first with isImmediate=true (bitmap maybe null). */
    public interface ImageListener {
        void onErrorResponse(VolleyError error);

        void onResponse(ImageContainer response, boolean isImmediate);
    }

    /** A memory cache holding up to an eighth of the heap. */
    public static class LruImageCache implements ImageCache {
        private final LruCache<String, Bitmap> mCache;

        public LruImageCache() {
            int maxKb = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8);
            mCache = new LruCache<String, Bitmap>(Math.max(1024, maxKb)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return Math.max(1, value.getByteCount() / 1024);
                }
            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url, bitmap);
        }
    }

    private static final int TIMEOUT_MS = 15000;

    private final ImageCache mCache;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            t.setDaemon(true);
            return t;
        }
    });
    /** Downloads in flight, by cache key, with the containers waiting for them. */
    private final Map<String, List<ImageContainer>> mInFlight = new HashMap<String, List<ImageContainer>>();
    /** The last request made for an ImageView, so a recycled view shows only its newest image. */
    private final Map<ImageView, ImageContainer> mViewRequests = new WeakHashMap<ImageView, ImageContainer>();

    public ImageLoader(Context context) {
        this(new LruImageCache());
    }

    public ImageLoader(ImageCache imageCache) {
        mCache = imageCache;
    }

    public ImageCache getCache() {
        return mCache;
    }

    /** A listener that shows the default image first, the bitmap on success, the error image on failure. */
    public static ImageListener getImageListener(final ImageView view, final int defaultImageResId,
                                                 final int errorImageResId) {
        return new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageResId != 0) {
                    view.setImageResource(errorImageResId);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                } else if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
            }
        };
    }

    private static String cacheKey(String url, int maxWidth, int maxHeight) {
        return "#W" + maxWidth + "#H" + maxHeight + url;
    }

    public boolean isCached(String requestUrl, int maxWidth, int maxHeight) {
        return mCache.getBitmap(cacheKey(requestUrl, maxWidth, maxHeight) + "#" + Bitmap.Config.ARGB_8888) != null;
    }

    public ImageContainer get(String requestUrl, ImageListener listener) {
        return get(requestUrl, listener, 0, 0);
    }

    /**
     * Starts (or joins) the download of requestUrl. A cached image is delivered at once with
     * isImmediate=true; otherwise the listener gets an immediate empty response, then the result.
     */
    public ImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight) {
        return get(requestUrl, listener, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
    }

    /** Like get(url, listener), decoding the image into the given pixel format. */
    public ImageContainer get(String requestUrl, ImageListener listener, Bitmap.Config config) {
        return get(requestUrl, listener, 0, 0, config);
    }

    /** Like get(url, listener, maxWidth, maxHeight), decoding into the given pixel format. */
    public ImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight,
                               Bitmap.Config config) {
        // No main-thread check is made here, unlike Volley's ImageLoader, which throws
        // IllegalStateException when get is called off the main thread.
        final String key = cacheKey(requestUrl, maxWidth, maxHeight) + "#" + config;
        if (TextUtils.isEmpty(requestUrl)) {
            ImageContainer empty = new ImageContainer(null, requestUrl, key, listener);
            if (listener != null) {
                listener.onResponse(empty, true);
            }
            return empty;
        }
        Bitmap cached = mCache.getBitmap(key);
        if (cached != null) {
            ImageContainer container = new ImageContainer(cached, requestUrl, key, null);
            if (listener != null) {
                listener.onResponse(container, true);
            }
            return container;
        }
        ImageContainer container = new ImageContainer(null, requestUrl, key, listener);
        if (listener != null) {
            listener.onResponse(container, true);
        }
        synchronized (mInFlight) {
            List<ImageContainer> waiting = mInFlight.get(key);
            if (waiting != null) {
                waiting.add(container);
                return container;
            }
            waiting = new ArrayList<ImageContainer>();
            waiting.add(container);
            mInFlight.put(key, waiting);
        }
        mExecutor.execute(new Fetch(requestUrl, key, maxWidth, maxHeight, config));
        return container;
    }

    public ImageContainer get(String requestUrl, ImageView imageView) {
        return get(requestUrl, imageView, (Drawable) null);
    }

    public ImageContainer get(String requestUrl, ImageView imageView, int placeholderResId) {
        Drawable placeholder = placeholderResId == 0 ? null
                : imageView.getContext().getResources().getDrawable(placeholderResId);
        return get(requestUrl, imageView, placeholder);
    }

    /** Shows placeholder (when given) until the image of requestUrl arrives, then the image. */
    public ImageContainer get(String requestUrl, final ImageView imageView, final Drawable placeholder) {
        ImageContainer previous = mViewRequests.remove(imageView);
        if (previous != null) {
            previous.cancelRequest();
        }
        if (placeholder != null) {
            imageView.setImageDrawable(placeholder);
        }
        ImageContainer container = get(requestUrl, new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (placeholder != null) {
                    imageView.setImageDrawable(placeholder);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                }
            }
        });
        if (container.getBitmap() == null && !TextUtils.isEmpty(requestUrl)) {
            mViewRequests.put(imageView, container);
        }
        return container;
    }

    private void deliver(String key, Bitmap bitmap, VolleyError error) {
        List<ImageContainer> waiting;
        synchronized (mInFlight) {
            waiting = mInFlight.remove(key);
        }
        if (waiting == null) {
            return;
        }
        for (ImageContainer container : waiting) {
            ImageListener listener = container.mListener;
            if (listener == null) {
                continue;
            }
            if (bitmap != null) {
                container.mBitmap = bitmap;
                listener.onResponse(container, false);
            } else {
                listener.onErrorResponse(error);
            }
        }
    }

    static Bitmap decode(byte[] data, int maxWidth, int maxHeight, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxWidth > 0 || maxHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while ((maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth)
                    || (maxHeight > 0 && options.outHeight / (sample * 2) >= maxHeight)) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        options.inPreferredConfig = config;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    static byte[] download(String requestUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + requestUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private class Fetch implements Runnable {
        private final String mUrl;
        private final String mKey;
        private final int mMaxWidth;
        private final int mMaxHeight;
        private final Bitmap.Config mConfig;

        Fetch(String url, String key, int maxWidth, int maxHeight, Bitmap.Config config) {
            mConfig = config;
            mUrl = url;
            mKey = key;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            VolleyError error = null;
            try {
                byte[] data = download(mUrl);
                bitmap = decode(data, mMaxWidth, mMaxHeight, mConfig);
                if (bitmap == null) {
                    error = new VolleyError("cannot decode image " + mUrl);
                } else {
                    mCache.putBitmap(mKey, bitmap);
                }
            } catch (Exception e) {
                error = new VolleyError(e);
            }
            final Bitmap result = bitmap;
            final VolleyError failure = error;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Listeners are called as soon as this posted runnable runs. Volley's
                    // ImageLoader instead batches responses for a short delay, 100 ms by default,
                    // before delivering them.
                    deliver(mKey, result, failure);
                }
            });
        }
    }

    /** One caller's interest in an image: its bitmap once loaded, and a way to drop interest. */
    public class ImageContainer {
        private Bitmap mBitmap;
        private final String mRequestUrl;
        private final String mCacheKey;
        private ImageListener mListener;

        public ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
            mBitmap = bitmap;
            mRequestUrl = requestUrl;
            mCacheKey = cacheKey;
            mListener = listener;
        }

        /** Stops this caller's listener from being called; the download goes on for the others. */
        public void cancelRequest() {
            // The download is never cancelled, even when the last waiting container drops out, and
            // its bitmap is still cached when it arrives. Volley's ImageLoader cancels the
            // underlying request once no container is left.
            mListener = null;
            synchronized (mInFlight) {
                List<ImageContainer> waiting = mInFlight.get(mCacheKey);
                if (waiting != null) {
                    waiting.remove(this);
                }
            }
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }
    }
}
