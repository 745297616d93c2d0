/*
 * Robolectric tests of the About area, each seeding the local database directly. They cover the
 * section list and its order, the sponsors list with its contact dialog, the help form's checks
 * and its send against the stub server, and the sponsor page's web view. openFromAbout inserts the
 * showHelp setting, builds the About screen, taps the entry with a given section id and returns
 * the intent that tap started, so the sponsors and help tests begin from the same list. title
 * reads a row's title text.
 */
package com.ralnevel.android.eventedge.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.EventServer;

/** About: the event's active sections in their order, then the sponsors entry; a tap opens a page. */
@RunWith(HttpClientRunner.class)
public class AboutListActivityTest {

    // AB.1
    @Test
    public void listsTheSectionsAndOpensOne() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
        // Every row is in event 12 with icon 0; the placeholders take the id, the title, the
        // description JSON, the type, the sort order and the status.
        String insert = "INSERT INTO event_about_sections (about_section_id, about_title, description, fk_about_type_id, "
                + "fk_about_icon_id, sort_order, fk_event_id, status) VALUES (?,?,?,?,0,?,'12',?)";
        db.execSQL(insert, new Object[]{2, "Getting there", "{\"web_link\":\"http://127.0.0.1/way\"}", 3, 2, "A"});
        db.execSQL(insert, new Object[]{1, "The venue", "{\"description\":\"<p>Hall 3</p>\"}", 1, 1, "A"});
        db.execSQL(insert, new Object[]{3, "Withdrawn", "{}", 1, 0, "I"});

        AboutListActivity activity = Robolectric.buildActivity(AboutListActivity.class).setup().get();
        // Idling runs the work the screen posted during setup, and populateItems lays out the rows
        // so that getView and performItemClick can reach them.
        ShadowLooper.idleMainLooper();
        ListView list = ((AboutListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.about_content)).getListView();
        shadowOf(list).populateItems();

        // Only a lower bound is checked, because fixed entries follow the sections after them.
        assertTrue(list.getAdapter().getCount() >= 3); // two sections + the sponsors entry
        assertEquals("The venue", title(list, 0));
        assertEquals("Getting there", title(list, 1));
        // Position 2 is the first one after the two active sections, so the sponsors entry must
        // come directly after them.
        assertEquals(AboutSponsorsDAO.SECTION_SPONSOR, ((AboutVO) list.getAdapter().getItem(2)).getAbout_section_id());

