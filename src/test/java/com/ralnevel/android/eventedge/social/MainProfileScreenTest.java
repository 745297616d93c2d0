/*
 * Drives the profile hub, profile editing and profile settings as a logged-in user, relying on the
 * superclass for setup, the server and await. Assertions read local tables through query, which
 * returns the first column of the first row as a string, so counts are compared with strings such
 * as "3". A connection request from the sync is accepted from the hub's notification list, the
 * edit screen saves or refuses values, and the settings block chats and choose the swap method.
 * Two sign-out tests check that acnt_my_connections is empty afterwards, whether or not the
 * accepted connection was dispatched and synced first.
 */
package com.ralnevel.android.eventedge.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.dispatcher.DispatcherService;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncTask;
import com.ralnevel.android.syncutility.SyncUpdates;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import server.EventServer;

/** The profile hub as Ana (profile 1) against the stub server, where Chloé (3) asked to connect. */
@RunWith(HttpClientRunner.class)
public class MainProfileScreenTest extends com.ralnevel.android.eventedge.LoggedInTest {

    /**
     * Returns null for an empty result; the cursor is closed in finally even if reading throws.
     */
    private static String query(String sql) throws Exception {
        Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test // SO.1 SO.3 SO.6
    public void hubShowsTheSyncedRequestAndAcceptsIt() throws Exception {
        // Preconditions from the sync: three profiles for event 12 and ten field settings.
        assertEquals("3", query("SELECT COUNT(*) FROM acnt_profiles WHERE fk_event_id = '12'"));
        assertEquals("10", query("SELECT COUNT(*) FROM acnt_profile_fields_settings"));

        MainProfileActivity hub = Robolectric.buildActivity(MainProfileActivity.class).setup().get();
        ListView notifications = hub.findViewById(R.id.example_lv_list);
        // The notification list fills asynchronously, so the wait needs an adapter with at least
        // one row.
        await(() -> notifications.getAdapter() != null && notifications.getAdapter().getCount() > 0);
        // Row 0 is built fresh from the adapter; the test relies on its buttons carrying the
        // adapter's click handlers.
        View row = notifications.getAdapter().getView(0, null, notifications);
        assertTrue(((TextView) row.findViewById(R.id.txtTitle)).getText().toString().contains("Chlo"));

        // Accepting writes status C for friend 3 locally with no wait, and opens that friend's
        // profile with attendeeId 3.
        row.findViewById(R.id.txtAcceptLeft).performClick();
        assertEquals("C", query("SELECT status FROM acnt_my_connections WHERE fk_friend_id = '3'"));
        Intent open = shadowOf(hub).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("attendeeId"));
    }

