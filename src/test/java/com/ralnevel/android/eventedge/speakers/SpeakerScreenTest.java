/*
 * Runs one end-to-end check of the speakers feature against a stub event server. It points the
 * app's base URL at that server, selects event 12 and syncs, then opens the speaker list, finds
 * the row showing the expected name and clicks it. The intent that click starts is used to build
 * the detail screen, where the test opens the last tab and waits for a session title. The server
 * is stopped in a finally block, so a failed assertion does not leave it running.
 */
package com.ralnevel.android.eventedge.speakers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.syncutility.SyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.ralnevel.android.eventedge.schedule.ScheduleScreenTest.await;
import static com.ralnevel.android.eventedge.schedule.ScheduleScreenTest.findText;

import server.EventServer;

/** Speakers of the sample event: the list, and a speaker's page with the sessions tab. */
@RunWith(HttpClientRunner.class)
public class SpeakerScreenTest {

    // SP.1, SP.3
    @Test
    public void listsTheSpeakersAndOpensOneWithHerSessions() throws Exception {
        // The server is started on port 0 and its URL is read back from baseUrl, so the test never
        // relies on a fixed port.
        EventServer server = EventServer.start(0);
        try {
            UrlUtil.EE_BASE_URL = server.baseUrl;
            EventEdgeApplication.setCurrentEvent("12");
            // The sync must come after the base URL and current event are set, so that it reads
            // event 12 from this server.
            new SyncTask(null).run();

            SpeakerActivity activity = Robolectric.buildActivity(SpeakerActivity.class,
                    new Intent().putExtra("extra_feature_id", 4)).setup().get();
            StickyListHeadersListView list = activity.findViewById(R.id.listView);
            assertNotNull(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
            // -1 marks "not found"; the loop keeps the last row whose built view contains the
            // name.
            int maria = -1;
            for (int i = 0; i < 3; i++) {
                if (findText(list.getAdapter().getView(i, null, list), "Maria Rossi") != null) {
                    maria = i;
                }
            }
            // The click goes to the wrapped ListView with the adapter's id for that row, and the
            // shadow captures the started intent instead of launching it.
            list.getWrappedList().performItemClick(null, maria, list.getAdapter().getItemId(maria));
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(SpeakerDetailActivity.class.getName(), open.getComponent().getClassName());

            SpeakerDetailActivity detail = Robolectric.buildActivity(SpeakerDetailActivity.class, open).setup().get();
            assertNotNull(await(() -> findText(detail.getWindow().getDecorView(), "Trattoria Verde")));
            // The pager's last page is taken as the sessions tab, and its list is polled until it
            // shows the session title.
            detail.viewPager.setCurrentItem(detail.viewPager.getAdapter().getCount() - 1);
            ListView sessions = await(() -> {
                ListView l = detail.viewPager.findViewById(android.R.id.list);
                return l != null && l.getAdapter() != null && findText(l, "Opening keynote") != null ? l : null;
            });
            assertNotNull(sessions);
        } finally {
            server.stop();
        }
    }
}
