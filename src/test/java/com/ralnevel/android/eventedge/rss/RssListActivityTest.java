/*
 * Seeds feeds for event 12 directly in the local database and checks the list screen. The feeds of
 * another event must be left out and the rest shown by sort_order. A tap must replace the list
 * fragment in rsslistcontent with the detail fragment for that feed.
 */
package com.ralnevel.android.eventedge.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** RSS: the event's feeds are listed by name; a tap opens that feed's items. */
@RunWith(HttpClientRunner.class)
public class RssListActivityTest {

    @Test
    public void listsTheFeedsAndOpensOne() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        // Binds, in order, rss_id, feed_name, rss_link, sort_order, fk_event_id and status;
        // rss_image is empty and fk_feature_id is 17.
        String insert = "INSERT INTO event_rss_feeds (rss_id, feed_name, rss_link, rss_image, sort_order, fk_feature_id, fk_event_id, status) "
                + "VALUES (?,?,?,'',?,17,?,?)";
        db.execSQL(insert, new Object[]{1, "Kitchen news", "http://127.0.0.1:1/a.xml", 2, "12", "A"});
        db.execSQL(insert, new Object[]{2, "Market news", "http://127.0.0.1:1/b.xml", 1, "12", "A"});
        // Belongs to event 13, so the event 12 list must skip it.
        db.execSQL(insert, new Object[]{3, "Other event", "http://127.0.0.1:1/c.xml", 1, "13", "A"});

        // Two feeds for the event, so the list is shown instead of a single feed opening directly.
        RssListActivity activity = Robolectric.buildActivity(RssListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.rsslistcontent);
        assertTrue(shown instanceof RssListFragment);
        ListView list = ((RssListFragment) shown).getListView();
        // Has the shadow create the item views, so performItemClick below can reach position 1.
        shadowOf(list).populateItems();

        assertEquals(2, list.getAdapter().getCount());
        // "Market news" comes first because its sort_order is 1 against 2.
        assertEquals("Market news", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_title)).getText().toString());

        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.rsslistcontent);
        assertTrue(detail instanceof RssDetailFragment);
        // Position 1 is "Kitchen news", rss_id 1, passed to the detail fragment as a string
        // argument.
        assertEquals("1", detail.getArguments().getString("rssID"));
    }
}
