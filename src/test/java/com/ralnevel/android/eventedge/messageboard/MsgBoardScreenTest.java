package com.ralnevel.android.eventedge.messageboard;

import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The message board screen puts the message list fragment (its list view) under the search bar. */
@RunWith(HttpClientRunner.class)
public class MsgBoardScreenTest {

    @Test
    public void messageBoardShowsTheMessageList() {
        EventEdgeApplication.EVENT_ID = "12";
        MsgBoardListActivity activity = Robolectric.buildActivity(MsgBoardListActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.customSearchView));
        ListView list = activity.findViewById(R.id.listView);
        assertNotNull(list.getAdapter());
    }
}
