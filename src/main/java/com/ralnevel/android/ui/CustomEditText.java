/*
 * The constructors call super first and then CustomTextView.applyFont, which reads the customFont
 * attribute and caches each loaded font for all the custom text views.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * An EditText in the app's font, chosen as for CustomTextView.
 */
public class CustomEditText extends AppCompatEditText {

	public CustomEditText(Context context) {
		super(context);
		// With no attributes, the regular font is used if its asset loads.
		CustomTextView.applyFont(this, context, null);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomTextView.applyFont(this, context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		CustomTextView.applyFont(this, context, attrs);
	}
}
