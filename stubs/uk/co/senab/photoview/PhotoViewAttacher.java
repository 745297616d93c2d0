// Stand-in for PhotoView's PhotoViewAttacher (uk.co.senab.photoview; the served 1.2.x lacks
// OnPhotoZoomListener). Makes an ImageView pinch-zoomable and pannable: the image is placed by
// the chosen scale type, then scaled (between min and max scale) and moved by the user's
// gestures; a double tap zooms in or back. Listeners hear matrix changes (the displayed
// rectangle), zooms (the scale factor of the step) and taps on the photo (as fractions of it).
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable and pannable by multiplying a placement matrix, built from the scale
 * type, with a user matrix that pinch, drag and double tap change, then recentring the result.
 * Unlike PhotoView's attacher, this stub has no fling: a fast swipe pans only as far as the finger
 * moved. Every scale change here also jumps straight to its target, with no animation.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    public static final float DEFAULT_MAX_SCALE = 3.0f;
    public static final float DEFAULT_MID_SCALE = 1.75f;
    public static final float DEFAULT_MIN_SCALE = 1.0f;

    public interface OnMatrixChangedListener {
        /** rect: where the image is drawn now, in view pixels. */
        void onMatrixChanged(RectF rect);
    }

    public interface OnPhotoTapListener {
        /** x, y: the tapped point as fractions (0..1) of the image's width and height. */
        void onPhotoTap(View view, float x, float y);
    }

    public interface OnPhotoZoomListener {
        /** scaleFactor: the factor of this zoom step. */
        void onPhotoZoom(float scaleFactor);
    }

    private ImageView mImageView;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    private float mMinScale = DEFAULT_MIN_SCALE;
    private float mMidScale = DEFAULT_MID_SCALE;
    private float mMaxScale = DEFAULT_MAX_SCALE;
    private boolean mZoomEnabled = true;
    private int mLastWidth;
    private int mLastHeight;

    private OnMatrixChangedListener mMatrixChangeListener;
    private OnPhotoTapListener mPhotoTapListener;
    private OnPhotoZoomListener mPhotoZoomListener;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                            return false;
                        }
                        zoomBy(factor, detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleDetector.isInProgress()) {
                    return false;
                }
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                checkAndDisplayMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float target = scale < mMidScale ? mMidScale : (scale < mMaxScale ? mMaxScale : mMinScale);
                // The step is instant here, while PhotoView's double tap animates through the same
                // mid, max, min sequence.
                setScale(target, e.getX(), e.getY(), false);
                return true;
            }
        });
        update();
    }

    private ImageView getImageView() {
        if (mImageView == null) {
            throw new IllegalStateException("PhotoViewAttacher has been cleaned up");
        }
        return mImageView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!mZoomEnabled || getImageView().getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // Parent interception is blocked at each touch-down and never released here, whereas
            // PhotoView by default lets the parent take over once a drag reaches the image's edge.
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (getScale() < mMinScale) {
                // Snaps back at once about the view's centre, whereas PhotoView animates this
                // return to the minimum scale.
                setScale(mMinScale, v.getWidth() / 2f, v.getHeight() / 2f, false);
            }
        }
        return true;
    }

    @Override
    public void onGlobalLayout() {
        if (mImageView == null) {
            return;
        }
        if (mImageView.getWidth() != mLastWidth || mImageView.getHeight() != mLastHeight) {
            mLastWidth = mImageView.getWidth();
            mLastHeight = mImageView.getHeight();
            updateBaseMatrix(mImageView.getDrawable());
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(mMinScale * 0.75f, Math.min(mMaxScale, scale * factor));
        float applied = target / scale;
        if (applied == 1f) {
            return;
        }
        mSuppMatrix.postScale(applied, applied, focusX, focusY);
        checkAndDisplayMatrix();
        if (mPhotoZoomListener != null) {
            mPhotoZoomListener.onPhotoZoom(applied);
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // A MATRIX scale type is silently ignored in this stub, while PhotoView throws
        // IllegalArgumentException for it.
        if (scaleType == null || scaleType == ImageView.ScaleType.MATRIX) {
            return;
        }
        mScaleType = scaleType;
        update();
    }

    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    public void setMinScale(float minScale) {
        // There is no check that the minimum stays below the mid scale. PhotoView throws
        // IllegalArgumentException in that case, while this stub raises mid to match instead.
        mMinScale = minScale;
        if (mMidScale < mMinScale) {
            mMidScale = mMinScale;
        }
    }

    public float getMinScale() {
        return mMinScale;
    }

    public void setMaxScale(float maxScale) {
        // This is unchecked too: PhotoView rejects a maximum that is not above the mid scale with
        // IllegalArgumentException, but here mid may end up above max.
        mMaxScale = maxScale;
    }

    public float getMaxScale() {
        return mMaxScale;
    }

    public void setZoomable(boolean zoomable) {
        mZoomEnabled = zoomable;
        update();
    }

    public boolean canZoom() {
        return mZoomEnabled;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    public void setOnPhotoZoomListener(OnPhotoZoomListener listener) {
        mPhotoZoomListener = listener;
    }

    /** The user's zoom on top of the scale type's placement (1 = as placed). */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        return (float) Math.sqrt(mValues[Matrix.MSCALE_X] * mValues[Matrix.MSCALE_X]
                + mValues[Matrix.MSKEW_Y] * mValues[Matrix.MSKEW_Y]);
    }

    public void setScale(float scale) {
        ImageView view = getImageView();
        setScale(scale, view.getWidth() / 2f, view.getHeight() / 2f, false);
    }

    /**
     * The animate flag is ignored, so the change is applied in one step.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        float current = getScale();
        float target = Math.max(mMinScale, Math.min(mMaxScale, scale));
        float factor = target / current;
        mSuppMatrix.postScale(factor, factor, focalX, focalY);
        checkAndDisplayMatrix();
        if (mPhotoZoomListener != null && factor != 1f) {
            mPhotoZoomListener.onPhotoZoom(factor);
        }
    }

    /** Where the image is drawn now, in view pixels; null without a drawable. */
    public RectF getDisplayRect() {
        return getDisplayRect(getDrawMatrix());
    }

    public Matrix getDisplayMatrix() {
        return new Matrix(getDrawMatrix());
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private RectF getDisplayRect(Matrix matrix) {
        Drawable d = getImageView().getDrawable();
        if (d == null) {
            return null;
        }
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /** Places a new drawable afresh (call after the ImageView's image changed). */
    public void update() {
        ImageView view = getImageView();
        if (mZoomEnabled) {
            view.setScaleType(ImageView.ScaleType.MATRIX);
            updateBaseMatrix(view.getDrawable());
        } else {
            mSuppMatrix.reset();
            view.setScaleType(mScaleType);
        }
    }

    private void updateBaseMatrix(Drawable d) {
        mSuppMatrix.reset();
        mBaseMatrix.reset();
        ImageView view = getImageView();
        int viewWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int viewHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float wScale = viewWidth / dw;
            float hScale = viewHeight / dh;
            switch (mScaleType) {
                case CENTER:
                    mBaseMatrix.postTranslate((viewWidth - dw) / 2f, (viewHeight - dh) / 2f);
                    break;
                case CENTER_CROP: {
                    float s = Math.max(wScale, hScale);
                    mBaseMatrix.postScale(s, s);
                    mBaseMatrix.postTranslate((viewWidth - dw * s) / 2f, (viewHeight - dh * s) / 2f);
                    break;
                }
                case CENTER_INSIDE: {
                    float s = Math.min(1.0f, Math.min(wScale, hScale));
                    mBaseMatrix.postScale(s, s);
                    mBaseMatrix.postTranslate((viewWidth - dw * s) / 2f, (viewHeight - dh * s) / 2f);
                    break;
                }
                case FIT_XY:
                    mBaseMatrix.postScale(wScale, hScale);
                    break;
                case FIT_START: {
                    float s = Math.min(wScale, hScale);
                    mBaseMatrix.postScale(s, s);
                    break;
                }
                case FIT_END: {
                    float s = Math.min(wScale, hScale);
                    mBaseMatrix.postScale(s, s);
                    mBaseMatrix.postTranslate(viewWidth - dw * s, viewHeight - dh * s);
                    break;
                }
                default: {
                    float s = Math.min(wScale, hScale);
                    mBaseMatrix.postScale(s, s);
                    mBaseMatrix.postTranslate((viewWidth - dw * s) / 2f, (viewHeight - dh * s) / 2f);
                    break;
                }
            }
        }
        checkAndDisplayMatrix();
    }

    /** Keeps the image on screen: centred when smaller than the view, edge to edge when larger. */
    private void checkAndDisplayMatrix() {
        ImageView view = getImageView();
        RectF rect = getDisplayRect(getDrawMatrix());
        if (rect != null) {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();
            float dx = 0;
            float dy = 0;
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            if (viewWidth > 0 && viewHeight > 0) {
                mSuppMatrix.postTranslate(dx, dy);
            }
        }
        if (mZoomEnabled) {
            view.setImageMatrix(getDrawMatrix());
        }
        if (mMatrixChangeListener != null) {
            RectF displayRect = getDisplayRect(getDrawMatrix());
            if (displayRect != null) {
                mMatrixChangeListener.onMatrixChanged(new RectF(displayRect));
            }
        }
    }

    /** Detaches from the ImageView; the attacher cannot be used afterwards. */
    @SuppressWarnings("deprecation")
    public void cleanup() {
        if (mImageView == null) {
            return;
        }
        mImageView.setOnTouchListener(null);
        ViewTreeObserver observer = mImageView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.removeGlobalOnLayoutListener(this);
        }
        mMatrixChangeListener = null;
        mPhotoTapListener = null;
        mPhotoZoomListener = null;
        mImageView = null;
    }
}
