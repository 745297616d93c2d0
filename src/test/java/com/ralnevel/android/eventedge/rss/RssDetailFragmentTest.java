package com.ralnevel.android.eventedge.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.syncutility.SyncTask;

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

    // RS.1
    @Test
    public void singleFeedShowsItsItemsThroughItsTags() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            UrlUtil.EE_BASE_URL = server.baseUrl;
            EventEdgeApplication.setCurrentEvent("12");
            new SyncTask(null).run(); // feed 1 and its tag template come with the sample event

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
