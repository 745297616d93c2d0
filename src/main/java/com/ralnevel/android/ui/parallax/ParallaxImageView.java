package com.ralnevel.android.ui.parallax;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of a parallax header: while the header moves up by some amount, the picture inside
 * it moves back down by half of it, so it scrolls at half speed.
 */
public class ParallaxImageView extends ImageView {

	private int currentTranslation;

	public ParallaxImageView(Context context) {
		super(context);
	}

	public ParallaxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The header's translation (zero or negative). */
	public void setCurrentTranslation(int currentTranslation) {
		this.currentTranslation = currentTranslation;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(0, -currentTranslation / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
