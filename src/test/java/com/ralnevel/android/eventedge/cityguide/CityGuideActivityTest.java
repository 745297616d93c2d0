/*
 * Runs the city guide flow in one test against the stub server. It seeds an area-guide master for
 * event 12 with a location and search keys, one search-backed category and one custom category. It
 * then checks the category list, the places list the search returns, and a place's detail screen
 * with its call and directions buttons. Background work is waited for by sleeping and idling the
 * main looper in turns.
 */
package com.ralnevel.android.eventedge.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.EventServer;

/**
 * City guide: the event's categories are listed; tapping a Yelp category lists the places Yelp
 * (the stub server's) finds around the event's location, nearest first.
 */
@RunWith(HttpClientRunner.class)
public class CityGuideActivityTest {

    // CG.1, CG.2, CG.3
    @Test
    public void yelpCategoryListsNearbyPlacesNearestFirst() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            UrlUtil.EE_BASE_URL = server.baseUrl;
            EventEdgeApplication.setCurrentEvent("12");
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // The master row gives the centre point, the zoom, the search credentials and
            // force_location=1; both category rows point at it through fk_ag_id 1.
            db.execSQL("INSERT INTO event_ag_masters (ag_id, fk_event_id, ag_standard_latitude, ag_standard_longitude, ag_standard_zoomlevel, "
                    + "yelp_consumer_key, yelp_consumer_secret, yelp_token, yelp_token_secret, force_location, status) "
                    + "VALUES (1,'12','45.7400','4.8170','14','ck','cs','t','ts',1,'A')");
            db.execSQL("INSERT INTO event_ag_yelp_category_masters (yelp_category_master_id, category_name, category_icon, status) VALUES (1,'Bakeries','b.png','A')");
            db.execSQL("INSERT INTO event_other_categories (other_category_id, category_name, category_icon, fk_feature_id, fk_event_id, status) VALUES (805,'Our restaurants','r.png',10,'12','A')");
            // Category 10 has type Y and value bakeries and links master category 1; category 11
            // has type C, an empty value, and links the custom category 805 instead.
            db.execSQL("INSERT INTO event_ag_categories (ag_category_id, fk_ag_id, fk_yelp_category_master_id, fk_other_category_id, category_type, category_value, sort_order, status) "
                    + "VALUES (10,1,1,NULL,'Y','bakeries',1,'A'),(11,1,NULL,805,'C','',2,'A')");

            CityGuideActivity guide = Robolectric.buildActivity(CityGuideActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            ListView categories = (ListView) guide.findViewById(R.id.locationList);
            shadowOf(categories).populateItems();
            assertEquals(2, categories.getAdapter().getCount());
            int bakeries = -1;
            // Finds the Bakeries row by its displayed name; bakeries stays -1 when no row matches,
            // which fails the check below.
            for (int i = 0; i < 2; i++) {
                String name = ((TextView) categories.getAdapter().getView(i, null, categories).findViewById(R.id.txtCategoryName)).getText().toString();
                if (name.equals("Bakeries")) bakeries = i;
            }
            assertEquals(1, bakeries); // in the query's order: custom categories first

            shadowOf(categories).performItemClick(bakeries);
            Intent next = shadowOf(guide).getNextStartedActivity();
            assertEquals(LocationListActivity.class.getName(), next.getComponent().getClassName());
            // The Category extra carries the category_value, bakeries, and not the display name.
            assertEquals("bakeries", next.getStringExtra("Category"));

            LocationListActivity places = Robolectric.buildActivity(LocationListActivity.class, next).setup().get();
            ListView list = (ListView) places.findViewById(R.id.locationListView);
            // Polls for up to about five seconds, 20 ms apart, until the list has an adapter with
            // at least one row.
            for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
                Thread.sleep(20); // the Yelp search runs in an AsyncTask
                ShadowLooper.idleMainLooper();
            }
            ListAdapter adapter = list.getAdapter();
            assertEquals(2, adapter.getCount());
            LocationVO first = (LocationVO) adapter.getItem(0), second = (LocationVO) adapter.getItem(1);
            assertTrue(first.isInYelp() && second.isInYelp());
            // The first distance is positive and no larger than the second, which is the
            // nearest-first order.
            assertTrue(first.getDistance() > 0 && first.getDistance() <= second.getDistance());

            shadowOf(list).performItemClick(0);
            Intent detail = shadowOf(places).getNextStartedActivity();
            assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
            LocationDetailActivity place = Robolectric.buildActivity(LocationDetailActivity.class, detail).setup().get();
            assertEquals(first.getName(), ((TextView) place.findViewById(R.id.txtLocName)).getText().toString());
            place.findViewById(R.id.btnAreaGuideCall).performClick();
            Intent dial = shadowOf(place).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            // The call button dials tel: followed by the place's phone.
            assertEquals("tel:" + first.getPhone(), dial.getData().toString());
            place.findViewById(R.id.btnDirection).performClick();
            // The directions button starts a screen whose extra_url contains daddr= followed by
            // the place's latitude.
            assertTrue(shadowOf(place).getNextStartedActivity().getStringExtra("extra_url").contains("daddr=" + first.getLatitude()));
        } finally {
            server.stop();
        }
    }
}