        // The venue row's description holds HTML, and tapping it starts the web view screen.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivityNew.class.getName(), started.getComponent().getClassName());
    }

    /** Opens the About screen with the help entry switched on and taps the entry with this id. */
    private static Intent openFromAbout(int sectionId) throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        // The setting is written before the activity is built so that the list made during setup
        // can include the help entry.
        DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_settings (setting_name, setting_value, fk_event_id, status) VALUES ('showHelp','1','12','A')");
        AboutListActivity activity = Robolectric.buildActivity(AboutListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = ((AboutListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.about_content)).getListView();
        shadowOf(list).populateItems();
        // Matches by section id rather than by position, because the fixed entries sit after
        // however many sections exist. It returns null when no entry has the id, and the caller's
        // getComponent call then throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AboutVO) list.getAdapter().getItem(i)).getAbout_section_id() == sectionId) {
                shadowOf(list).performItemClick(i);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        return null;
    }

    // AB.2
    @Test
    public void sponsorsListAndAContactOpensTheDialer() throws Exception {
        // All sponsors share section 1, feature 3, event 12 and status A; the placeholders take
        // the id, the name, the phone and the sort order.
        String insert = "INSERT INTO event_sponsors (sponsor_id, sponsor_name, sponsor_description, sponsor_logo, sponsor_phone, sponsor_email, "
                + "sponsor_link, sponsor_order, sponsor_section, fk_feature_id, fk_event_id, status) VALUES (?,?,'','',?,'','',?,1,3,'12','A')";
        // The first sponsor has a phone number; the second has no phone, mail or link.
        DatabaseUtil.getDatabaseInstance().execSQL(insert, new Object[]{301, "Olive Press", "+33 4 00 00 01", 1});
        DatabaseUtil.getDatabaseInstance().execSQL(insert, new Object[]{302, "Quiet Farm", "", 2});
        Intent open = openFromAbout(AboutSponsorsDAO.SECTION_SPONSOR);
        assertEquals(AboutSponsorsActivity.class.getName(), open.getComponent().getClassName());

        AboutSponsorsActivity sponsors = Robolectric.buildActivity(AboutSponsorsActivity.class, open).setup().get();
        ListView list = (ListView) sponsors.findViewById(R.id.sponsor_listview);
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Olive Press", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtSponserLabel)).getText().toString());

        shadowOf(list).performItemClick(1); // no phone, mail or site
        // A sponsor with no contact details shows the noinfo toast instead of opening the contact
        // dialog.
        assertEquals(sponsors.getString(R.string.noinfo), ShadowToast.getTextOfLatestToast());

        shadowOf(list).performItemClick(0);
        // Idling lets the dialog fragment's transaction commit, so findFragmentByTag can find it
        // by its tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) sponsors.getSupportFragmentManager().findFragmentByTag(SponsorFragmentDialog.TAG);
        ListView contacts = (ListView) dialog.getView().findViewById(R.id.listview);
        shadowOf(contacts).populateItems();
        // Only the phone is offered, because the empty mail and link give no rows, so the dialog
        // has one contact row.
        assertEquals(1, contacts.getAdapter().getCount());
        shadowOf(contacts).performItemClick(0);
        Intent dial = shadowOf(sponsors).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is tel: followed by the stored phone exactly as stored, spaces included.
        assertEquals("tel:+33 4 00 00 01", dial.getData().toString());
    }

    // AB.3
    @Test
    public void helpRequestIsCheckedThenSent() throws Exception {
        // This test starts its own server and stops it in finally, so a failed assertion does not
        // leave the server running.
        EventServer server = EventServer.start(0);
        try {
            UrlUtil.EE_BASE_URL = server.baseUrl;
            Intent open = openFromAbout(AboutSponsorsDAO.SECTION_HELP);
            assertEquals(HelpActivity.class.getName(), open.getComponent().getClassName());
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, open).setup().get();

            ((EditText) help.findViewById(R.id.editName)).setText("Ana Lopez");
            ((EditText) help.findViewById(R.id.editEmail)).setText("ana@");
            // The name is filled in but the email has no domain, so submitting sets an error on
            // the email field instead of sending.
            help.findViewById(R.id.buttonSubmit).performClick();
            assertEquals(help.getString(R.string.err_msg_email_invalid),
                    ((TextInputLayout) help.findViewById(R.id.inputEmail)).getError().toString());
            ((EditText) help.findViewById(R.id.editEmail)).setText("ana@example.com");
            // With a valid email, the check moves on to the empty description, which gets an
            // error, and the screen stays open.
            help.findViewById(R.id.buttonSubmit).performClick();
            assertNotNull(((TextInputLayout) help.findViewById(R.id.inputDescription)).getError());
            assertFalse(help.isFinishing());

            ((EditText) help.findViewById(R.id.editDescription)).setText("The map does not load.");
            UrlUtil.EE_BASE_URL = "http://127.0.0.1:1/"; // no server: the form stays, ready to resend
            // The cast gives access to getProgress, used below to see that the button has returned
            // to its start state after the failed send.
            ActionProcessButton submit = (ActionProcessButton) help.findViewById(R.id.buttonSubmit);
            submit.performClick();
            // Polls for up to about five seconds, 20 ms apart, until the reset button is enabled
            // again. That is taken here as the end of the failed attempt.
            for (int i = 0; i < 250 && !help.findViewById(R.id.buttonReset).isEnabled(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertFalse(help.isFinishing());
            // A progress of 0 means the button is back at its start, so the same form can be
            // submitted again.
            assertEquals(0, submit.getProgress());

            // Points back at the stub server for the retry, with the form content unchanged.
            UrlUtil.EE_BASE_URL = server.baseUrl;
            submit.performClick();
            for (int i = 0; i < 250 && !help.isFinishing(); i++) {
                Thread.sleep(20); // sent in an AsyncTask, the screen closes 800 ms after the reply
                ShadowLooper.idleMainLooper();
                // The second idle moves the looper clock forward by 900 ms, so a close posted with
                // a delay after the reply runs without waiting in real time.
                ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            assertTrue(help.isFinishing()); // the server answered code 200
        } finally {
            server.stop();
        }
    }

    // AB.4 (nothing in the app starts this screen)
    @Test
    public void sponsorPageLoadsItsLink() throws Exception {
        EventEdgeApplication.setCurrentEvent("12");
        SponsorDetailActivity page = Robolectric.buildActivity(SponsorDetailActivity.class,
                new Intent().putExtra("sponsorLink", "http://127.0.0.1:1/olive")).setup().get();
        // Robolectric's web view only records the requested URL, so the check needs no reachable
        // address, only the sponsorLink extra passed through as given.
        assertEquals("http://127.0.0.1:1/olive", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Builds a fresh view for the position, with no recycled view, and reads its txt_title text.
     */
    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txt_title)).getText().toString();
    }
}
