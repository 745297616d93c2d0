/*
 * Makes an AppCompatButton whose background darkens while pressed, and lets it load a font by
 * name. init reads the press colour and font name from the CustomImageButton styleable.
 * onTouchEvent switches the background colour filter from MULTIPLY on press to DST on release or
 * cancel. The default colour is opaque light grey, 0xFFC8C8C8.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.world_food2017.R;

public class CustomButton extends AppCompatButton {
	/**
	 * The color. white =0xFFFFFF,black = 0x000000 - Color.WHITE; - 0xFFFFFF |
	 * 0xFF000000 - Color.BLACK; - 0x000000 | 0xFF000000
	 **/
    private int colorFilter = 0xC8C8C8 | 0xFF000000; 

	public CustomButton(Context context) {
		super(context);
		init(context, null);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * The one-argument constructor passes null attributes, so the colour keeps its default and no
	 * font is set.
	 */
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomImageButton);

		colorFilter = a.getColor(R.styleable.CustomImageButton_btnPressColor, colorFilter);

		String typeface = a.getString(R.styleable.CustomImageButton_btnFont);

		setTypeface(typeface);

		a.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled button keeps its look, but the event still goes to super.
		if (isEnabled()) {
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// DST keeps the destination pixels, so the background draws unchanged again.
				getBackground().setColorFilter(colorFilter, PorterDuff.Mode.DST);
				invalidate();
			}

			else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// MULTIPLY scales each channel by c/255. With the default grey, a white pixel
				// becomes 255 × 200/255 = 200, which is 0xC8.
				getBackground().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
				invalidate();
			}
		}
		return super.onTouchEvent(event);
	}

	public int getCFilter() {
		return colorFilter;
	}

	public void setCFilter(int colorFilter) {
		this.colorFilter = colorFilter;
	}

	/**
	 * An empty name is ignored. A failed lookup is printed, and the current typeface stays.
	 */
	public void setTypeface(String typeface) {
		if (!TextUtils.isEmpty(typeface)) {
			try {
				setTypeface(FontManager.getInstance().getFont(typeface));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
