// Stand-in for ProgressWheel (com.todddavies.components.progressbar; not served by any registry
// here). A round progress view: a grey rim, an arc of `progress` degrees (0-360) and a centred
// text; while spinning, a quarter arc turns round the rim instead.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ProgressWheel extends View {

    private static final int SPIN_STEP_DEGREES = 10;
    private static final int SPIN_DELAY_MS = 20;
    private static final int SPIN_ARC_DEGREES = 90;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    private int mProgress = 0;
    private boolean mSpinning = false;
    private String mText = "";

    private final Runnable mSpinner = new Runnable() {
        @Override
        public void run() {
            if (mSpinning) {
                mProgress = (mProgress + SPIN_STEP_DEGREES) % 360;
                invalidate();
                postDelayed(this, SPIN_DELAY_MS);
            }
        }
    };

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(4 * density);
        mRimPaint.setColor(Color.LTGRAY);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(4 * density);
        mBarPaint.setColor(Color.DKGRAY);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (80 * getResources().getDisplayMetrics().density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mRimPaint.getStrokeWidth();
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 360, 360, false, mRimPaint);
        if (mSpinning) {
            canvas.drawArc(mBounds, mProgress - 90, SPIN_ARC_DEGREES, false, mBarPaint);
        } else {
            canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
        }
        float y = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mBounds.centerX(), y, mTextPaint);
    }

    /** Shows a fixed arc of progress degrees (360 = full circle) and stops spinning. */
    public void setProgress(int progress) {
        mSpinning = false;
        removeCallbacks(mSpinner);
        mProgress = Math.max(0, Math.min(360, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    public String getText() {
        return mText;
    }

    /** Back to an empty wheel. */
    public void resetCount() {
        mProgress = 0;
        mText = "";
        invalidate();
    }

    public void spin() {
        if (!mSpinning) {
            mSpinning = true;
            post(mSpinner);
        }
    }

    public void stopSpinning() {
        mSpinning = false;
        removeCallbacks(mSpinner);
        mProgress = 0;
        invalidate();
    }

    public boolean isSpinning() {
        return mSpinning;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mSpinner);
        super.onDetachedFromWindow();
    }
}
