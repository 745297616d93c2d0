/*
 * Wraps one private SharedPreferences file behind static methods that share a single editor
 * created by init, so changes staged by any caller are written together by the next save. Reads go
 * straight to the stored preferences and do not see staged values; init has to run before any
 * other call.
 */
package com.ralnevel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide preferences. putValue, remove and clear are staged and take effect with save().
 */
public class SharedPreferenceUtil {

    static final String PREFS_NAME = "eventedge_prefs";

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The same editor is reused for every change; calling init again replaces it, and edits
        // staged on the old one are not saved.
        editor = preferences.edit();
    }

    public static void putValue(String key, String value) {
        editor.putString(key, value);
    }

    public static void putValue(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public static void putValue(String key, int value) {
        editor.putInt(key, value);
    }

    public static void putValue(String key, long value) {
        editor.putLong(key, value);
    }

    public static void remove(String key) {
        editor.remove(key);
    }

    /**
     * On commit the platform applies clear before any puts, whatever the call order, so putValue
     * followed by clear still keeps that value after save.
     */
    public static void clear() {
        editor.clear();
    }

    public static void save() {
        // commit writes synchronously on the calling thread, and its success flag is not passed
        // back to callers.
        editor.commit();
    }

    public static boolean contains(String key) {
        return preferences.contains(key);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }
}