    /**
     * Depth-first search for an EditText whose whole text equals the given text, unlike a
     * substring match; null when none matches.
     */
    private static EditText field(View root, String text) {
        if (root instanceof EditText && text.contentEquals(((EditText) root).getText())) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = field(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test // SO.2
    public void editedProfileIsSavedOnTheServerAndHere() throws Exception {
        ProfileActivity edit = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra(ProfileActivity.ARG_A_PROFILE_ID, "1")).setup().get();
        // The field is found by its loaded value, so the wait also covers the form being filled.
        EditText lastName = await(() -> field(edit.getWindow().getDecorView(), "Lima"));
        lastName.setText("Lima-Santos");
        edit.findViewById(R.id.img_right_1).performClick();
        // Saving closes the screen; the database is read only after the finish.
        await(edit::isFinishing);
        assertEquals("Lima-Santos", query("SELECT last_name FROM acnt_profiles WHERE profile_id = '1'"));
    }

    @Test // SO.2
    public void anEmptyFirstNameIsRefused() throws Exception {
        ProfileActivity edit = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra(ProfileActivity.ARG_A_PROFILE_ID, "1")).setup().get();
        // The first-name input layout is located through StartChainTest.input with the text First
        // name.
        android.support.design.widget.TextInputLayout firstName = await(() ->
                com.ralnevel.android.eventedge.world_food2017.StartChainTest.input(edit.getWindow().getDecorView(), "First name"));
        assertEquals("Ana", firstName.getEditText().getText().toString());
        // A single space counts as empty: the error names the field, the screen stays open and the
        // stored name is unchanged.
        firstName.getEditText().setText(" ");
        edit.findViewById(R.id.img_right_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(edit.getString(R.string.err_field_empty, "First name"), String.valueOf(firstName.getError()));
        assertFalse(edit.isFinishing());
        assertEquals("Ana", query("SELECT first_name FROM acnt_profiles WHERE profile_id = '1'"));
    }

    @Test // SO.4
    public void settingsBlockChatsAndChooseTheSwapMethod() throws Exception {
        SettingProfileActivity settings = Robolectric.buildActivity(SettingProfileActivity.class).setup().get();
        // Clicks the inner checkLayout of the chat preference row; the change must reach both
        // shared preferences and acnt_profile_permissions, each polled since either can be written
        // later.
        settings.findViewById(R.id.checkboxPreferenceChat).findViewById(R.id.checkLayout).performClick();
        await(() -> SharedPreferenceUtil.getBoolean("block_chat", false));
        await(() -> "1".equals(query("SELECT status FROM acnt_profile_permissions WHERE fk_permission_id = 3")));
        // with chats blocked the chat screen refuses to open
        assertTrue(Robolectric.buildActivity(ChatConversationActivity.class,
                new Intent().putExtra("attendeeId", "2")).setup().get().isFinishing());

        settings.findViewById(R.id.mainLayout).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items are matched by their localized labels, so the list's order does not matter; only
        // the PIN entry is clicked.
        String[] methods = {settings.getString(R.string.contact_swap_qr), settings.getString(R.string.contact_swap_pin)};
        for (int i = 0; i < choice.getListView().getCount(); i++) {
            if (methods[1].equals(choice.getListView().getItemAtPosition(i).toString())) {
                choice.getListView().performItemClick(null, i, i);
            }
        }
        // The default "Q" is passed so that a preference left unset fails the assertion.
        assertEquals("C", SharedPreferenceUtil.getString("my_contactswap_methods", "Q"));
    }

    @Test // SO.5: a connection accepted here, and not yet synced, goes with the sign-out
    public void signOutLogsOutAndReturnsToTheDashboard() throws Exception {
        MainProfileActivity hub = Robolectric.buildActivity(MainProfileActivity.class).setup().get();
        ListView notifications = hub.findViewById(R.id.example_lv_list);
        await(() -> notifications.getAdapter() != null && notifications.getAdapter().getCount() > 0);
        notifications.getAdapter().getView(0, null, notifications).findViewById(R.id.txtAcceptLeft).performClick();
        assertEquals("C", query("SELECT status FROM acnt_my_connections WHERE fk_friend_id = '3'"));
        // Consumes the start caused by accepting, so the next read sees the dashboard start.
        shadowOf(hub).getNextStartedActivity(); // Chloé's profile
        ((android.support.v4.view.ViewPager) hub.findViewById(R.id.tabviewpager)).setCurrentItem(1); // the "my profile" tab
        // Idling lets the tab bind its views before the name is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) hub.findViewById(R.id.txt_fname)).getText().toString().contains("Ana"));
        hub.findViewById(R.id.signOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppUtil.isUserLoggedIn());
        // The accepted but unsynced connection must be gone after sign-out, leaving the table
        // empty.
        assertEquals("0", query("SELECT COUNT(*) FROM acnt_my_connections"));
        assertEquals(DashBoardActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // SO.5
    public void signOutAfterASyncLeavesNoConnectionsForTheNextUser() throws Exception {
        MainProfileActivity hub = Robolectric.buildActivity(MainProfileActivity.class).setup().get();
        ListView notifications = hub.findViewById(R.id.example_lv_list);
        await(() -> notifications.getAdapter() != null && notifications.getAdapter().getCount() > 0);
        notifications.getAdapter().getView(0, null, notifications).findViewById(R.id.txtAcceptLeft).performClick();
        // Runs the dispatcher once to send queued requests; SyncUpdates is rerun in the poll until
        // the server's copy of the connection has come back for event 12.
        Robolectric.buildIntentService(DispatcherService.class, new Intent()).create().handleIntent();
        await(() -> {
            new SyncUpdates(hub, null, true).run();
            return "1".equals(query("SELECT COUNT(*) FROM acnt_my_connections WHERE fk_friend_id = '3' AND fk_event_id = '12' AND status = 'C'"));
        });

        ((android.support.v4.view.ViewPager) hub.findViewById(R.id.tabviewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        hub.findViewById(R.id.signOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even a connection that came back from the server must be cleared, so the next user
        // starts with none.
        assertEquals("0", query("SELECT COUNT(*) FROM acnt_my_connections"));
    }
}
