/*
 * Checks the pod screens against rows written straight into the local SQLite database, with no
 * sync. seed() sets event 12 and profile 7, then inserts two agendas, tables, seats and profiles.
 * The activities load their lists through cursor loaders, so each test runs waitFor before reading
 * an adapter. The first test goes from the signed-in user's tables to the detail of one table and
 * on to a profile. The second opens a named attendee's tables straight from an intent.
 */
package com.ralnevel.android.eventedge.pod;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Pods: the signed-in attendee's tables, with session, room and table number. */
@RunWith(HttpClientRunner.class)
public class PodListActivityTest {

    // PD.1, PD.2
    @Test
    public void listsTheAttendeesTables() throws Exception {
        // Rows must exist before the activity is built, because its loaders query the database
        // when the activity starts.
        seed();
        PodListActivity activity = Robolectric.buildActivity(PodListActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listView);
        waitFor(list);
        ListAdapter adapter = list.getAdapter();
        // Profile 7 sits only at table 1, which belongs to agenda 100, so exactly one row is
        // shown.
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Chef round table", ((TextView) row.findViewById(R.id.podScheduleTitle)).getText().toString());
        assertEquals("Hall B", ((TextView) row.findViewById(R.id.podScheduleLocationName)).getText().toString());
        // Table 1 has table_num '5'; its agenda is linked to location 1, Hall B.
        assertEquals("5", ((TextView) row.findViewById(R.id.podTableNumber)).getText().toString());

        // StickyListHeadersListView wraps a plain ListView, and the click is sent to that inner
        // list.
        list.getWrappedList().performItemClick(row, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodDetailActivity.class.getName(), open.getComponent().getClassName());
        PodDetailActivity pod = Robolectric.buildActivity(PodDetailActivity.class, open).setup().get();
        ListView seated = ((PodDetailsListFragment) pod.getSupportFragmentManager().findFragmentById(R.id.content)).getListView();
        waitFor(seated);
        // Table 1 seats profiles 7, 9 and 10; profile 10 has status 'D', which leaves 2.
        assertEquals(2, seated.getAdapter().getCount()); // the hidden profile is left out
        View first = seated.getAdapter().getView(0, null, seated);
        // The row text is built from salutation, first name, last name and the nickname in
        // brackets, taken from the profile 7 row.
        assertEquals("Ms Ana Lopez (Ani)", ((TextView) first.findViewById(R.id.txt_name)).getText().toString());
        assertEquals(pod.getString(R.string.assigned_attendees, 2), ((TextView) pod.findViewById(R.id.podConnectedcount)).getText().toString());
        shadowOf(seated).performItemClick(0);
        assertEquals(ProfileDetailActivity.class.getName(), shadowOf(pod).getNextStartedActivity().getComponent().getClassName());
    }

    // PD.3
    @Test
    public void anAttendeesPodsListTheirTables() throws Exception {
        seed();
        // Profile 8 is seated only at table 2, which belongs to agenda 101, "Tasting".
        PodDetailsListFragment.PodAttendeeVO attendee = new PodDetailsListFragment.PodAttendeeVO();
        attendee.id = "8";
        attendee.name = "Ben Roy";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AttendeePodDetailActivity.class)
                .putExtra(AttendeePodDetailActivity.ARG_ATTENDEE_DETAIL, attendee);
        AttendeePodDetailActivity activity = Robolectric.buildActivity(AttendeePodDetailActivity.class, open).setup().get();
        assertEquals("Ben Roy", ((TextView) activity.findViewById(R.id.txt_name)).getText().toString());
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listView);
        waitFor(list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Tasting", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.podScheduleTitle)).getText().toString());
        // Tapping the attendee header opens that attendee's profile by id.
        activity.findViewById(R.id.lytPodAttendee).performClick();
        assertEquals("8", shadowOf(activity).getNextStartedActivity().getStringExtra("attendeeId"));
    }

    /**
     * Sets the app state the screens read (event 12, profile 7, logged in) and then writes every
     * row with status 'A' except profile 10.
     */
    private static void seed() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        EventEdgeApplication.PROFILE_ID = "7";
        EventPreferenceUtil.savePreference("logged_in", true, "12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        db.execSQL("INSERT INTO event_agendas (agenda_id, agenda_title, start_time, end_time, is_private, fk_event_id, status) "
                + "VALUES (100,'Chef round table','2017-06-05 10:00:00','2017-06-05 11:00:00',0,'12','A'),"
                + "(101,'Tasting','2017-06-05 12:00:00','2017-06-05 13:00:00',0,'12','A')");
        db.execSQL("INSERT INTO event_locations (location_id, location_name, fk_event_id, status) VALUES (1,'Hall B','12','A')");
        db.execSQL("INSERT INTO event_agenda_locations (fk_agenda_id, fk_location_id, status) VALUES (100,1,'A')");
        // Table 1 (number 5) belongs to agenda 100 and table 2 (number 9) to agenda 101.
        db.execSQL("INSERT INTO event_table_agendas (table_agendas_id, fk_agenda_id, table_num, status) VALUES (1,100,'5','A'),(2,101,'9','A')");
        db.execSQL("INSERT INTO event_table_attendees (fk_table_id, fk_profile_id, status) VALUES (1,'7','A'),(2,'8','A')");
        // One shared statement takes seven bound values: id, salutation, first, last and nick
        // names, company and status. Picture and designation are empty and searchable is 'Y'.
        String profile = "INSERT INTO acnt_profiles (profile_id, salutation, first_name, last_name, nick_name, picture, company, designation, "
                + "searchable, status, fk_event_id) VALUES (?,?,?,?,?,'',?,'','Y',?,'12')";
        db.execSQL(profile, new Object[]{"7", "Ms", "Ana", "Lopez", "Ani", "Olive Grove Co", "A"});
        db.execSQL(profile, new Object[]{"9", "Mr", "Tom", "Zed", "", "Spice Route", "A"});
        db.execSQL(profile, new Object[]{"10", "Mr", "Ex", "Gone", "", "", "D"});
        // Seats profiles 9 and 10 at the user's table 1, so the detail list can show the filtering
        // on status.
        db.execSQL("INSERT INTO event_table_attendees (fk_table_id, fk_profile_id, status) VALUES (1,'9','A'),(1,'10','A')");
    }

    /**
     * Stops as soon as the list has any rows, or after about 2 seconds.
     */
    private static void waitFor(Object list) throws Exception {
        for (int i = 0; i < 100 && count(list) == 0; i++) {
            Thread.sleep(20); // the lists come from cursor loaders
            ShadowLooper.idleMainLooper();
        }
    }

    private static int count(Object list) {
        // ListView and StickyListHeadersListView have no common adapter getter, so the type is
        // checked. A missing adapter counts as zero rows.
        ListAdapter adapter = list instanceof ListView ? ((ListView) list).getAdapter() : ((StickyListHeadersListView) list).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }
}
