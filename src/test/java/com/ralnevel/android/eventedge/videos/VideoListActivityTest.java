/*
 * Three tests cover the video module for event 12. The list test writes video rows directly and
 * checks that the list holds only the active videos while the cover-flow pager holds only the
 * active featured one, whose button starts the in-app browser. The detail test checks that the
 * play button sends the part's address out in a view intent, that an unknown id finishes the
 * detail screen, and that the player screen loads the address it is given. The exhibitor test
 * syncs from the stub server and checks that the exhibitor page's video row opens the browser at
 * the media file.
 */
package com.ralnevel.android.eventedge.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.syncutility.SyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import server.EventServer;

/** Videos: featured ones in the cover flow, all by title in the list; tapping a featured one plays its part. */
@RunWith(HttpClientRunner.class)
public class VideoListActivityTest {

    // VI.1, VI.2
    @Test
    public void listsVideosAndPlaysAFeaturedOne() throws Exception {
        // No server runs in this test; every row it needs is written straight into the database
        // below.
        UrlUtil.EE_BASE_URL = "http://127.0.0.1:1/";
        EventEdgeApplication.setCurrentEvent("12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        // All rows share the screen image, creation time, feature id 6 and event 12; only id,
        // title, status and the featured flag vary between them.
        String insert = "INSERT INTO event_video_masters (video_id, video_title, video_description, video_screen, created, "
                + "fk_feature_id, fk_event_id, status, featured) VALUES (?,?,'','s.png','2017-06-01 10:00:00',6,'12',?,?)";
        db.execSQL(insert, new Object[]{901, "Welcome", "A", "Y"});
        db.execSQL(insert, new Object[]{902, "Knife skills", "A", "N"});
        // Video 903 is featured but inactive, so it appears neither in the list nor in the pager:
        // the list ends with 2 rows and the pager with 1 page.
        db.execSQL(insert, new Object[]{903, "Draft", "I", "Y"});
        // Only video 901 gets a part; it is the one the featured button plays.
        db.execSQL("INSERT INTO event_video_parts (video_part_id, fk_video_id, part_name, video_url, sort_order, status) "
                + "VALUES (1,901,'Part 1','http://127.0.0.1:1/welcome.mp4',1,'A')");

        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listView);
        // Up to 100 rounds of 20 ms, stopping once the adapter exists and has at least one row.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20); // the list comes from a cursor loader
            ShadowLooper.idleMainLooper();
        }
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // Row 0 must be "Knife skills", which sorts before "Welcome" by title.
        assertEquals("Knife skills", ((TextView) adapter.getView(0, null, list).findViewById(R.id.txt_title)).getText().toString());

        ViewPager featured = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(1, featured.getAdapter().getCount());
        // Runs pending main-looper work before the featured page's button is searched for.
        ShadowLooper.idleMainLooper();
        featured.findViewById(R.id.imageButton).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivityNew.class.getName(), play.getComponent().getClassName());
    }

    // VI.4 (nothing in the app starts these screens)
    @Test
    public void detailPagePlaysTheVideoAndThePlayerTakesAUrl() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_video_masters (video_id, video_title, video_description, video_screen, created, "
                + "fk_feature_id, fk_event_id, status, featured) VALUES (901,'Welcome','Tour','','2017-06-01 10:00:00',6,'12','A','Y')");
        DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_video_parts (video_part_id, fk_video_id, part_name, video_url, sort_order, status) "
                + "VALUES (1,901,'Part 1','http://127.0.0.1:1/welcome.mp4',1,'A')");
        // The id extra is a long; 901 is the row inserted above.
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class, new Intent().putExtra("videoID", 901L)).setup().get();
        assertEquals("Welcome", ((TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
        detail.findViewById(R.id.btnPlay).performClick();
        Intent play = shadowOf(detail).getNextStartedActivity();
        // The play button hands the part's address to another app with ACTION_VIEW rather than
        // starting the app's own player.
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://127.0.0.1:1/welcome.mp4", play.getDataString());
        // An id with no row, 999, makes the detail screen finish during setup.
        assertTrue(Robolectric.buildActivity(VideoDetailActivity.class, new Intent().putExtra("videoID", 999L)).setup().get().isFinishing());

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("videoURL", "http://127.0.0.1:1/welcome.mp4")).setup().get();
        // The player's content view has the VideoView as its first child, and its shadow records
        // the URI it was given.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:1/welcome.mp4", shadowOf(video).getVideoURIString());
    }

    // VI.3
    @Test
    public void anExhibitorsPageListsItsVideoAndPlaysIt() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            UrlUtil.EE_BASE_URL = server.baseUrl;
            EventEdgeApplication.setCurrentEvent("12");
            new SyncTask(null).run(); // the sample event links video 901 to exhibitor 501
            ExhibitorDetailActivity page = Robolectric.buildActivity(ExhibitorDetailActivity.class,
                    ExhibitorDetailActivity.getIntent(RuntimeEnvironment.getApplication(), 501, false)).setup().get();
            ShadowLooper.idleMainLooper();
            VideoFragment videos = null;
            // Keeps the last VideoFragment among the page's fragments; with none, videos stays
            // null.
            for (android.support.v4.app.Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof VideoFragment) videos = (VideoFragment) f;
            }
            TextView row = (TextView) videos.getView().findViewById(R.id.mainLayout).findViewById(R.id.txt_title);
            assertEquals("Welcome to World Food", row.getText().toString());
            videos.getView().findViewById(R.id.mainLayout).performClick();
            Intent play = shadowOf(page).getNextStartedActivity();
            assertEquals(WebViewActivityNew.class.getName(), play.getComponent().getClassName());
            // The browser gets the media file's address in its extra_url extra.
            assertTrue(play.getStringExtra("extra_url").endsWith("media/welcome.mp4"));
        } finally {
            server.stop();
        }
    }
}
