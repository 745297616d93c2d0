/*
 * Checks that the two preference helpers stage their writes: putValue is not seen by contains
 * until save, and the typed getters return the given default for absent keys. It also checks that
 * clear followed by save and a new init leaves both stores without the saved keys.
 */
package com.ralnevel.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnevel.android.eventedge.HttpClientRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class PreferencesTest {

    @Test
    public void storedValuesReadBackAfterSaveAndDefaultsOtherwise() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferenceUtil.init(context);
        UserPreferenceUtil.init(context);
        assertEquals(900000L, SharedPreferenceUtil.getLong("sync_interval", 900000L));
        assertFalse(SharedPreferenceUtil.getBoolean("logged", false));

        // 15 * 60000L is 900000, the same as the default read above. That is why the later getLong
        // passes 0 as its default: the check only passes if a Long was really stored.
        SharedPreferenceUtil.putValue("sync_interval", 15 * 60000L);
        SharedPreferenceUtil.putValue("access_code", "A1");
        SharedPreferenceUtil.putValue("extra_beacon_major", 7);
        SharedPreferenceUtil.putValue("logged", true);
        UserPreferenceUtil.putValue("twitter_access_token", "tok");
        // staged until saved
        assertFalse(SharedPreferenceUtil.contains("access_code"));
        SharedPreferenceUtil.save();
        UserPreferenceUtil.save();

        assertEquals(900000L, SharedPreferenceUtil.getLong("sync_interval", 0));
        assertEquals("A1", SharedPreferenceUtil.getString("access_code", null));
        assertEquals(7, SharedPreferenceUtil.getInt("extra_beacon_major", 0));
        assertTrue(SharedPreferenceUtil.getBoolean("logged", false));
        assertEquals("tok", UserPreferenceUtil.getString("twitter_access_token", null));

        // logout: both files emptied, then the app re-inits them
        SharedPreferenceUtil.clear();
        UserPreferenceUtil.clear();
        SharedPreferenceUtil.save();
        UserPreferenceUtil.save();
        // The helpers are initialized again after the cleared save, so the reads below see the
        // emptied stores.
        SharedPreferenceUtil.init(context);
        UserPreferenceUtil.init(context);
        assertEquals("none", SharedPreferenceUtil.getString("access_code", "none"));
        assertEquals(null, UserPreferenceUtil.getString("twitter_access_token", null));
    }
}
