package com.ralnevel.android.eventedge.util;

/**
 * Typed reader of the event's active social settings (social_settings: Facebook page, Twitter
 * keys and terms, sharing switches). Booleans are "1" for true.
 */
public class SocialSettings {

    private static final String GET_SETTING = "SELECT setting_value FROM social_settings WHERE fk_event_id = ? AND setting_name = ? AND status = 'A'";

    /** Null when the setting is missing. */
    public static String getString(String name, String eventId) {
        return EventSettings.read(GET_SETTING, name, eventId);
    }

    public static boolean getBoolean(String name, String eventId) {
        return "1".equals(getString(name, eventId));
    }
}
