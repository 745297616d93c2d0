package com.ralnevel.android.eventedge.pod;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Pods: the signed-in attendee's tables, with session, room and table number. */
@RunWith(HttpClientRunner.class)
public class PodListActivityTest {

    @Test
    public void listsTheAttendeesTables() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        EventEdgeApplication.PROFILE_ID = "7";
        EventPreferenceUtil.savePreference("logged_in", true, "12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        db.execSQL("INSERT INTO event_agendas (agenda_id, agenda_title, start_time, end_time, is_private, fk_event_id, status) "
                + "VALUES (100,'Chef round table','2017-06-05 10:00:00','2017-06-05 11:00:00',0,'12','A'),"
                + "(101,'Tasting','2017-06-05 12:00:00','2017-06-05 13:00:00',0,'12','A')");
        db.execSQL("INSERT INTO event_locations (location_id, location_name, fk_event_id, status) VALUES (1,'Hall B','12','A')");
        db.execSQL("INSERT INTO event_agenda_locations (fk_agenda_id, fk_location_id, status) VALUES (100,1,'A')");
        db.execSQL("INSERT INTO event_table_agendas (table_agendas_id, fk_agenda_id, table_num, status) VALUES (1,100,'5','A'),(2,101,'9','A')");
        db.execSQL("INSERT INTO event_table_attendees (fk_table_id, fk_profile_id, status) VALUES (1,'7','A'),(2,'8','A')");

        PodListActivity activity = Robolectric.buildActivity(PodListActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listView);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20); // the list comes from a cursor loader
            ShadowLooper.idleMainLooper();
        }
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Chef round table", ((TextView) row.findViewById(R.id.podScheduleTitle)).getText().toString());
        assertEquals("Hall B", ((TextView) row.findViewById(R.id.podScheduleLocationName)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.podTableNumber)).getText().toString());
    }
}
