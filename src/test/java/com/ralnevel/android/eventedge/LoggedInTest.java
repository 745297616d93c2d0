/*
 * Sets up screen tests that start signed in. Before each test it starts the stub server, points
 * the app's base URL at it, stores the profile and signed-in preferences for event 12, selects
 * that event and runs one sync. After each test it stops the server. Subclasses share the server
 * field and the await polling helper.
 */
package com.ralnevel.android.eventedge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.syncutility.SyncTask;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

import server.EventServer;

/** Set-up of the screen tests that need a signed-in attendee: Ana (profile 1) in event 12, first sync done. */
public abstract class LoggedInTest {

    protected EventServer server;

    @Before
    public void logIn() throws Exception {
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventPreferenceUtil.savePreference("profileid", "1", "12");
        EventPreferenceUtil.savePreference("logged_in", true, "12");
        EventEdgeApplication.setCurrentEvent("12");
        new SyncTask((state, progress) -> { }).run(); // the first sync: event data and profiles
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 300 times, 20 ms apart (about six seconds), and drains the main looper before
     * each check so posted UI work runs. It returns the first value that is neither null nor
     * Boolean.FALSE, so a condition may return the object it found or a plain true, and fails the
     * test when time runs out.
     */
    protected static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }
}
