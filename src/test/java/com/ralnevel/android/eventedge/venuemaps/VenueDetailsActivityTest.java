/*
 * Starts the in-process stub event server, syncs event 12 from it, then opens the venue details
 * screen for venue 401 at location 2. It polls until the image map's private bubbleArea field is
 * set, and reads that field and the area's name by reflection to check which area the map opened
 * at. The finally block stops the server even when an assertion fails.
 */
package com.ralnevel.android.eventedge.venuemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.exhibitormap.MyImageMap2;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.syncutility.SyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import server.EventServer;

/** Venue maps: the venue's map downloaded from the server with its locations as areas, opened at a given location. */
@RunWith(HttpClientRunner.class)
public class VenueDetailsActivityTest {

    // VM.1
    @Test
    public void opensTheVenueMapAtTheLocationsArea() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            // The app's static base address must point at the stub server before the sync, so the
            // sync and the map download both go to it.
            UrlUtil.EE_BASE_URL = server.baseUrl;
            EventEdgeApplication.setCurrentEvent("12");
            // run() is called directly, so the sync fills the database with the venue and its
            // locations on the test thread before the screen opens.
            new SyncTask(null).run();

            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            // 256L << 20 is 256 MiB.
            memory.availMem = 256L << 20; // the device reports free memory (the decoder sizes the map by it)
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
            // Venue 401 and location 2; the expected area for that location is "Room B".
            VenueDetailsActivity activity = Robolectric.buildActivity(VenueDetailsActivity.class,
                    VenueDetailsActivity.getIntent(RuntimeEnvironment.getApplication(), "401", "2", true)).setup().get();
            MyImageMap2 map = activity.findViewById(R.id.mapView);
            Field bubble = MyImageMap2.class.getDeclaredField("bubbleArea");
            bubble.setAccessible(true);
            // At most 250 rounds, each with 20 ms of sleep and 50 ms of looper time, stopping as
            // soon as bubbleArea is non-null.
            for (int i = 0; i < 250 && bubble.get(map) == null; i++) {
                Thread.sleep(20); // the map image downloads in an AsyncTask
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // it is centred 250 ms after showing
            }
            assertEquals(View.VISIBLE, map.getVisibility());
            Object area = bubble.get(map);
            assertNotNull(area);
            // The area's class is not visible to the test, so its name field is also read
            // reflectively.
            Field name = area.getClass().getDeclaredField("name");
            name.setAccessible(true);
            assertEquals("Room B", name.get(area));
        } finally {
            server.stop();
        }
    }
}
