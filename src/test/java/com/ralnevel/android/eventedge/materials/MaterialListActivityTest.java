/*
 * Tests the materials section under Robolectric: the list built from local database rows, tap to
 * download and open, long press to share, a deep link through TransparentActivity, and a document
 * linked from an exhibitor page. The first test uses only rows inserted locally. The others call
 * started(), which runs an EventServer, points the app at it and grants storage reads; synced()
 * also runs a full sync before the screen opens. Helpers poll the main looper with short sleeps:
 * loadedList waits for rows and awaitStarted waits for the next started activity. A download is
 * checked by the "%PDF" header of the saved file and by the download status that MaterialsDAO
 * reports.
 */
package com.ralnevel.android.eventedge.materials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.syncutility.SyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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

    // MA.1
    @Test
    public void listsTheDocumentsAndMarksTheDownloadedOne() throws Exception {
        // No server is started here; every row comes from the inserts below.
        EventEdgeApplication.setCurrentEvent("12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        // Placeholders take material_id, title and show_in_section; every row shares feature 11,
        // event '12' and status 'A'.
        String insert = "INSERT INTO event_materials (material_id, title, description, file, type, modified, show_in_section, "
                + "fk_feature_id, fk_event_id, status) VALUES (?,?,'','x.pdf','pdf','2017-06-01 10:00:00',?,11,'12','A')";
        db.execSQL(insert, new Object[]{701, "Wine list", "Y"});
        db.execSQL(insert, new Object[]{702, "Allergens", "Y"});
        // Row 703 has show_in_section 'N', which is why only two rows are expected.
        db.execSQL(insert, new Object[]{703, "Internal memo", "N"});
        // Marks 702 as downloaded before the screen opens.
        MaterialsDAO.changeDownloadStatus("702");

        MaterialListActivity activity = Robolectric.buildActivity(MaterialListActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listview);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20); // the list comes from a cursor loader
            ShadowLooper.idleMainLooper();
        }
        ListAdapter adapter = list.getAdapter();
        // Only the two 'Y' rows are listed, with "Allergens" (702) first and "Wine list" (701)
        // second.
        assertEquals(2, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("Allergens", ((TextView) first.findViewById(R.id.txtTitle)).getText().toString());
        // The downloaded indicator is visible for 702 and gone for 701.
        assertEquals(View.VISIBLE, first.findViewById(R.id.indicator_downloaded).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.indicator_downloaded).getVisibility());
    }

    // MA.2
    @Test
    public void tappingADocumentDownloadsAndOpensIt() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave it running.
        EventServer server = started();
        try {
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_materials (material_id, title, description, file, type, modified, "
                    + "show_in_section, fk_feature_id, fk_event_id, status) VALUES (701,'Programme','','programme.pdf','pdf','2017-06-01 10:00:00','Y',11,'12','A')");

            MaterialListActivity activity = loadedList();
            StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listview);
            // The click goes to the ListView wrapped by StickyListHeadersListView, with the
            // material id 701 passed as the item id.
            list.getWrappedList().performItemClick(list.getAdapter().getView(0, null, list), 0, 701);
            Intent open = awaitStarted(activity);
            assertNotNull(open);
            File file = new File(open.getData().getPath());
            // The file is read as ISO-8859-1 so each byte maps to one char and the "%PDF" header
            // can be compared as text.
            assertTrue(file.getName().equals("programme.pdf") && new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
            // Accepts either an implicit intent typed application/pdf or an explicit one for
            // MuPDFActivity.
            assertTrue(open.getComponent() == null
                    ? "application/pdf".equals(open.getType())
                    : MuPDFActivity.class.getName().equals(open.getComponent().getClassName()));
            // A status of 1 after the download marks 701 as downloaded.
            assertEquals(1, MaterialsDAO.getMaterialDetail("701").getDownloadStatus());
        } finally {
            server.stop();
        }
    }

    // MA.2, SP.5 (an image document)
    @Test
    public void tappingAnImageDocumentShowsTheImage() throws Exception {
        EventServer server = started();
        try {
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_materials (material_id, title, description, file, type, modified, "
                    + "show_in_section, fk_feature_id, fk_event_id, status) VALUES (704,'Hall plan','','floormap12.png','png','2017-06-01 10:00:00','Y',11,'12','A')");

            MaterialListActivity activity = loadedList();
            StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listview);
            list.getWrappedList().performItemClick(list.getAdapter().getView(0, null, list), 0, 704);
            Intent open = awaitStarted(activity);
            // A png document opens in ImageViewActivity instead of a PDF viewer.
            assertEquals(com.ralnevel.android.eventedge.speakers.ImageViewActivity.class.getName(), open.getComponent().getClassName());
            android.app.Activity viewer = Robolectric.buildActivity(com.ralnevel.android.eventedge.speakers.ImageViewActivity.class, open).setup().get();
            android.widget.ImageView image = viewer.findViewById(R.id.iv_photo);
            // Waits up to 250 rounds of 20 ms for the image to load.
            for (int i = 0; i < 250 && image.getDrawable() == null; i++) {
                Thread.sleep(20); // the image is fetched by the image loader
                ShadowLooper.idleMainLooper();
            }
            assertNotNull(image.getDrawable());
            assertEquals(View.VISIBLE, image.getVisibility());
            // The try-again button must stay hidden while the image is shown.
            assertEquals(View.GONE, viewer.findViewById(R.id.btnTryAgain).getVisibility());
        } finally {
            server.stop();
        }
    }

    /** The server started for the sample event, storage readable. */
    private static EventServer started() throws Exception {
        EventServer server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        // The permission is granted to the application before any screen under test is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return server;
    }

    /** The sample event synced from the server, storage readable. */
    private static EventServer synced() throws Exception {
        EventServer server = started();
        // The later tests rely on this sync for materials 701 (programme.pdf) and 702
        // (olive-guide.pdf) and for exhibitor 501.
        new SyncTask(null).run();
        return server;
    }

    /** The material list once its rows are loaded. */
    private static MaterialListActivity loadedList() throws Exception {
        MaterialListActivity activity = Robolectric.buildActivity(MaterialListActivity.class).setup().get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listview);
        // Up to 100 rounds of 20 ms; it returns even if the list is still empty, and the caller's
        // checks catch that.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    private static Intent awaitStarted(android.app.Activity from) throws Exception {
        Intent started = null;
        // getNextStartedActivity removes the intent it returns, so each one is taken once. The
        // assignment in the loop condition keeps it, and null is returned after about 5 s.
        for (int i = 0; i < 250 && (started = shadowOf(from).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20); // downloads run in an AsyncTask
            ShadowLooper.idleMainLooper();
        }
        return started;
    }

    private static boolean isPdf(Uri uri) throws Exception {
        return new String(Files.readAllBytes(new File(uri.getPath()).toPath()), "ISO-8859-1").startsWith("%PDF");
    }

    // MA.3
    @Test
    public void longPressDownloadsADocumentAndSendsIt() throws Exception {
        EventServer server = synced();
        try {
            MaterialListActivity activity = loadedList();
            StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.listview);
            // The long-click listener is called directly with no row view, for position 0.
            list.getWrappedList().getOnItemLongClickListener().onItemLongClick(list.getWrappedList(), null, 0, 0);
            AlertDialog menu = null;
            // The menu opens only after the document is fetched, so the test polls until the
            // latest dialog has its list.
            for (int i = 0; i < 250 && (menu == null || menu.getListView() == null); i++) {
                Thread.sleep(20); // fetched first, then the share menu opens
                ShadowLooper.idleMainLooper();
                menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            }
            // Two entries are expected; item 0 is the send action.
            assertEquals(2, menu.getListView().getAdapter().getCount()); // send, share
            shadowOf(menu.getListView()).performItemClick(0);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("application/pdf", send.getType());
            assertTrue(isPdf((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        } finally {
            server.stop();
        }
    }

    // MA.4, MA.2 (a failed download)
    @Test
    public void aDeepLinkOpensOneDocument() throws Exception {
        EventServer server = synced();
        try {
            // A bare Activity supplies the context from which the link is opened.
            android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get(); // where the link is tapped
            // Feature 11 is the one every materials row here uses, and 701 is the material to
            // open.
            ModuleUtil.openDetail(screen, 11, 701);
            Intent open = shadowOf(screen).getNextStartedActivity();
            assertEquals(TransparentActivity.class.getName(), open.getComponent().getClassName());
            // TransparentActivity is built from the recorded intent; it starts the viewer and then
            // finishes.
            TransparentActivity activity = Robolectric.buildActivity(TransparentActivity.class, open).setup().get();
            Intent viewer = awaitStarted(activity);
            assertTrue(viewer.getData().getPath().endsWith("programme.pdf") && isPdf(viewer.getData()));
            assertTrue(activity.isFinishing());

            // a document the server does not have: a message, nothing opened, the invisible screen still closes
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_materials (material_id, title, description, file, type, modified, "
                    + "show_in_section, fk_feature_id, fk_event_id, status) VALUES (799,'Gone','','gone.pdf','pdf','2017-06-01 10:00:00','Y',11,'12','A')");
            // Material 799 exists only in the local table, so its download fails.
            TransparentActivity missing = Robolectric.buildActivity(TransparentActivity.class, TransparentActivity.getIntent(screen, 799)).setup().get();
            for (int i = 0; i < 250 && !missing.isFinishing(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(missing.isFinishing());
            // After the failure nothing is started, the no-internet message is shown, and the
            // download status stays 0.
            assertEquals(null, shadowOf(missing).getNextStartedActivity());
            assertEquals(missing.getString(R.string.err_msg_no_internet), ShadowToast.getTextOfLatestToast());
            assertEquals(0, MaterialsDAO.getMaterialDetail("799").getDownloadStatus());
        } finally {
            server.stop();
        }
    }

    // MA.5
    @Test
    public void anExhibitorsPageOpensItsDocument() throws Exception {
        EventServer server = synced();
        try {
            ExhibitorDetailActivity page = Robolectric.buildActivity(ExhibitorDetailActivity.class,
                    ExhibitorDetailActivity.getIntent(RuntimeEnvironment.getApplication(), 501, false)).setup().get();
            // Idling lets the page attach its fragments before they are searched.
            ShadowLooper.idleMainLooper();
            MaterialConnectedFragment linked = null;
            // Every fragment is scanned, and the last MaterialConnectedFragment found is kept.
            for (android.support.v4.app.Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof MaterialConnectedFragment) linked = (MaterialConnectedFragment) f;
            }
            View row = linked.getView().findViewById(R.id.mainLayout);
            assertEquals("Olive oil guide", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
            row.performClick();
            Intent viewer = awaitStarted(page);
            assertTrue(viewer.getData().getPath().endsWith("olive-guide.pdf") && isPdf(viewer.getData()));
            // Opening the exhibitor's document marks material 702 as downloaded.
            assertEquals(1, MaterialsDAO.getMaterialDetail("702").getDownloadStatus());
        } finally {
            server.stop();
        }
    }
}
