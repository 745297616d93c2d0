/*
 * Builds StateListDrawables with solid pressed and unpressed colours and applies them as view
 * backgrounds, choosing the setter by API level. Colours come from the application's graphics
 * settings, from a hex string, or from an int. For an int, the pressed colour is derived by
 * scaling HSV brightness to 80 percent, which is the same darkening setStatusBarColor applies on
 * Lollipop and later.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralnevel.android.eventedge.EventEdgeApplication;

public class GraphicsUtil {
    private static final int[] PRESSED = new int[] { android.R.attr.state_pressed };
    /**
     * A negative attribute id in a state set matches when that state is absent, so DEFAULT covers
     * every unpressed state.
     */
    private static final int[] DEFAULT = new int[] { -android.R.attr.state_pressed };

    public static StateListDrawable getDefaultStateListDrawable() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(PRESSED, new ColorDrawable(EventEdgeApplication.graphicsVO.getBtn_pressed_gradient_color()));

        stateListDrawable.addState(DEFAULT, new ColorDrawable(EventEdgeApplication.graphicsVO.getBtn_default_gradient_color()));
        return stateListDrawable;
    }

    public static StateListDrawable getStateListDrawable(String color) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        // Expects a six-digit hex string without '#'. FF makes the normal colour opaque and AA
        // makes the pressed one partly transparent, so "3366CC" becomes #FF3366CC and #AA3366CC.
        stateListDrawable.addState(DEFAULT, new ColorDrawable(Color.parseColor("#FF" + color)));
        stateListDrawable.addState(PRESSED, new ColorDrawable(Color.parseColor("#AA" + color)));

        return stateListDrawable;
    }

    @SuppressWarnings("deprecation")
    public static void setSelectorBackground(View view, String color) {
        // setBackground exists only from Jelly Bean on; older devices need the deprecated
        // setBackgroundDrawable, hence the warning suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(getStateListDrawable(color));
        } else {
            view.setBackgroundDrawable(getStateListDrawable(color));
        }
    }

    public static void setSelector(View view, int color) {
        setBackground(view, getStateListDrawable(color));
    }

    public static void setDefaultSelector(View view) {
        setBackground(view, getStateListDrawable(EventEdgeApplication.graphicsVO.getBottom_gradient_color()));
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable selector) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(selector);
        } else {
            view.setBackground(selector);
        }
    }

    public static StateListDrawable getStateListDrawable(final int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the value channel is scaled: white (V 1.0) becomes V 0.8, roughly #CCCCCC, while
        // hue and saturation stay the same. HSVToColor returns an opaque result, so any alpha in
        // the input is lost for the pressed state.
        hsv[2] = hsv[2] * 0.8f;
        final int darkerColor = Color.HSVToColor(hsv);
        
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Unlike the other builders, this one uses the state sets held in CommonUtil instead of
        // this class's own.
        stateListDrawable.addState(CommonUtil.PRESSED, new ColorDrawable(darkerColor));
        stateListDrawable.addState(CommonUtil.DEFAULT, new ColorDrawable(color));
        return stateListDrawable;
    }

	/**
	 * Uses the same 0.8 brightness scaling as the int getStateListDrawable, so a status bar
	 * matches a pressed button of the same base colour.
	 */
	public static int getDarkerColor(final int color) {
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] = hsv[2] * 0.8f;
		return Color.HSVToColor(hsv);
	}
	
	public static void setStatusBarColor(Activity activity, int color)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			Window window = activity.getWindow();
			// The window must draw the system bar backgrounds for the status bar colour to show.
			// Below Lollipop the method does nothing.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getDarkerColor(color));
		}
	}
}
