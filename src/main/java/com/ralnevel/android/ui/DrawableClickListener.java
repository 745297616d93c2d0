package com.ralnevel.android.ui;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener of a search box that calls onDrawableTouch when the touch lifts on the box's
 * right compound drawable (its clear icon); other touches go on to the box.
 */
public abstract class DrawableClickListener implements View.OnTouchListener {

	private static final int DRAWABLE_RIGHT = 2;
	private final TextView view;

	public DrawableClickListener(TextView view) {
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Drawable drawable = view.getCompoundDrawables()[DRAWABLE_RIGHT];
		if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
			int left = view.getWidth() - view.getPaddingRight() - drawable.getBounds().width();
			if (event.getX() >= left) {
				return onDrawableTouch(event);
			}
		}
		return false;
	}

	public abstract boolean onDrawableTouch(MotionEvent event);
}
