package com.ralnevel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's own preferences (social account tokens), kept apart from the app-wide ones.
 * putValue and clear are staged and take effect with save().
 */
public class UserPreferenceUtil {

    static final String PREFS_NAME = "eventedge_user_prefs";

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static void putValue(String key, String value) {
        editor.putString(key, value);
    }

    public static void clear() {
        editor.clear();
    }

    public static void save() {
        editor.commit();
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
