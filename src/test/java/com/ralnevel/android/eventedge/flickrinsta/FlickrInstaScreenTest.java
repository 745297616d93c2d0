/*
 * Robolectric tests that drive the combined Flickr and Instagram photo wall against a stub event
 * server. setUp starts the server on a free port, points the app's base URL at it, selects event
 * 12 and inserts the event settings the wall reads. tearDown stops the server. Loads finish off
 * the main thread and post their results back, so each test builds the wall activity and then
 * polls with await until the grid adapter reaches an expected count before asserting. One test
 * covers the end of paging and the reload after an upload; the other covers merge order and the
 * detail screen's download and share.
 */
package com.ralnevel.android.eventedge.flickrinsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.flickr.FlickrBean;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.Callable;

import server.EventServer;

/** Combined photo wall against the stub server's Flickr and Instagram; full-screen view, download, share. */
@RunWith(HttpClientRunner.class)
public class FlickrInstaScreenTest {

    /**
     * Created in setUp and stopped in tearDown; tests copy its baseUrl into the app and also add
     * records to its store directly.
     */
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port. Its real base URL is then copied into the
        // app's static field, which has to happen before any activity is built.
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        // Each pair is bound to the two placeholders of the INSERT below as setting name and
        // value, and stored as an 'A' row for event 12.
        String[][] settings = {{"flickr_api_key", "fl-key"}, {"flickr_api_secret", "fl-secret"}, {"flickr_search_term", "worldfood"},
                {"instagram_search_term", "worldfood"}, {"setting_photo_config", "3"}};
        for (String[] s : settings)
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_settings (setting_name, setting_value, fk_event_id, status) VALUES (?,?,'12','A')", s);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 400 times, 25 ms apart, and runs queued main-looper tasks before each check. A
     * value counts as ready when it is non-null and not Boolean.FALSE, so a Callable<Boolean>
     * passes only on true. On timeout fail throws, so the return null after it is never reached.
     */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(25);
        }
        fail("timed out");
        return null;
    }

    // FI.1: at the wall's end the loads stop once neither source has a next page; the reload after an upload shows both and the new photo
    @Test
    public void wallStopsAtItsEndAndAReloadAfterAnUploadShowsBothSources() throws Exception {
        FlickersInstagramActivity wall = Robolectric.buildActivity(FlickersInstagramActivity.class).setup().get();
        GridView grid = wall.findViewById(R.id.gridView);
        // Both sources together give 4 photos from the stub server's sample data.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        android.view.View loading = wall.findViewById(R.id.headerlayout);
        await(() -> loading.getVisibility() == android.view.View.GONE); // the grid shows all, so it asked for the next pages: none
        // Five checks over about half a second of real and looper time confirm that the loading
        // header stays hidden, so no further page load starts.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            assertEquals(android.view.View.GONE, loading.getVisibility());
        }

        // The first click starts the login screen. After a RESULT_OK result is delivered, the same
        // button starts the upload screen.
        wall.findViewById(R.id.img_right_2).performClick(); // Flickr login
        Intent login = shadowOf(wall).getNextStartedActivity();
        shadowOf(wall).receiveResult(login, android.app.Activity.RESULT_OK, null);
        wall.findViewById(R.id.img_right_2).performClick(); // upload
        Intent upload = shadowOf(wall).getNextStartedActivity();
        assertEquals(com.ralnevel.android.eventedge.flickr.FlickrUploadActivity.class.getName(), upload.getComponent().getClassName());
        // The photo is added to the stub server's "flickr" records before the upload result is
        // delivered, so the reload that result triggers can find it. dateupload is in seconds,
        // hence the division by 1000.
        server.store.records("flickr").add(new org.json.JSONObject().put("id", "7003").put("owner", "eventguest").put("title", "Street tacos")
                .put("tags", "worldfood").put("dateupload", System.currentTimeMillis() / 1000).put("farm", "1").put("server", "1").put("secret", "s7003"));
        shadowOf(wall).receiveResult(upload, android.app.Activity.RESULT_OK, null); // uploaded
        // The 4 earlier photos plus Street tacos make 5.
        await(() -> grid.getAdapter().getCount() == 5);
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((FlickrBean) grid.getAdapter().getItem(i)).getPhotoTitle());
        // The titles are sorted through a TreeSet, so the check does not depend on grid order.
        assertEquals("[Cheese!, Jollof time, Olive tasting, Pasta class, Street tacos]", new java.util.TreeSet<>(titles).toString());
    }

    // FI.1, FI.2
    @Test
    public void wallMergesBothByUploadTimeThenDownloadsAndShares() throws Exception {
        FlickersInstagramActivity wall = Robolectric.buildActivity(FlickersInstagramActivity.class).setup().get();
        GridView grid = wall.findViewById(R.id.gridView);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        // Flickr's photos are older than today's Instagram posts: oldest first
        assertEquals("Cheese!", ((FlickrBean) grid.getAdapter().getItem(2)).getPhotoTitle());
        assertEquals("Jollof time", ((FlickrBean) grid.getAdapter().getItem(3)).getPhotoTitle());

        // Clicking position 3 (Jollof time) starts the detail activity, and its intent is then
        // used to build that screen.
        shadowOf(grid).performItemClick(3);
        Intent open = shadowOf(wall).getNextStartedActivity();
        FlickersInstagramDetailsActivity photo = Robolectric.buildActivity(FlickersInstagramDetailsActivity.class, open).setup().get();
        // The expected file is named after the hash code of the large image URL plus ".jpg",
        // inside the app's download directory.
        File saved = new File(EventEdgeApplication.downloadFileUrl, ((FlickrBean) grid.getAdapter().getItem(3)).getLargeimgUrl().hashCode() + ".jpg");
        // The click is repeated on every poll because the save only happens once the image has
        // loaded. The poll ends as soon as the file exists.
        await(() -> {
            photo.findViewById(R.id.btnDownload).performClick(); // saves once the image has loaded
            return saved.exists();
        });
        // The second right action button starts the new-post screen, and its extras must carry the
        // photo's title.
        photo.onRightActionButton2Click();
        Intent share = shadowOf(photo).getNextStartedActivity();
        assertEquals(SocialStreamNewPostActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getExtras().toString().contains("Jollof time"));
    }
}
