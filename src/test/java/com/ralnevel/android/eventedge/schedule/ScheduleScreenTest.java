package com.ralnevel.android.eventedge.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.syncutility.SyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.EventServer;

/** Agenda and my schedule on the sample event synced from the stub server. */
@RunWith(HttpClientRunner.class)
public class ScheduleScreenTest {

    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        new SyncTask(null).run();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static ListView pageList(ViewPager pager) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            ListView list = pager.findViewById(android.R.id.list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                return list;
            }
            Thread.sleep(20); // the pages load through cursor loaders
        }
        return null;
    }

    // SC.1
    @Test
    public void agendaListsTheDaysSessions() throws Exception {
        Intent i = new Intent().putExtra("agenda", true).putExtra("sortmode", 0);
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class, i).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        ListView list = pageList(pager);
        assertTrue(list.getAdapter().getCount() > 0);
    }
}
