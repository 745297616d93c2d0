/*
 * Adds tabs to a TabHost, each with an inflated text indicator and a ready-made content view.
 * Every setupTab variant resolves a tag string and builds a StateListDrawable: theme colour when
 * selected, a bordered shape when pressed, light grey otherwise. It inflates the indicator through
 * createTabView and adds the spec. The shorter overloads pass textSize 0, which keeps the layout's
 * text size. Colours are read from EventEdgeApplication.graphicsVO, so it must be set before any
 * tab is built.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.world_food2017.R;

public class TabUtil {

	private static final int[] SELECTED = { android.R.attr.state_selected };
	private static final int[] PRESSED = { android.R.attr.state_pressed };
	/**
	 * A negated attribute matches when that state is absent, so this entry means not selected.
	 */
	private static final int[] DEFAULT = { -android.R.attr.state_selected };

	Drawable drawable;

	public static void setupTab(Context context, int tagRes, TabHost tabHost,
			View contentView) {
		setupTab(context, tagRes, tabHost, contentView, 0);
	}

	public static void setupTab(Context context, String tagText, TabHost tabHost,
			View contentView) {
		setupTab(context, tagText, tabHost, contentView, 0);
	}
	public static void setupTab(Context context, String tagText, TabHost tabHost,
			View contentView, int textSize) {
		// Null or empty text leaves "", which becomes both the label and the tab's tag in the
		// host.
		String tag = "";
		if (tagText != null && tagText.length() > 0) {
			tag = tagText;
		}
		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first state that matches, in the order added. A selected tab
		// that is pressed keeps the selected colour, and an unselected pressed tab shows the
		// border before DEFAULT can match.
		stateListDrawable.addState(SELECTED, new ColorDrawable(
				EventEdgeApplication.graphicsVO.getBottom_gradient_color()));
		stateListDrawable.addState(PRESSED, getBorderShape());
		stateListDrawable.addState(DEFAULT, new ColorDrawable(
				0xFFF6F6F6));

		View view = TabUtil.createTabView(context, tag, textSize);
		view.setBackgroundDrawable(stateListDrawable);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(view)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tabTag) {
						// The same view is returned on every call, so each tab needs its own
						// contentView.
						return contentView;
					}
				});
		tabHost.addTab(tabSpec);
	}
	
	public static void setupTab(Context context, int tagRes, TabHost tabHost,
			View contentView, int textSize) {
		String tag = "";
		// A tagRes of 0 or less gives an empty tag. Resource text is upper-cased in the default
		// locale, while the String overload uses its text as given.
		if (tagRes > 0) {
			tag = context.getString(tagRes).toUpperCase();
		}
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(SELECTED, new ColorDrawable(
				EventEdgeApplication.graphicsVO.getBottom_gradient_color()));
		stateListDrawable.addState(PRESSED, getBorderShape());
		stateListDrawable.addState(DEFAULT, new ColorDrawable(
				0xFFF6F6F6));

		View view = TabUtil.createTabView(context, tag, textSize);
		view.setBackgroundDrawable(stateListDrawable);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(view)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tabTag) {
						return contentView;
					}
				});
		tabHost.addTab(tabSpec);
	}

	public static void setupTab(Context context, int tagRes, TabHost tabHost,
			View contentView, boolean enabled) {
		setupTab(context, tagRes, tabHost, contentView, enabled, 0);
	}

	public static void setupTab(Context context, int tagRes, TabHost tabHost,
			View contentView, boolean enabled, int textSize) {
		String tag = "";
		if (tagRes > 0) {
			tag = context.getString(tagRes).toUpperCase();
		}
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(SELECTED, new ColorDrawable(
				EventEdgeApplication.graphicsVO.getBottom_gradient_color()));
		stateListDrawable.addState(PRESSED, getBorderShape());
		stateListDrawable.addState(DEFAULT, new ColorDrawable(
				0xFFF6F6F6));

		View view = TabUtil.createTabView(context, tag, textSize);
		view.setBackgroundDrawable(stateListDrawable);
		// A disabled indicator ignores taps, so the user cannot switch to this tab by touch.
		if (!enabled)
			view.setEnabled(false);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(view)
				.setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tabTag) {
						return contentView;
					}
				});
		tabHost.addTab(tabSpec);
	}

	private static View createTabView(Context context, String text, int textSize) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs, null);
		CustomTextView tv = (CustomTextView) view.findViewById(R.id.tabsText);
		// setTextSize with a plain number uses scaled pixels; 0 keeps whatever size the layout
		// sets.
		if (textSize != 0) {
			tv.setTextSize(textSize);
		}
		tv.setText(text);
		ColorStateList textColor = createColorStateList();
		tv.setTextColor(textColor);
		return view;
	}

	private static ShapeDrawable getBorderShape() {
		float outerR[] = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		// All radii are zero, and the inset is 4 on the left, top and right and 0 at the bottom.
		// The painted area is therefore a square-cornered frame on three sides, open at the
		// bottom.
		RectF inset = new RectF(4, 4, 4, 0);
		ShapeDrawable drw = new ShapeDrawable(new RoundRectShape(outerR, inset,
				new float[] { 0, 0, 0, 0, 0, 0, 0, 0 }));
		drw.getPaint()
				.setColor(
						EventEdgeApplication.graphicsVO
								.getBottom_gradient_color());
		return drw;
	}

	private static ColorStateList createColorStateList() {
		// These rows line up with the colours below: selected, then pressed, then not selected.
		// Since the first match wins, selected takes priority over pressed.
		int states[][] = new int[3][1];
		states[0][0] = android.R.attr.state_selected;
		states[1][0] = android.R.attr.state_pressed;
		states[2][0] = -android.R.attr.state_selected;
		int selectedColor = Color.WHITE;
		if (EventEdgeApplication.graphicsVO != null) {
			// baseTheme 0 gives black selected text and any other value white; with no graphicsVO
			// the white default stays.
			if (EventEdgeApplication.graphicsVO.getBaseTheme() == 0) {
				selectedColor = Color.BLACK;
			} else {
				selectedColor = Color.WHITE;
			}
		}

		ColorStateList csl = new ColorStateList(states, new int[] {
				selectedColor,
				EventEdgeApplication.graphicsVO.getBottom_gradient_color(),
				Color.parseColor("#BCBCBC") });
		return csl;
	}

}
