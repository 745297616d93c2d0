/*
 * Checks the travel screen for the signed-in attendee by writing travel fields and values straight
 * into the local database, opening the activity and reading the rows it adds. The values are
 * inserted out of order and include another profile's value. The two rows found must therefore
 * come from filtering on profile 7 and ordering by the fields' sort order. The second half clears
 * the user's data as sign-out does, saves one value as a sync would, and reopens the screen to see
 * the field label again.
 */
package com.ralnevel.android.eventedge.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Travel: the signed-in attendee's travel fields show as rows in the fields' order. */
@RunWith(HttpClientRunner.class)
public class TravelDetailActivityTest {

    // TR.1
    @Test
    public void showsTheAttendeesTravelFields() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        EventEdgeApplication.PROFILE_ID = "7";
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        // Two fields for event 12; Flight sorts before Hotel because of sort_order 1 and 2.
        db.execSQL("INSERT INTO travel_aux_fields (small_field_id, field_name, sort_order, fk_event_id) VALUES (1,'Flight',1,'12'),(2,'Hotel',2,'12')");
        String insert = "INSERT INTO travel_aux_fields_data (data_id, fk_field_id, link, value, status, fk_profile_id, fk_event_id) VALUES (?,?,?,?,'A',?,'12')";
        // Hotel is inserted first and has a link, and Flight has an empty link. d3 belongs to
        // profile 8 and must not show.
        db.execSQL(insert, new Object[]{"d2", "2", "http://127.0.0.1:1/hotel", "Hotel du Parc", "7"});
        db.execSQL(insert, new Object[]{"d1", "1", "", "LH 1234", "7"});
        db.execSQL(insert, new Object[]{"d3", "1", "", "Someone else's flight", "8"});

        TravelDetailActivity activity = Robolectric.buildActivity(TravelDetailActivity.class).setup().get();
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.layout);
        // Up to 100 passes of 20 ms, about two seconds, stopping as soon as a row appears.
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) { // the rows come from an AsyncTask
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(2, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("Flight", ((TextView) first.findViewById(R.id.travelInfoLabel)).getText().toString());
        assertEquals("LH 1234", ((TextView) first.findViewById(R.id.travelInfoValue)).getText().toString());
        // Flight's empty link hides the link view, while Hotel's non-empty link shows it.
        assertEquals(View.GONE, first.findViewById(R.id.travelInfoLink).getVisibility());
        View link = rows.getChildAt(1).findViewById(R.id.travelInfoLink);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivityNew.class.getName(), page.getComponent().getClassName());
        // The click opens the web view screen with the stored link passed as extra_url.
        assertTrue(page.getStringExtra("extra_url").endsWith("127.0.0.1:1/hotel"));

        // signing out drops the attendee's values; the next sync brings them back under the same fields
        CommonsDAO.deleteUserData(activity, "12", Constants.EventLoginType.LoginRequired);
        // Only the value is saved, so the label shown afterwards must come from field 1's row.
        TravelDAO.saveMyTravelInfo(new JSONArray("[{data_id:'d1',fk_field_id:'1',value:'LH 1234',status:'A'}]"), "7", "12");
        TravelDetailActivity again = Robolectric.buildActivity(TravelDetailActivity.class).setup().get();
        TextView label = null;
        for (int i = 0; i < 100 && (label = again.findViewById(R.id.travelInfoLabel)) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Guarding against null turns a timeout into an assertion failure rather than a
        // NullPointerException.
        assertEquals("Flight", label == null ? null : label.getText().toString());
    }
}
