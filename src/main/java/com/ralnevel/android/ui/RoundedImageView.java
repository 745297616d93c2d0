/*
 * Each draw builds a clip path from the padded content area, either a rounded rectangle or an
 * oval, and lets NetworkImageView draw the picture inside it. The corner radius comes from the
 * corner_radius attribute or defaults to 6dp.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.world_food2017.R;

/**
 * A NetworkImageView (fetches its picture from setImageUrl) drawn with rounded corners, or as an
 * oval (a circle when square) after setOval(true).
 */
public class RoundedImageView extends NetworkImageView {

	private boolean oval;
	private float cornerRadius;
	private final Path clip = new Path();
	private final RectF bounds = new RectF();

	public RoundedImageView(Context context) {
		super(context);
		// This is 6dp in pixels, for example 12px at a density of 2.
		cornerRadius = 6 * getResources().getDisplayMetrics().density;
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		oval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
		cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius,
				6 * getResources().getDisplayMetrics().density);
		a.recycle();
	}

	public void setOval(boolean oval) {
		this.oval = oval;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		// The path is reused across draws, so it is reset before the new shape is added.
		clip.reset();
		if (oval) {
			clip.addOval(bounds, Path.Direction.CW);
		} else {
			clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
		}
		// Saving and restoring the canvas keeps the clip from affecting later drawing.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
