package com.ralnevel.android.eventedge.videos;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Collapses (mode 1) or expands (mode 0) a view by animating its layout height. Hiding records the
 * view's current height, which getHeight hands back so a later show can expand to it again; the
 * collapsed view ends GONE.
 */
public class ShowHideViewAnimation extends Animation {

	public static final int SHOW = 0;
	public static final int HIDE = 1;

	private final View view;
	private final int mode;
	private int height;

	public ShowHideViewAnimation(View view, int duration, int mode) {
		this.view = view;
		this.mode = mode;
		setDuration(duration);
		height = view.getHeight();
		if (height == 0) {
			// Not laid out yet: its natural height is measured instead.
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height = view.getMeasuredHeight();
		}
		if (mode == SHOW) {
			// A GONE view is never laid out, so it becomes visible at zero height and grows.
			view.getLayoutParams().height = 0;
			view.setVisibility(View.VISIBLE);
		}
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		// 0 means no height was recorded yet, so the measured one is kept.
		if (height > 0) {
			this.height = height;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int newHeight = (int) (height * (mode == SHOW ? interpolatedTime : 1 - interpolatedTime));
		view.getLayoutParams().height = newHeight;
		if (mode == HIDE && interpolatedTime >= 1f) {
			view.setVisibility(View.GONE);
			// Back to its measured size, ready for the next show.
			view.getLayoutParams().height = height;
		}
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
