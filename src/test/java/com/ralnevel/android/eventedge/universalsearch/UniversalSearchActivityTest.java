/*
 * Seeds event 12 in the shared database with two active home-page menus, two people and one venue,
 * then types a query into the search screen and waits until the result list holds exactly two
 * hits. Clicking each hit must start the matching detail screen, and a blank query must empty the
 * list again. The wait loops drive Robolectric's main looper by hand, because the search is
 * debounced and then runs in a loader.
 */
package com.ralnevel.android.eventedge.universalsearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity;
import com.ralnevel.android.eventedge.venuemaps.VenueDetailsActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Universal search: typed text finds records of every enabled module; a hit opens its detail screen. */
@RunWith(HttpClientRunner.class)
public class UniversalSearchActivityTest {

    // US.1
    @Test
    public void findsAcrossModulesAndOpensTheHit() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        String menu = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, status, sort_order, fk_event_id) VALUES (?,?,?,?,'A',?,'12')";
        // One active menu row per module, with feature ids 4 and 5; the people rows below use
        // feature id 4, matching the first menu.
        db.execSQL(menu, new Object[]{4, 4, "Speakers", "Speakers", 1});
        db.execSQL(menu, new Object[]{5, 5, "Venues", "Venues", 2});
        // The query "ross" matches this person's last name and the venue's name, but not the
        // second person, so exactly two hits are expected.
        db.execSQL("INSERT INTO event_people (person_id, first_name, last_name, job_title, company_name, fk_feature_id, fk_event_id, status) VALUES (201,'Maria','Rossi','Head chef','Trattoria Verde',4,'12','A')");
        db.execSQL("INSERT INTO event_people (person_id, first_name, last_name, fk_feature_id, fk_event_id, status) VALUES (202,'Ben','Okoro',4,'12','A')");
        db.execSQL("INSERT INTO event_venues (venue_id, venue_name, venue_description, fk_event_id, status) VALUES (401,'Rossi Hall','Hall A','12','A')");

        UniversalSearchActivity search = Robolectric.buildActivity(UniversalSearchActivity.class).setup().get();
        ((CustomSearchView) search.findViewById(R.id.customSearchView)).getSearchBox().setText("ross");
        ListView list = ((StickyListHeadersListView) search.findViewById(R.id.listView)).getWrappedList();
        // At most 200 rounds of 25 ms, about five seconds; the loop stops early once an adapter
        // exists and holds two rows, and each round idles the main looper so the debounced search
        // can deliver.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != 2); i++) {
            Thread.sleep(25); // the search runs 400 ms after the last keystroke, then in a loader
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());

        // Position 0 must be the person hit and position 1 the venue hit, in that order, for the
        // two asserted detail screens to match.
        shadowOf(list).performItemClick(0);
        Intent speaker = shadowOf(search).getNextStartedActivity();
        assertEquals(SpeakerDetailActivity.class.getName(), speaker.getComponent().getClassName());
        shadowOf(list).performItemClick(1);
        assertEquals(VenueDetailsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        ((CustomSearchView) search.findViewById(R.id.customSearchView)).getSearchBox().setText("   "); // blank text empties the list
        // The adapter already exists at this point, so this loop only waits for the count to drop
        // to zero.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, list.getAdapter().getCount());
    }
}
