/*
 * Exercises SnowShoeActivity by dispatching one five-pointer touch event shaped like a stamp and
 * following what the screen does once the EventServer answers. Setup starts the server, points the
 * app at it and inserts the event's SnowShoe app key and secret into event_settings for event 12.
 * Tests then check the result code and intent, whether the screen finishes, the latest toast and
 * the next started activity. Here await advances the main looper's clock by 25 ms per try so that
 * delayed posts run, and it fails the test after 400 tries.
 */
package com.ralnevel.android.eventedge.snowshoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.EventServer;

/** SnowShoe stamp: five touches are checked by the stub's stamp API; the serial is returned, registered or used to connect. */
@RunWith(HttpClientRunner.class)
public class SnowShoeActivityTest {

    /** The stub's stamp STAMP-01 has this shape (four corners and the centre), here moved and scaled. */
    static final float[] X = {200, 400, 200, 400, 300}, Y = {300, 300, 500, 500, 400};

    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        // One row per pair is inserted with bound parameters for event 12.
        String[][] settings = {{"snow_shoe_app_key", "ss-app"}, {"snow_shoe_app_secret", "ss-secret"}};
        for (String[] s : settings)
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_settings (setting_name, setting_value, fk_event_id, status) VALUES (?,?,'12','A')", s);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Unlike a plain idle, each try moves the looper clock forward 25 ms, which lets delayed work
     * such as the close after a result run; on timeout fail throws, so the final return is never
     * reached.
     */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); // the screen closes 500 ms after a result
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(25);
        }
        fail("timed out");
        return null;
    }

    /**
     * Builds a single ACTION_MOVE event carrying five pointers, ids 0 to 4, at the given
     * coordinates; both arrays need at least five values. No down or up events are sent.
     */
    static void stamp(Activity screen, float[] x, float[] y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[5];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[5];
        for (int i = 0; i < 5; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x[i];
            coords[i].y = y[i];
        }
        long now = SystemClock.uptimeMillis();
        // After the coordinates come meta state and button state, x and y precision of 1, then
        // device id, edge flags, source and flags, all zero.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * The two extras select the mode the activity runs in: scan only, register, or, with both
     * false, connect.
     */
    static Intent open(boolean scanOnly, boolean register) {
        return new Intent(RuntimeEnvironment.getApplication(), SnowShoeActivity.class)
                .putExtra(SnowShoeActivity.ARG_SCAN_ONLY, scanOnly).putExtra(SnowShoeActivity.IS_NEW_REGISTER, register);
    }

    // SS.1 (read a stamp for a task)
    @Test
    public void scanReturnsTheSerialAndAnUnknownShapeIsRefused() throws Exception {
        SnowShoeActivity scan = Robolectric.buildActivity(SnowShoeActivity.class, open(true, false)).setup().get();
        // Only the centre's y differs, 330 instead of 400, so the shape must not match; 60 steps
        // of 25 ms give 1.5 seconds of clock for a reply, after which the screen must still be
        // open.
        stamp(scan, X, new float[]{300, 300, 500, 500, 330});
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); Thread.sleep(25); }
        assertFalse(scan.isFinishing());

        stamp(scan, X, Y);
        // The exact shape is accepted and the serial comes back as EXTRA_DATA with RESULT_OK.
        await(() -> shadowOf(scan).getResultIntent() != null);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("STAMP-01", shadowOf(scan).getResultIntent().getStringExtra(SnowShoeActivity.EXTRA_DATA));
    }

    // SS.1 (register my stamp, connect by stamp)
    @Test
    public void registeredStampConnectsAnotherAttendee() throws Exception {
        // A second profile is inserted and logged in so that the stamp is registered to it.
        DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO acnt_profiles (profile_id, first_name, last_name, fk_event_id, status) VALUES (2,'Ben','Okoro','12','A')");
        ProfileDAO.saveLoggedInProfileIdForEvent("2", "12");
        SnowShoeActivity register = Robolectric.buildActivity(SnowShoeActivity.class, open(false, true)).setup().get();
        stamp(register, X, Y);
        await(register::isFinishing);

        // Logged in as profile 1, stamping the same shape connects to the stamp's owner and opens
        // ProfileDetailActivity.
        ProfileDAO.saveLoggedInProfileIdForEvent("1", "12");
        SnowShoeActivity connect = Robolectric.buildActivity(SnowShoeActivity.class, open(false, false)).setup().get();
        stamp(connect, X, Y);
        await(connect::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        Intent friend = shadowOf(connect).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), friend.getComponent().getClassName());
    }

    // SS.1: the success code's text comes from the event's error messages, as the event list stores them
    @Test
    public void registeringAStampToastsTheEventsMessage() throws Exception {
        // The events list from AccountsAPI.getEvents supplies the error messages, stored through
        // CommonsDAO, so the toast's text comes from that data.
        CommonsDAO.insertErrorCode(AccountsAPI.getEvents().getJSONArray("event_error_messages"));
        ProfileDAO.saveLoggedInProfileIdForEvent("1", "12");
        SnowShoeActivity register = Robolectric.buildActivity(SnowShoeActivity.class, open(false, true)).setup().get();
        stamp(register, X, Y);
        await(register::isFinishing);
        assertEquals("Your stamp is registered.", ShadowToast.getTextOfLatestToast());
    }
}
