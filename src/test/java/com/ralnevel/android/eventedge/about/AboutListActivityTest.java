package com.ralnevel.android.eventedge.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** About: the event's active sections in their order, then the sponsors entry; a tap opens a page. */
@RunWith(HttpClientRunner.class)
public class AboutListActivityTest {

    @Test
    public void listsTheSectionsAndOpensOne() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        String insert = "INSERT INTO event_about_sections (about_section_id, about_title, description, fk_about_type_id, "
                + "fk_about_icon_id, sort_order, fk_event_id, status) VALUES (?,?,?,?,0,?,'12',?)";
        db.execSQL(insert, new Object[]{2, "Getting there", "{\"web_link\":\"http://127.0.0.1/way\"}", 3, 2, "A"});
        db.execSQL(insert, new Object[]{1, "The venue", "{\"description\":\"<p>Hall 3</p>\"}", 1, 1, "A"});
        db.execSQL(insert, new Object[]{3, "Withdrawn", "{}", 1, 0, "I"});

        AboutListActivity activity = Robolectric.buildActivity(AboutListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = ((AboutListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.about_content)).getListView();
        shadowOf(list).populateItems();

        assertTrue(list.getAdapter().getCount() >= 3); // two sections + the sponsors entry
        assertEquals("The venue", title(list, 0));
        assertEquals("Getting there", title(list, 1));
        assertEquals(AboutSponsorsDAO.SECTION_SPONSOR, ((AboutVO) list.getAdapter().getItem(2)).getAbout_section_id());

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivityNew.class.getName(), started.getComponent().getClassName());
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_title)).getText().toString();
    }
}
