/*
 * Wraps one private preferences file. storeAccessToken writes all four keys in one commit,
 * resetAccessToken removes them in one commit, and each getter returns null for a key that is not
 * stored.
 */
package com.ralnevel.android.eventedge.instagram;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Instagram sign-in kept in the app's preferences: access token and the user's id, name and
 * full name.
 */
public class InstagramSession {

	private static final String SHARED = "Instagram_Preferences";
	private static final String API_ACCESS_TOKEN = "access_token";
	private static final String API_ID = "id";
	private static final String API_USERNAME = "username";
	private static final String API_NAME = "name";

	private final SharedPreferences sharedPref;

	public InstagramSession(Context context) {
		sharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
	}

	public void storeAccessToken(String accessToken, String id, String username, String name) {
		// commit writes before returning, and a null value removes its key, so a sign-in without
		// user data clears the earlier user's fields.
		sharedPref.edit().putString(API_ID, id).putString(API_NAME, name).putString(API_ACCESS_TOKEN, accessToken)
				.putString(API_USERNAME, username).commit();
	}

	public void resetAccessToken() {
		sharedPref.edit().remove(API_ID).remove(API_NAME).remove(API_ACCESS_TOKEN).remove(API_USERNAME).commit();
	}

	/** Null when nobody is signed in. */
	public String getAccessToken() {
		// hasAccessToken relies on this null default.
		return sharedPref.getString(API_ACCESS_TOKEN, null);
	}

	public String getUsername() {
		return sharedPref.getString(API_USERNAME, null);
	}

	public String getId() {
		return sharedPref.getString(API_ID, null);
	}

	public String getName() {
		return sharedPref.getString(API_NAME, null);
	}
}
