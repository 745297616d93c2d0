// Stand-in for VolleyPlus's NetworkImageView (com.android.volley.ui; not served by any registry
// here). An ImageView that shows the image of a URL through an ImageLoader: the default image
// while it loads or when the URL is empty, the error image when the load fails.
package com.android.volley.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class NetworkImageView extends ImageView {

    private String mUrl;
    private int mDefaultImageId;
    private int mErrorImageId;
    private int mMaxImageSize;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageContainer mImageContainer;
    private String mPendingUrl;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Loads url (null or empty shows the default image) through imageLoader. */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        mPendingUrl = null;
        if (TextUtils.isEmpty(url)) {
            cancel();
            mUrl = url;
            setDefaultImageOrNull();
            return;
        }
        if (url.equals(mUrl) && mImageContainer != null) {
            return; // already shown or on its way
        }
        cancel();
        mUrl = url;
        setDefaultImageOrNull();
        if (imageLoader == null) {
            return;
        }
        final String requested = url;
        mImageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (requested.equals(mUrl) && mErrorImageId != 0) {
                    setImageResource(mErrorImageId);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (!requested.equals(mUrl)) {
                    return;
                }
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }
        }, mMaxImageSize, mMaxImageSize);
    }

    public String getImageURL() {
        return mUrl;
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
        if (TextUtils.isEmpty(mUrl) || (mImageContainer != null && mImageContainer.getBitmap() == null)) {
            setDefaultImageOrNull();
        }
    }

    public void setErrorImageResId(int errorImage) {
        mErrorImageId = errorImage;
    }

    /** Largest width and height to decode the image at (0: as it comes). */
    public void setMaxImageSize(int maxImageSize) {
        mMaxImageSize = maxImageSize;
    }

    private void cancel() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    private void setDefaultImageOrNull() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // a load still on its way is dropped and made again when the view comes back
        if (mImageContainer != null && mImageContainer.getBitmap() == null && !TextUtils.isEmpty(mUrl)) {
            mPendingUrl = mUrl;
            cancel();
            mUrl = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mPendingUrl != null && mImageLoader != null) {
            setImageUrl(mPendingUrl, mImageLoader);
        }
    }
}
