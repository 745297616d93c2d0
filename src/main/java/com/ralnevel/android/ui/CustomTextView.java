package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView in the app's font: the asset the customFont attribute names, else the one
 * R.string.font_regular names.
 */
public class CustomTextView extends AppCompatTextView {

	private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();

	public CustomTextView(Context context) {
		super(context);
		applyFont(this, context, null);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(this, context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(this, context, attrs);
	}

	/** The font asset of that name, loaded once; null when there is no such asset. */
	static Typeface getFont(Context context, String assetName) {
		synchronized (FONTS) {
			if (!FONTS.containsKey(assetName)) {
				Typeface typeface = null;
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), assetName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				FONTS.put(assetName, typeface);
			}
			return FONTS.get(assetName);
		}
	}

	/** Gives the view the font its customFont attribute names, or the regular font. */
	static void applyFont(TextView view, Context context, AttributeSet attrs) {
		String font = null;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
			font = a.getString(R.styleable.CustomTextView_customFont);
			a.recycle();
		}
		if (TextUtils.isEmpty(font)) {
			font = context.getString(R.string.font_regular);
		}
		setFont(view, context, font);
	}

	/** A null or empty name, or a missing asset, keeps the current typeface. */
	static void setFont(TextView view, Context context, String font) {
		if (!TextUtils.isEmpty(font)) {
			Typeface typeface = getFont(context, font);
			if (typeface != null) {
				view.setTypeface(typeface);
			}
		}
	}
}
