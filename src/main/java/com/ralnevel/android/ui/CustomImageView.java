/*
 * Makes an ImageView with the same two-mode pressed highlight as CustomImageButton. A press either
 * tints the background drawable or fills the background with the press colour until release. Here,
 * inflated views use drawable mode unless btnUseDrawable is false, and a missing background is
 * checked for. Views built in code, or with three arguments, keep colour mode and the default
 * grey.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.world_food2017.R;

public class CustomImageView extends ImageView {
	/**
	 * The color. white =0xFFFFFF,black = 0x000000 - Color.WHITE; - 0xFFFFFF |
	 * 0xFF000000 - Color.BLACK; - 0x000000 | 0xFF000000
	 **/

    private int colorFilter = 0xC8C8C8 | 0xFF000000;
	/**
	 * In code the default is false, but the two-argument constructor defaults it to true, so the
	 * mode depends on how the view was created.
	 */
	private boolean isDrawableAsBackground = false;

	public CustomImageView(Context context) {
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomImageButton);

		colorFilter = a.getColor(R.styleable.CustomImageButton_btnPressColor, colorFilter);

		isDrawableAsBackground = a.getBoolean(R.styleable.CustomImageButton_btnUseDrawable, true);

		a.recycle();
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isDrawableAsBackground() {
		return isDrawableAsBackground;
	}

	public void setDrawableAsBackground(boolean isDrawableAsBackground) {
		this.isDrawableAsBackground = isDrawableAsBackground;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {

			// In drawable mode a view without a background gets no pressed look.
			if (isDrawableAsBackground) {
				if (getBackground() != null) {
					getBackground().setColorFilter(colorFilter, PorterDuff.Mode.DST);
				}
			} else {
				// This replaces the background, so in colour mode any earlier background drawable
				// is lost.
				setBackgroundColor(Color.TRANSPARENT);
			}
			invalidate();
		}

		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isDrawableAsBackground) {
				if (getBackground() != null) {
					getBackground().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
				}
			} else {
				// The press colour fills the whole background, for example 0xFFC8C8C8.
				setBackgroundColor(colorFilter);
			}
			invalidate();
		}

		// An ImageView that is neither clickable nor given a click listener returns false from
		// super on press, so the release and cancel events after that press do not reach this
		// method.
		return super.onTouchEvent(event);
	}

	public int getCFilter() {
		return colorFilter;
	}

	public void setCFilter(int colorFilter) {
		this.colorFilter = colorFilter;
	}

}
