/*
 * Makes an ImageView that tints its image, not its background, while pressed. A press applies the
 * colour with MULTIPLY, and a release or cancel sets DST, which draws the image unchanged. The
 * colour comes from the DashboardIconView styleable, only in the two-argument constructor, and
 * otherwise stays opaque light grey.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.world_food2017.R;

public class DashboardIconView extends ImageView {
	/**
	 * The color. white =0xFFFFFF,black = 0x000000 - Color.WHITE; - 0xFFFFFF |
	 * 0xFF000000 - Color.BLACK; - 0x000000 | 0xFF000000
	 **/
    private int colorFilter = (0xC8C8C8 | 0xFF000000);

	public DashboardIconView(Context context) {
		super(context);
	}

	public DashboardIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.DashboardIconView);

		colorFilter = a.getColor(R.styleable.DashboardIconView_btnPressColor, colorFilter);

		a.recycle();
	}

	public DashboardIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// An image must be set, because getDrawable is not checked for null.
			getDrawable().setColorFilter(colorFilter, PorterDuff.Mode.DST);
			invalidate();
		}

		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// MULTIPLY with 0xFFC8C8C8 scales each channel to 200/255 of its value, so white
			// becomes 0xC8.
			getDrawable().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
			invalidate();
		}

		// Unless the view is clickable, super returns false on press, and the release that
		// restores the image never reaches this method.
		return super.onTouchEvent(event);
	}

	public int getCFilter() {
		return colorFilter;
	}

	public void setCFilter(int colorFilter) {
		this.colorFilter = colorFilter;
	}

}
