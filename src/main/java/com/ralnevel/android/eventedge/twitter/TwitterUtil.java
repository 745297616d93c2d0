package com.ralnevel.android.eventedge.twitter;

import com.ralnevel.android.storage.SharedPreferenceUtil;

public class TwitterUtil {
	static int textSize;
	private static int autoUpdate;
	static {
		// A size of -1 means it has not been loaded yet, so the first read falls back to
		// preferences.
		textSize = -1;
		autoUpdate=5;
	}

	protected static int getDefaultTextSize() {
		// Any value of zero or below triggers a reload, with 16 as the default.
		if (textSize <= 0) {
			textSize = SharedPreferenceUtil.getInt(
					"textsize", 16);
		}
		return textSize;
	}
	protected static void setDefaultTextSize(int txtsize) {
		textSize = txtsize;
		SharedPreferenceUtil.putValue(
				"textsize", txtsize);
		SharedPreferenceUtil.save();
	}

	protected static int getDefaultautoUpdate() {
		if (autoUpdate==-1) {
			autoUpdate = SharedPreferenceUtil.getInt(
					"autoupdate",1);
		}
		return autoUpdate;
	}

	protected static void setDefaultautoUpdate(int min) {
	}
}
