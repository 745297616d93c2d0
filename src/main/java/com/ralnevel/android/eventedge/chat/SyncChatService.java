/*
 * Background service started by `RecentListFragment`'s timer. It asks the server for conversations
 * changed since the stored "chat_conversations" stamp, saves any it gets and updates the stamp. It
 * then sends a local broadcast that makes the fragment reload its list.
 */
package com.ralnevel.android.eventedge.chat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SyncChatService extends IntentService {
    /**
     * Action the fragment registers its receiver for.
     */
    public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.SYNC_CHAT";

    public SyncChatService() {
        super("SyncChatService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String modified = CommonsDAO.getModified("chat_conversations");
            boolean updateCount = true;
            // With no usable stamp, `updateCount` is false for `insertConversations`, as on a
            // first sync.
            if (TextUtils.isEmpty(modified) || modified.equals(Constants.EMPTY_DATE_STR)) {
                updateCount = false;
            }
            JSONObject response = AccountsAPI.syncChatInfo(EventEdgeApplication.PROFILE_ID, CommonsDAO.getModified("chat_conversations"));
            if (response.optInt("code") == HttpURLConnection.HTTP_OK) {
                JSONArray jArray = response.optJSONArray("conversations");
                // Nothing is saved unless the code is 200 and the array is non-empty; the stamp
                // then stays unchanged for the next run.
                if (jArray != null && jArray.length() > 0) {
                    ChatDAO.insertConversations(jArray, updateCount);
                    CommonsDAO.updateLastModified("chat_conversations");
                    // Sent after the insert and stamp update, so the reload it triggers sees the
                    // new rows.
                    LocalBroadcastManager.getInstance(SyncChatService.this).sendBroadcast(new Intent(BROADCAST_ACTION));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
