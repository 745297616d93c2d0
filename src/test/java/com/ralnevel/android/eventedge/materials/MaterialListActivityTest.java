package com.ralnevel.android.eventedge.materials;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import server.EventServer;

/**
 * Materials: the section's documents by name, a downloaded one marked as such; tapping one
 * downloads it from the server and opens the PDF.
 */
@RunWith(HttpClientRunner.class)
public class MaterialListActivityTest {

    @Test
    public void listsTheDocumentsAndMarksTheDownloadedOne() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        String insert = "INSERT INTO event_materials (material_id, title, description, file, type, modified, show_in_section, "
                + "fk_feature_id, fk_event_id, status) VALUES (?,?,'','x.pdf','pdf','2017-06-01 10:00:00',?,11,'12','A')";
        db.execSQL(insert, new Object[]{701, "Wine list", "Y"});
        db.execSQL(insert, new Object[]{702, "Allergens", "Y"});
        db.execSQL(insert, new Object[]{703, "Internal memo", "N"});
        MaterialsDAO.changeDownloadStatus("702");

        MaterialListActivity activity = Robolectric.buildActivity(MaterialListActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listview);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20); // the list comes from a cursor loader
            ShadowLooper.idleMainLooper();
        }
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("Allergens", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.indicator_downloaded).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.indicator_downloaded).getVisibility());
    }

    @Test
    public void tappingADocumentDownloadsAndOpensIt() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            UrlUtil.EE_BASE_URL = server.baseUrl;
            EventEdgeApplication.setCurrentEvent("12");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_materials (material_id, title, description, file, type, modified, "
                    + "show_in_section, fk_feature_id, fk_event_id, status) VALUES (701,'Programme','','programme.pdf','pdf','2017-06-01 10:00:00','Y',11,'12','A')");

            MaterialListActivity activity = Robolectric.buildActivity(MaterialListActivity.class).setup().get();
            StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listview);
            for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            list.getWrappedList().performItemClick(list.getAdapter().getView(0, null, list), 0, 701);
            Intent open = null;
            for (int i = 0; i < 250 && (open = shadowOf(activity).getNextStartedActivity()) == null; i++) {
                Thread.sleep(20); // the download runs in an AsyncTask
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(open);
            File file = new File(open.getData().getPath());
            assertTrue(file.getName().equals("programme.pdf") && new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
            assertTrue(open.getComponent() == null
                    ? "application/pdf".equals(open.getType())
                    : MuPDFActivity.class.getName().equals(open.getComponent().getClassName()));
            assertEquals(1, MaterialsDAO.getMaterialDetail("701").getDownloadStatus());
        } finally {
            server.stop();
        }
    }
}
