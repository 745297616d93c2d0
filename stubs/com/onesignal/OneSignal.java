// Stand-in for the OneSignal push SDK (com.onesignal; the served releases need play-services
// and support versions that do not fit). Keeps the device's tags in its own
// preferences and gives the device a stable user id; no notification ever arrives here.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public final class OneSignal {

    private static final String PREFS = "onesignal_standin";
    private static final String KEY_USER_ID = "user_id";
    private static final String TAG_PREFIX = "tag_";

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    /** What a notification carries (only what this app reads). */
    public static class OSNotificationPayload {
        public String title;
        public String body;
        public JSONObject additionalData;
    }

    public static class OSNotification {
        public boolean isAppInFocus;
        public OSNotificationPayload payload = new OSNotificationPayload();
    }

    public static class OSNotificationOpenResult {
        public OSNotification notification = new OSNotification();
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    /** Set-up of the SDK, started by startInit and finished by init(). */
    public static final class Builder {
        private final Context context;
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder autoPromptLocation(boolean prompt) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            notificationReceivedHandler = receivedHandler;
            notificationOpenedHandler = openedHandler;
        }
    }

    private static Context appContext;
    private static NotificationReceivedHandler notificationReceivedHandler;
    private static NotificationOpenedHandler notificationOpenedHandler;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    private static SharedPreferences prefs() {
        return appContext == null ? null : appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Calls back at once with this device's user id (no push registration id here). */
    public static void idsAvailable(IdsAvailableHandler handler) {
        SharedPreferences prefs = prefs();
        String userId = null;
        if (prefs != null) {
            userId = prefs.getString(KEY_USER_ID, null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_USER_ID, userId).apply();
            }
        }
        handler.idsAvailable(userId, null);
    }

    public static void sendTag(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(TAG_PREFIX + key, value).apply();
        }
    }

    public static void sendTags(JSONObject keyValues) {
        SharedPreferences prefs = prefs();
        if (prefs == null || keyValues == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<String> keys = keyValues.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            editor.putString(TAG_PREFIX + key, keyValues.optString(key));
        }
        editor.apply();
    }

    public static void deleteTag(String key) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(TAG_PREFIX + key).apply();
        }
    }

    public static void deleteTags(Collection<String> keys) {
        SharedPreferences prefs = prefs();
        if (prefs == null || keys == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.remove(TAG_PREFIX + key);
        }
        editor.apply();
    }
}
