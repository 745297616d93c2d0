/*
 * Makes an ImageButton that shows a pressed highlight in one of two modes. In drawable mode it
 * tints the background drawable. In colour mode it paints the background in the press colour and
 * then clears it to transparent. Only the two-argument constructor reads the btnPressColor and
 * btnUseDrawable attributes. The other constructors keep light grey and colour mode.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.ralnevel.android.eventedge.world_food2017.R;

public class CustomImageButton extends ImageButton {
	/**
	 * The color. white =0xFFFFFF,black = 0x000000 - Color.WHITE; - 0xFFFFFF |
	 * 0xFF000000 - Color.BLACK; - 0x000000 | 0xFF000000
	 **/

	private int colorFilter = 0xC8C8C8 | 0xFF000000; // light grey
	/**
	 * Without the attribute, colour mode is used.
	 */
	private boolean isDrawableAsBackground = false;

	public CustomImageButton(Context context) {
		super(context);
	}

	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomImageButton);

		colorFilter = a.getColor(R.styleable.CustomImageButton_btnPressColor, colorFilter);

		isDrawableAsBackground = a.getBoolean(R.styleable.CustomImageButton_btnUseDrawable, false);

		a.recycle();
	}

	public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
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
		// Unlike CustomButton, this runs whether or not the view is enabled.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {

			// Drawable mode needs a background, because getBackground is not checked for null
			// here.
			if (isDrawableAsBackground) {
				getBackground().setColorFilter(colorFilter, PorterDuff.Mode.DST);
			} else {
				// This replaces the background, so a drawable set earlier is gone after the first
				// release in colour mode.
				setBackgroundColor(Color.TRANSPARENT);
			}
			invalidate();
		}

		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isDrawableAsBackground) {
				getBackground().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
			} else {
				// The whole background becomes the press colour, for example opaque 0xFFC8C8C8.
				setBackgroundColor(colorFilter);
			}
			invalidate();
		}

		return super.onTouchEvent(event);
	}

	public int getCFilter() {
		return colorFilter;
	}

	public void setCFilter(int colorFilter) {
		this.colorFilter = colorFilter;
	}

}
