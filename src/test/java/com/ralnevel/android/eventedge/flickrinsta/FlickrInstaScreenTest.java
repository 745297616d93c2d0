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

    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        String[][] settings = {{"flickr_api_key", "fl-key"}, {"flickr_api_secret", "fl-secret"}, {"flickr_search_term", "worldfood"},
                {"instagram_search_term", "worldfood"}, {"setting_photo_config", "3"}};
        for (String[] s : settings)
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_settings (setting_name, setting_value, fk_event_id, status) VALUES (?,?,'12','A')", s);
    }

    @After
    public void tearDown() {
        server.stop();
    }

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

    // FI.1: the wall reloaded after an upload keeps its Instagram photos, also once it was shown to its end
    @Test
    public void aReloadAfterAnUploadKeepsTheInstagramPhotos() throws Exception {
        FlickersInstagramActivity wall = Robolectric.buildActivity(FlickersInstagramActivity.class).setup().get();
        GridView grid = wall.findViewById(R.id.gridView);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        java.util.List<Object> shown = new java.util.ArrayList<>();
        for (int i = 0; i < 4; i++) shown.add(grid.getAdapter().getItem(i));
        shadowOf(Looper.getMainLooper()).idle(); // the grid shows all, so it asks for the next pages (Instagram has none)
        java.lang.reflect.Field loading = FlickersInstagramActivity.class.getDeclaredField("threadFlag");
        loading.setAccessible(true);
        for (int i = 0; i < 500 && !loading.getBoolean(wall); i++) {
            Thread.sleep(20); // that request ends; the main looper stands still, so no further one starts
        }

        wall.findViewById(R.id.img_right_2).performClick(); // Flickr login
        Intent login = shadowOf(wall).getNextStartedActivity();
        shadowOf(wall).receiveResult(login, android.app.Activity.RESULT_OK, null);
        wall.findViewById(R.id.img_right_2).performClick(); // upload
        Intent upload = shadowOf(wall).getNextStartedActivity();
        assertEquals(com.ralnevel.android.eventedge.flickr.FlickrUploadActivity.class.getName(), upload.getComponent().getClassName());
        shadowOf(wall).receiveResult(upload, android.app.Activity.RESULT_OK, null); // uploaded
        await(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                if (shown.stream().noneMatch(o -> o == item)) return true; // reloaded items
            }
            return false;
        });
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((FlickrBean) grid.getAdapter().getItem(i)).getPhotoTitle());
        assertTrue(titles.toString(), titles.contains("Cheese!") && titles.contains("Jollof time"));
        assertEquals(4, grid.getAdapter().getCount());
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

        shadowOf(grid).performItemClick(3);
        Intent open = shadowOf(wall).getNextStartedActivity();
        FlickersInstagramDetailsActivity photo = Robolectric.buildActivity(FlickersInstagramDetailsActivity.class, open).setup().get();
        File saved = new File(EventEdgeApplication.downloadFileUrl, ((FlickrBean) grid.getAdapter().getItem(3)).getLargeimgUrl().hashCode() + ".jpg");
        await(() -> {
            photo.findViewById(R.id.btnDownload).performClick(); // saves once the image has loaded
            return saved.exists();
        });
        photo.onRightActionButton2Click();
        Intent share = shadowOf(photo).getNextStartedActivity();
        assertEquals(SocialStreamNewPostActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getExtras().toString().contains("Jollof time"));
    }
}
