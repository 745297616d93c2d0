/*
 * Builds a fixed-size square view that draws a sweep-gradient ring and a centre disc filled with
 * the current pick. Each touch outside the disc turns the touch angle into a fraction of a turn
 * and looks up the colour at that point between the same hue stops the ring is drawn with. Lifting
 * a finger inside the disc delivers the disc's colour to the listener and dismisses the dialog.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour-picker dialog for a team's colour: a hue ring around a centre disc that shows the colour
 * picked so far. Touching the ring picks a colour; tapping the centre hands it to the listener and
 * closes the dialog.
 */
public class ColorPicker extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener listener;
	private final int initialColor;

	public ColorPicker(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new WheelView(getContext()));
	}

	private class WheelView extends View {

		/**
		 * Red opens and closes the list, so the gradient's wrap point has no seam; colorAt
		 * interpolates over the same stops so the picked colour matches the ring.
		 */
		private final int[] hues = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
				0xFFFFFF00, 0xFFFF0000};
		private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int size;

		WheelView(Context context) {
			super(context);
			// 240 dp converted to pixels; onMeasure always reports this square size.
			size = (int) (240 * context.getResources().getDisplayMetrics().density);
			// Centred at the origin because onDraw moves the origin to the view's centre first.
			ringPaint.setShader(new SweepGradient(0, 0, hues, null));
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(size / 6f);
			centerPaint.setColor(initialColor);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(size, size);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.translate(size / 2f, size / 2f);
			// Subtracting half the stroke keeps the ring's outer edge inside the view.
			float radius = size / 2f - ringPaint.getStrokeWidth() / 2f;
			canvas.drawCircle(0, 0, radius, ringPaint);
			// Same radius as the inCenter test in onTouchEvent.
			canvas.drawCircle(0, 0, size / 6f, centerPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - size / 2f;
			float y = event.getY() - size / 2f;
			boolean inCenter = Math.hypot(x, y) <= size / 6f;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if (!inCenter) {
						// atan2 gives -π..π, so unit is -0.5..0.5 and is shifted into 0..1. Any
						// touch outside the disc picks a colour, including the corners beyond the
						// ring.
						float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
						if (unit < 0) {
							unit += 1;
						}
						centerPaint.setColor(colorAt(unit));
						invalidate();
					}
					break;
				// The colour is delivered only on release inside the disc; releases elsewhere keep
				// the dialog open.
				case MotionEvent.ACTION_UP:
					if (inCenter) {
						listener.colorChanged(centerPaint.getColor());
						dismiss();
					}
					break;
				default:
					break;
			}
			// Returning true keeps MOVE and UP events coming after DOWN.
			return true;
		}

		/** Colour of the ring at a fraction (0..1) of a full turn, interpolated between the hues. */
		private int colorAt(float unit) {
			// Example: a touch straight below the centre gives unit 0.25, so p = 1.5, i = 1 and f
			// = 0.5, which blends magenta and blue into rgb(128, 0, 255).
			float p = unit * (hues.length - 1);
			int i = (int) p;
			// Reached only when unit is 1, which maps to the last stop.
			if (i >= hues.length - 1) {
				return hues[hues.length - 1];
			}
			float f = p - i;
			int c0 = hues[i], c1 = hues[i + 1];
			return Color.rgb(Math.round(Color.red(c0) + f * (Color.red(c1) - Color.red(c0))),
					Math.round(Color.green(c0) + f * (Color.green(c1) - Color.green(c0))),
					Math.round(Color.blue(c0) + f * (Color.blue(c1) - Color.blue(c0))));
		}
	}
}
