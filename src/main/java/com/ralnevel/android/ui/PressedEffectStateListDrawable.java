/*
 * The same drawable is registered for both the pressed and the default state, so the list never
 * swaps images. Instead, onStateChange sets or clears a colour filter whenever the state changes.
 */
package com.ralnevel.android.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Shows one drawable, tinted with the pressed colour while pressed, as it is otherwise.
 */
public class PressedEffectStateListDrawable extends StateListDrawable {

	private final int pressedColor;

	public PressedEffectStateListDrawable(Drawable drawable, int pressedColor) {
		this.pressedColor = pressedColor;
		addState(new int[] { android.R.attr.state_pressed }, drawable);
		addState(new int[] {}, drawable);
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean pressed = false;
		for (int state : states) {
			if (state == android.R.attr.state_pressed) {
				pressed = true;
			}
		}
		if (pressed) {
			// SRC_ATOP paints the colour only over the drawable's opaque pixels, so its shape is
			// kept.
			super.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
		} else {
			super.clearColorFilter();
		}
		return super.onStateChange(states);
	}

	@Override
	public boolean isStateful() {
		return true;
	}
}
