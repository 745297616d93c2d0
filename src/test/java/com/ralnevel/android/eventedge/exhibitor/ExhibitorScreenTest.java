/*
 * Runs one test of the exhibitor screens against the stub server. After a full sync for event 12,
 * it finds the Spice Route row among three exhibitors, clicks its tagged view to open the detail
 * screen, and checks the description and the hashtag link. The polling and text-search helpers
 * come from ScheduleScreenTest. tagged finds the clickable part of a row.
 */
package com.ralnevel.android.eventedge.exhibitor;

import static com.ralnevel.android.eventedge.schedule.ScheduleScreenTest.await;
import static com.ralnevel.android.eventedge.schedule.ScheduleScreenTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.syncutility.SyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import server.EventServer;

/** Exhibitors of the sample event: the list, and an exhibitor's page opened from it. */
@RunWith(HttpClientRunner.class)
public class ExhibitorScreenTest {

    /**
     * Searches depth first. It returns v when it has a tag under R.id.homeAsUp, otherwise the
     * first match among its children in order, or null when none is found; a view that is not a
     * group has no children to search.
     */
    private static View tagged(View v) {
        if (v.getTag(R.id.homeAsUp) != null) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = tagged(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // EX.1, EX.3
    @Test
    public void listsTheExhibitorsAndOpensOne() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            UrlUtil.EE_BASE_URL = server.baseUrl;
            EventEdgeApplication.setCurrentEvent("12");
            // The sync stores the exhibitor data the list reads, so the base URL must already
            // point at the server.
            new SyncTask(null).run();

            ExhibitorActivity activity = Robolectric.buildActivity(ExhibitorActivity.class,
                    new Intent().putExtra("extra_feature_id", 8)).setup().get();
            // Polls until the list view exists and its adapter has exactly three rows, then
            // returns the list itself.
            StickyListHeadersListView list = await(() -> {
                StickyListHeadersListView l = activity.findViewById(R.id.listView);
                return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 3 ? l : null;
            });
            View row = null;
            for (int i = 0; i < 3 && row == null; i++) {
                // Row views are built with the wrapped ListView as parent. The loop stops at the
                // first row containing the text and leaves row null when none does.
                View v = list.getAdapter().getView(i, null, list.getWrappedList());
                row = findText(v, "Spice Route") != null ? v : null;
            }
            tagged(row).performClick();
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(ExhibitorDetailActivity.class.getName(), open.getComponent().getClassName());

            ExhibitorDetailActivity detail = Robolectric.buildActivity(ExhibitorDetailActivity.class, open).setup().get();
            assertNotNull(await(() -> findText(detail.getWindow().getDecorView(), "Spices from twelve countries.")));

            ArrayList<View> rows = new ArrayList<>(); // the twitter row shows the tag as it is stored
            detail.getWindow().getDecorView().findViewsWithText(rows, "spiceroute", View.FIND_VIEWS_WITH_TEXT);
            // Clicks the parent only of a TextView whose whole text is spiceroute, not of views
            // that merely contain it.
            for (View v : rows) {
                if ("spiceroute".contentEquals(((TextView) v).getText())) {
                    ((View) v.getParent()).performClick();
                }
            }
            // The started screen's extra_url is the hashtag URL built from the stored tag.
            assertEquals("https://twitter.com/hashtag/spiceroute", shadowOf(detail).getNextStartedActivity().getStringExtra("extra_url"));
        } finally {
            server.stop();
        }
    }
}
