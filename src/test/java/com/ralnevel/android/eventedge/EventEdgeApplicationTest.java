/*
 * Checks two paths through the application. setCurrentEvent loads the event's saved device key and
 * profile into static fields and stores or clears the current event. A pushed notification's sql
 * data is executed against the app database.
 */
package com.ralnevel.android.eventedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The application as the manifest starts it: database, preferences, session, push. */
@RunWith(HttpClientRunner.class)
public class EventEdgeApplicationTest {

    @Test
    public void startsWithItsDatabaseAndKeepsTheEventSession() throws Exception {
        // Preferences are saved for event 12, so this device key and profile are what
        // setCurrentEvent("12") should load.
        EventPreferenceUtil.savePreference("device_key", "dk9", "12");
        EventPreferenceUtil.savePreference("profileid", "77", "12");

        EventEdgeApplication.setCurrentEvent("12");
        assertEquals("12", EventEdgeApplication.EVENT_ID);
        assertEquals("dk9", EventEdgeApplication.DEVICE_KEY);
        assertEquals("77", EventEdgeApplication.PROFILE_ID);
        assertEquals("12", SharedPreferenceUtil.getString("current_event_id", null));

        EventEdgeApplication.setCurrentEvent(null);
        assertNull(EventEdgeApplication.PROFILE_ID);
        assertNull(SharedPreferenceUtil.getString("current_event_id", null));
    }

    @Test
    public void pushedSqlReachesTheDatabase() throws Exception {
        // The handler held in OneSignal's private static field is read by reflection and called
        // directly with a notification carrying one INSERT statement.
        Field f = OneSignal.class.getDeclaredField("notificationReceivedHandler");
        f.setAccessible(true);
        OneSignal.OSNotification n = new OneSignal.OSNotification();
        n.payload.additionalData = new JSONObject().put("sql", new org.json.JSONArray()
                .put("INSERT INTO event_settings (setting_name, setting_value, fk_event_id) VALUES ('showHelp','1','12')"));
        ((OneSignal.NotificationReceivedHandler) f.get(null)).notificationReceived(n);
        // Idling the main looper runs any work the handler posted there.
        shadowOf(Looper.getMainLooper()).idle();

        int count = 0;
        // The insert may finish on another thread, so the count is polled every 20ms for up to 50
        // tries before asserting.
        for (int i = 0; i < 50 && count == 0; i++) {
            Thread.sleep(20);
            Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT COUNT(*) FROM event_settings WHERE setting_name = 'showHelp'", null);
            c.moveToFirst();
            count = c.getInt(0);
            c.close();
        }
        assertEquals(1, count);
    }
}
