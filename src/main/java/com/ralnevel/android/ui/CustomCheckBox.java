package com.ralnevel.android.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * A CheckBox in the app's font, chosen as for CustomTextView; setTypeface(String) takes another
 * font asset by name.
 */
public class CustomCheckBox extends AppCompatCheckBox {

	public CustomCheckBox(Context context) {
		super(context);
		CustomTextView.applyFont(this, context, null);
	}

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		CustomTextView.applyFont(this, context, attrs);
	}

	public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		CustomTextView.applyFont(this, context, attrs);
	}

	public void setTypeface(String font) {
		CustomTextView.setFont(this, getContext(), font);
	}
}
