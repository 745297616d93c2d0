/*
 * Checks the typed readers of per-event settings against rows written straight into a freshly
 * initialised database. The cases cover reading by event id, falling back to a given default for a
 * missing or empty value, reading 1 and 0 as booleans, returning null with no default, ignoring an
 * inactive social setting, and reading again after the shared handle was closed.
 */
package com.ralnevel.android.eventedge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.storage.DatabaseConfig;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class EventSettingsTest {

    @Test
    public void settingsOfTheEventReadBackWithTheirDefaults() throws Exception {
        // The shared database must be initialised before getDatabaseInstance below returns a
        // usable handle.
        DatabaseUtil.init(RuntimeEnvironment.getApplication(), "settings.db", 1, new DatabaseConfig() {
            public void onCreate(SQLiteDatabase db) { }
            public void onUpgrade(SQLiteDatabase db) { }
        });
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        String insert = "INSERT INTO event_settings (setting_name, setting_value, fk_event_id, status) VALUES (?,?,?,'A')";
        db.execSQL(insert, new Object[]{"team_size", "8", "12"});
        db.execSQL(insert, new Object[]{"showHelp", "1", "12"});
        db.execSQL(insert, new Object[]{"showAboutEE", "0", "12"});
        // An empty value counts as missing: the read of pod_title returns the default "Pods"
        // rather than the empty string.
        db.execSQL(insert, new Object[]{"pod_title", "", "12"});
        // The same name for event 13 shows that reads filter by event id: event 12 gives 8, event
        // 13 gives 3, and event 14, which has no row, falls back to 5.
        db.execSQL(insert, new Object[]{"team_size", "3", "13"});
        // Status "I" marks this row inactive, unlike the "A" rows above.
        db.execSQL("INSERT INTO social_settings (setting_name, setting_value, fk_event_id, status) VALUES (?,?,?,?)",
                new Object[]{Constants.TWITTER_POST_TERM, "#food", "12", "I"});

        assertEquals(8, EventSettings.getInt("team_size", "12", 5));
        assertEquals(3, EventSettings.getInt("team_size", "13"));
        assertEquals(5, EventSettings.getInt("team_size", "14", 5));
        // Boolean settings read "1" as true and "0" as false.
        assertTrue(EventSettings.getBoolean("showHelp", "12"));
        assertFalse(EventSettings.getBoolean("showAboutEE", "12"));
        assertEquals("Pods", EventSettings.getString("pod_title", "12", "Pods"));
        // With no row and no default argument, the reader returns null.
        assertNull(EventSettings.getString("server_timezone", "12"));
        // inactive social settings do not count
        assertNull(SocialSettings.getString(Constants.TWITTER_POST_TERM, "12"));

        // a closed shared handle is reopened (ScheduleDAO closes it)
        db.close();
        assertEquals(8, EventSettings.getInt("team_size", "12", 5));
    }
}
