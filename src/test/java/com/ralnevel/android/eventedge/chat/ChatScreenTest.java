/*
 * Robolectric tests of chat. They run signed in through LoggedInTest, so the first sync has
 * already stored the profiles and the conversation the stub server holds. They cover the chat home
 * list and opening a conversation, picking a connected contact for a new chat, and sending
 * messages that the server either accepts or refuses. The helpers read a row's text, read a
 * message's local status and id straight from chat_conversations, and open a conversation once its
 * list has loaded.
 */
package com.ralnevel.android.eventedge.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.syncutility.SyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.EventServer;

/** Chat as Ana (profile 1) against the stub server, where Ben (2) has written to her. */
@RunWith(HttpClientRunner.class)
public class ChatScreenTest extends com.ralnevel.android.eventedge.LoggedInTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns status and pk_chat_id joined by a slash for the first row with exactly that message
     * text, for example A/5, or gone when no row has it. The cursor is closed on both paths.
     */
    private static String chatStatus(String msg) throws Exception {
        Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery(
                "SELECT status || '/' || pk_chat_id FROM chat_conversations WHERE msg = ?", new String[]{msg});
        try {
            return c.moveToFirst() ? c.getString(0) : "gone";
        } finally {
            c.close();
        }
    }

    private static ChatConversationActivity openChat(String attendeeId) throws Exception {
        Intent intent = new Intent().putExtra("attendeeId", attendeeId);
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class, intent).setup().get();
        // the conversation's loader has ended before a message is sent
        await(() -> ((ListView) chat.findViewById(R.id.listView)).getAdapter());
        return chat;
    }

    @Test // CH.1 CH.4
    public void chatHomeSyncsAndListsTheConversation() throws Exception {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Waits for more than one row, because row 0 is the message board row, so a count above
        // one means the synced conversation has arrived.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        View board = list.getAdapter().getView(0, null, list), row = list.getAdapter().getView(1, null, list);
        assertEquals(activity.getString(R.string.application_name), text(board, R.id.txt_usrname)); // the message board row
        assertEquals("Ben Okoro", text(row, R.id.txt_usrname));
        assertEquals("See you at the olive tasting?", text(row, R.id.txt_msg));

        // Tapping the conversation row opens it with the other party's attendee id, 2, as a string
        // extra.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("attendeeId"));
    }

    @Test // CH.2
    public void newChatPicksAConnectedContact() throws Exception {
        // A connection with status C to profile 3 in event 12 makes profile 3 the single contact
        // the picker is expected to list.
        DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO acnt_my_connections (fk_friend_id, status, modified, "
                + "response_needed, fk_event_id) VALUES ('3','C','2017-06-01 10:00:00',0,'12')");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The right-hand action icon on the chat home starts the contact picker.
        chat.findViewById(R.id.img_right_1).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(ConnectedChatListActivity.class.getName(), pick.getComponent().getClassName());

        ConnectedChatListActivity contacts = Robolectric.buildActivity(ConnectedChatListActivity.class, pick).setup().get();
        StickyListHeadersListView list = contacts.findViewById(R.id.listView);
        ListAdapter adapter = await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list.getAdapter() : null);
        assertEquals(1, adapter.getCount());
        // A sticky-header list wraps a plain ListView, so the click goes to the wrapped list with
        // the row's view, its position and its id.
        list.getWrappedList().performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
        assertEquals("3", shadowOf(contacts).getResultIntent().getStringExtra("extra_id"));

        // Passes the picker's result code and intent back to the chat home, which then opens a
        // conversation for the picked id 3.
        shadowOf(chat).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals("3", shadowOf(chat).getNextStartedActivity().getStringExtra("attendeeId"));
    }

    @Test // CH.3
    public void sentMessageIsAcceptedOrDroppedByTheServer() throws Exception {
        ChatConversationActivity chat = openChat("2");
        ((EditText) chat.findViewById(R.id.editComment)).setText("Yes, at eleven");
        chat.findViewById(R.id.btnGo).performClick();
        // Polls until the sent row's status starts with A/, then returns the whole status/id text.
        String sent = await(() -> chatStatus("Yes, at eleven").startsWith("A/") ? chatStatus("Yes, at eleven") : null);
        // The stored id must not be 0, so an accepted row holds a nonzero pk_chat_id.
        assertNotEquals("A/0", sent);

        // a profile the server does not know refuses the chat: the pending message is dropped
        chat = openChat("99");
        ((EditText) chat.findViewById(R.id.editComment)).setText("Anyone there?");
        chat.findViewById(R.id.btnGo).performClick();
        // The refused message's row is removed, so chatStatus reports gone rather than any status.
        await(() -> chatStatus("Anyone there?").equals("gone"));

        // save contact: a profile not stored here has nothing to save, and the screen stays
        chat.findViewById(R.id.img_right_1).performClick();
        // The contact options open in a popup window; its list is reached from the application
        // shadow's latest popup, and entry 1 is tapped and then confirmed in the dialog.
        ListView options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.categoryList);
        shadowOf(options).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the dialog posted before checking that no screen was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(chat).getNextStartedActivity());
    }
}
