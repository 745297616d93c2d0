/*
 * Holds process-wide Twitter settings: a text size and an auto-update value cached in static
 * fields and backed by SharedPreferenceUtil, plus the service URL setup that TwitterAuthActivity
 * runs before building clients.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Context;

import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;

public class TwitterUtil {
	/**
	 * -1 marks the text size as not yet loaded from preferences.
	 */
	static int textSize;
	private static int autoUpdate;
	static {
		textSize = -1;
		autoUpdate=5;
	}

	protected static int getDefaultTextSize() {
		// Any value of zero or below counts as unloaded, so "textsize" is read with a default of
		// 16.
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
		// The preference is read only when the field is -1; it starts at 5 and nothing in this
		// class assigns -1.
		if (autoUpdate==-1) {
			autoUpdate = SharedPreferenceUtil.getInt(
					"autoupdate",1);
		}
		return autoUpdate;
	}

	protected static void setDefaultautoUpdate(int min) {
	}

	/**
	 * Points twitter4j at the Twitter service named by R.string.twitter_api_path (on the app's
	 * server unless it is a full URL). twitter4j reads these system properties each time a
	 * ConfigurationBuilder is made.
	 */
	static void useServiceUrls(Context context) {
		// Each path is appended directly to base, so base needs its trailing slash.
		String base = UrlUtil.serviceUrl(context, R.string.twitter_api_path);
		System.setProperty("twitter4j.restBaseURL", base + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.oauth2.tokenURL", base + "oauth2/token");
		System.setProperty("twitter4j.oauth2.invalidateTokenURL", base + "oauth2/invalidate_token");
	}
}
