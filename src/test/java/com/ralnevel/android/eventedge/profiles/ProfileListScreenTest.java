/*
 * Covers the attendee list, connection requests and contact swap as the signed-in user against the
 * stub server. Each test checks the local database through query(), often while polling with the
 * inherited await helper. Outgoing requests land first in t_http_request_queue. Running
 * DispatcherService by hand sends them, and running SyncUpdates directly pulls the server's
 * changes back. Some tests build their activity with recreate() so that the restored state is the
 * one under test.
 */
package com.ralnevel.android.eventedge.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.dispatcher.DispatcherService;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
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
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.EventServer;

/** Attendees and contact swap as Ana (profile 1, PIN 1111) against the stub server. */
@RunWith(HttpClientRunner.class)
public class ProfileListScreenTest extends com.ralnevel.android.eventedge.LoggedInTest {

    /**
     * Returns the first column of the first row, or null when the query finds nothing. The cursor
     * is closed in finally even if reading fails.
     */
    private static String query(String sql, String... args) throws Exception {
        Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Joins each row's first-name text with ';'. Rows are inflated with a null convertView and
     * parent, so no layout is needed.
     */
    private static String names(ListAdapter adapter, View parent) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            b.append(((TextView) adapter.getView(i, null, null).findViewById(R.id.txt_fname)).getText()).append(';');
        }
        return b.toString();
    }

    @Test // PR.1
    public void attendeesAreListedSearchedAndOpened() throws Exception {
        // recreate() destroys and rebuilds the activity, as a rotation would.
        ProfileListActivity activity = Robolectric.buildActivity(ProfileListActivity.class).setup().recreate().get(); // turned once
        ViewPager pager = activity.findViewById(R.id.tabviewpager);
        // Page 0 of the pager holds the list of all attendees.
        StickyListHeadersListView list = (StickyListHeadersListView) pager.getChildAt(0).findViewById(R.id.listView);
        // The lambda yields null until the list has more than one row, then yields the adapter
        // itself.
        ListAdapter all = await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1 ? list.getAdapter() : null);
        String shown = names(all, list);
        // The joined names serve as the failure message.
        assertTrue(shown, shown.contains("Ben") && shown.contains("Chlo"));

        ((EditText) activity.findViewById(R.id.et_search)).setText("okoro");
        await(() -> list.getAdapter().getCount() == 1);
        // The real item id is passed so the click handler sees the same id a tap would.
        list.getWrappedList().performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("attendeeId"));
    }

    @Test // PR.2
    public void connectRequestIsQueuedSentAndAPendingOneAccepted() throws Exception {
        ProfileDetailActivity ben = Robolectric.buildActivity(ProfileDetailActivity.class,
                ProfileDetailActivity.getIntent(RuntimeEnvironment.getApplication(), "2")).setup().get();
        assertTrue(((TextView) ben.findViewById(R.id.txt_fname)).getText().toString().contains("Ben"));
        // The tap must write a pending 'P' connection locally and queue one HTTP request for the
        // server.
        ben.findViewById(R.id.btnConnectRequest).performClick();
        assertEquals("P", query("SELECT status FROM acnt_my_connections WHERE fk_friend_id = '2'"));
        await(() -> "1".equals(query("SELECT COUNT(*) FROM t_http_request_queue")));
        // handleIntent runs the dispatcher on this thread, so the queue is drained by the time the
        // next line counts it.
        Robolectric.buildIntentService(DispatcherService.class, new Intent()).create().handleIntent();
        assertEquals("0", query("SELECT COUNT(*) FROM t_http_request_queue"));

        // Chloé asked to connect (a sync may have brought her request already): the reply bar shows,
        // accepting connects and offers the chat
        DatabaseUtil.getDatabaseInstance().execSQL("INSERT OR REPLACE INTO acnt_my_connections (fk_friend_id, status, modified, "
                + "response_needed, fk_event_id) VALUES ('3','P','2017-06-01 10:00:00',1,'12')");
        // the screen is turned before replying: the pager shows the restored info tab
        ProfileDetailActivity chloe = Robolectric.buildActivity(ProfileDetailActivity.class,
                ProfileDetailActivity.getIntent(RuntimeEnvironment.getApplication(), "3")).setup().recreate().get();
        // Status 'P' with response_needed set for profile 3 is what makes the reply bar appear.
        assertEquals(View.VISIBLE, chloe.findViewById(R.id.layoutConnectionReply).getVisibility());
        chloe.findViewById(R.id.btnAcceptRequest).performClick();
        // Accepting turns the row to 'C', and the chat button becomes visible.
        assertEquals("C", query("SELECT status FROM acnt_my_connections WHERE fk_friend_id = '3'"));
        assertEquals(View.VISIBLE, chloe.findViewById(R.id.btnlytChat).getVisibility());
    }

    @Test // PR.2
    public void requestTheOtherSideAcceptedShowsConnectedAfterTheSync() throws Exception {
        ProfileDetailActivity ben = Robolectric.buildActivity(ProfileDetailActivity.class,
                ProfileDetailActivity.getIntent(RuntimeEnvironment.getApplication(), "2")).setup().get();
        ben.findViewById(R.id.btnConnectRequest).performClick();
        await(() -> "1".equals(query("SELECT COUNT(*) FROM t_http_request_queue")));
        Robolectric.buildIntentService(DispatcherService.class, new Intent()).create().handleIntent();
        // Ben accepts on his phone, then Ana syncs
        AccountsAPI.getResponseFromWebservice("connectionReply", AccountsAPI.getEERequestJSONObject()
                .put("profile_id", "2").put("friend_profile_id", "1").put("status", "C"));
        // Each poll runs a full SyncUpdates pass synchronously on this thread, then checks for the
        // connection row in event 12.
        await(() -> {
            new SyncUpdates(RuntimeEnvironment.getApplication(), null, true).run();
            return "1".equals(query("SELECT COUNT(*) FROM acnt_my_connections WHERE fk_friend_id = '2' AND fk_event_id = '12'"));
        });
        // A freshly built screen reads the synced state, so the chat button proves the connection
        // is shown as accepted.
        ben = Robolectric.buildActivity(ProfileDetailActivity.class,
                ProfileDetailActivity.getIntent(RuntimeEnvironment.getApplication(), "2")).setup().get();
        assertEquals(View.VISIBLE, ben.findViewById(R.id.btnlytChat).getVisibility());
    }

    @Test // PR.3 QR.1
    public void typedCodeConnectsButMyOwnPinDoesNot() throws Exception {
        // With the value "C", the screen shows the user's PIN and QR image and takes a typed code,
        // as the assertions below check.
        SharedPreferenceUtil.putValue("my_contactswap_methods", "C");
        SharedPreferenceUtil.save();
        ProfileQRCodeActivity swap = Robolectric.buildActivity(ProfileQRCodeActivity.class).setup().get();
        assertEquals("1111", ((TextView) swap.findViewById(R.id.textMyPin)).getText().toString());
        assertEquals(View.VISIBLE, swap.findViewById(R.id.imgQrCode).getVisibility());
        EditText code = swap.findViewById(R.id.editEnterCode);
        // Entering the user's own PIN, 1111, must be refused, so the activity stays open.
        code.setText("1111");
        swap.findViewById(R.id.btnScanQR).performClick();
        assertFalse(swap.isFinishing());
        // 2222 connects to profile 2, and the activity finishes after opening that profile.
        code.setText("2222");
        swap.findViewById(R.id.btnScanQR).performClick();
        await(swap::isFinishing);
        assertEquals("C", query("SELECT status FROM acnt_my_connections WHERE fk_friend_id = '2'"));
        assertEquals("2", shadowOf(swap).getNextStartedActivity().getStringExtra("attendeeId"));

        // QR mode opens the camera scanner and connects with the code it returns
        SharedPreferenceUtil.putValue("my_contactswap_methods", "Q");
        // Saved before building, because the screen reads the mode when it is created.
        SharedPreferenceUtil.save();
        swap = Robolectric.buildActivity(ProfileQRCodeActivity.class).setup().get();
        swap.findViewById(R.id.btnScanQR).performClick();
        // In this mode the scan button starts the scanner activity.
        Intent scan = shadowOf(swap).getNextStartedActivity();
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        Robolectric.buildActivity(QRCodeScannerActivity.class, scan).setup();
        // Answers as the scanner would, with code 3333 in EXTRA_CODE; the connection to profile 3
        // may be written asynchronously, hence the await.
        shadowOf(swap).receiveResult(scan, android.app.Activity.RESULT_OK,
                new Intent().putExtra(QRCodeScannerActivity.EXTRA_CODE, "3333"));
        await(() -> "C".equals(query("SELECT status FROM acnt_my_connections WHERE fk_friend_id = '3'")));
    }
}
