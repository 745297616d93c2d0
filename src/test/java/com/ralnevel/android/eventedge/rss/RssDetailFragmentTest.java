package com.ralnevel.android.eventedge.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.EventServer;

/**
 * RSS: with a single feed the screen opens it directly; its items are fetched from the feed URL
 * and read through the feed's tag template (title, description, link, date).
 */
@RunWith(HttpClientRunner.class)
public class RssDetailFragmentTest {

    @Test
    public void singleFeedShowsItsItemsThroughItsTags() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            EventEdgeApplication.setCurrentEvent("12");
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            db.execSQL("INSERT INTO event_rss_feeds (rss_id, feed_name, rss_link, rss_image, sort_order, fk_feature_id, fk_event_id, status) "
                    + "VALUES (1,'News',?,'',1,17,'12','A')", new Object[]{server.baseUrl + "rss/news.xml"});
            String tag = "INSERT INTO event_rss_tags (rss_tag_id, fk_rss_id, field_name, tag_name, status) VALUES (?,1,?,?,'A')";
            db.execSQL(tag, new Object[]{1, "title", "title"});
            db.execSQL(tag, new Object[]{2, "description", "description"});
            db.execSQL(tag, new Object[]{3, "description_type", "html"});
            db.execSQL(tag, new Object[]{4, "web_link", "link"});
            db.execSQL(tag, new Object[]{5, "added_date", "pubDate"});

            RssListActivity activity = Robolectric.buildActivity(RssListActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            RssDetailFragment detail = (RssDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rsslistcontent);
            ListView list = detail.getListView();
            for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
                Thread.sleep(20); // tags on a worker thread, the feed in an AsyncTask
                ShadowLooper.idleMainLooper();
            }
            assertTrue(list.getAdapter().getCount() > 0);
            RssDetailVO first = (RssDetailVO) list.getAdapter().getItem(0);
            assertFalse(first.getTitle().isEmpty());
            assertTrue(first.getWeb_link().startsWith(server.baseUrl));

            View row = list.getAdapter().getView(0, null, list);
            assertEquals(first.getTitle(), ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.txt_date).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.img_rss).getVisibility()); // the template has no image tag
            shadowOf(list).performItemClick(0);
            assertEquals(WebViewActivityNew.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
