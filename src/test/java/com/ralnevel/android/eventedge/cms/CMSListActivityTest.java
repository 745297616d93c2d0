/*
 * Robolectric tests of the CMS screens for feature 24 in event 12, each inserting cms_sections
 * rows directly. They check that the top level lists only sections whose parent is 0, and that a
 * section with children opens another list level. They also check that a level with a single entry
 * skips the list and opens that entry at once, either as an HTML page or as a map, and that
 * ModuleUtil.openDetail with a section id opens that section's level.
 */
package com.ralnevel.android.eventedge.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** CMS pages: the top level lists its sections; a section with children opens the next level. */
@RunWith(HttpClientRunner.class)
public class CMSListActivityTest {

    // CM.1
    @Test
    public void topLevelListsSectionsAndASectionWithChildrenOpensTheNextLevel() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        // The placeholders take the id, the title, the description JSON, the parent section id and
        // the sort order; type 1, icon 0, feature 24, event 12 and status A are fixed.
        String insert = "INSERT INTO cms_sections (section_id, section_title, description, fk_section_type_id, "
                + "fk_section_icon_id, fk_section_id, sort_order, fk_feature_id, fk_event_id, status) VALUES (?,?,?,1,0,?,?,24,'12','A')";
        db.execSQL(insert, new Object[]{40, "Partners", "{}", 0, 1});
        db.execSQL(insert, new Object[]{41, "Press", "{\"description\":\"<p>Kit</p>\"}", 0, 2});
        // Section 42 has parent 40, so the top level shows only 40 and 41, and section 40 has
        // exactly one child.
        db.execSQL(insert, new Object[]{42, "Gold partners", "{\"description\":\"<p>List</p>\"}", 40, 1});

        CMSListActivity activity = Robolectric.buildActivity(CMSListActivity.class,
                CMSListActivity.getIntent(RuntimeEnvironment.getApplication(), 24)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = ((CMSListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.about_content)).getListView();
        shadowOf(list).populateItems();

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Partners", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_title)).getText().toString());

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CMSListActivity.class.getName(), next.getComponent().getClassName());
        // The next level receives the tapped section's id as the string extra_id, 40.
        assertEquals("40", next.getStringExtra("extra_id"));

        CMSListActivity level = Robolectric.buildActivity(CMSListActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        Intent page = shadowOf(level).getNextStartedActivity(); // a single entry opens at once: its HTML page
        assertEquals(WebViewActivityNew.class.getName(), page.getComponent().getClassName());
        // The HTML passed on comes from the single child's description, here <p>List</p>.
        assertTrue(page.getStringExtra("extra_html").contains("List"));
    }

    // CM.1
    @Test
    public void aSingleMapSectionOpensTheMapOfItsWholeAddressInPlaceOfTheList() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        // Type 2 with a location_address in its description makes this the only top-level section,
        // and a map one.
        DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO cms_sections (section_id, section_title, description, fk_section_type_id, "
                + "fk_section_icon_id, fk_section_id, sort_order, fk_feature_id, fk_event_id, status) VALUES (50,'Getting here',?,2,0,0,1,24,'12','A')",
                new Object[]{"{\"location_address\":\"Quai Rambaud & Cours Charlemagne, Lyon\"}"});

        CMSListActivity activity = Robolectric.buildActivity(CMSListActivity.class,
                CMSListActivity.getIntent(RuntimeEnvironment.getApplication(), 24)).setup().get();
        ShadowLooper.idleMainLooper();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivityNew.class.getName(), map.getComponent().getClassName());
        // The address must come back unchanged, & and commas included, as the q query parameter,
        // which requires it to be encoded as a single value.
        assertEquals("Quai Rambaud & Cours Charlemagne, Lyon", Uri.parse(map.getStringExtra("extra_url")).getQueryParameter("q"));
        assertTrue(activity.isFinishing()); // back does not return to the skipped one-item list
    }

    // CM.1 UT.1
    @Test
    public void aDeepLinkToASectionOpensThatSection() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        // Seeds a menu entry for feature 24 next to section 40, the target of the deep link.
        db.execSQL("INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, status, sort_order, fk_event_id) VALUES (7,24,'Info','A',1,'12')");
        db.execSQL("INSERT INTO cms_sections (section_id, section_title, description, fk_section_type_id, fk_section_icon_id, "
                + "fk_section_id, sort_order, fk_feature_id, fk_event_id, status) VALUES (40,'Partners','{}',1,0,0,1,24,'12','A')");

        // A plain activity hosts the call, so the next started intent is the one openDetail
        // starts.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ModuleUtil.openDetail(host, 24, 40); // as a banner for section 40 calls it
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(CMSListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("40", next.getStringExtra("extra_id"));
    }
}
