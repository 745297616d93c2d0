package com.ralnevel.android.eventedge.chat;

import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The chat tile opens the chat home: the recent conversations fragment with its list. */
@RunWith(HttpClientRunner.class)
public class ChatScreenTest {

    @Test
    public void chatHomeShowsTheRecentConversations() {
        EventEdgeApplication.EVENT_ID = "12";
        EventEdgeApplication.PROFILE_ID = "1";
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(RecentListFragment.TAG));
        ListView list = activity.findViewById(R.id.listView);
        assertNotNull(list);
        assertNotNull(activity.findViewById(R.id.swipe_container));
    }
}
