package com.ralnevel.android.eventedge.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A logged-in user opens group chat: search bar, and a pager of admin groups and user groups. */
@RunWith(HttpClientRunner.class)
public class GroupChatScreenTest {

    @Test
    public void groupChatShowsAdminAndUserGroupTabs() {
        EventEdgeApplication.EVENT_ID = "12";
        EventPreferenceUtil.savePreference("logged_in", true, "12");
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.customSearchView));
        assertNotNull(activity.findViewById(R.id.tabs));
        ViewPager pager = activity.findViewById(R.id.tabviewpager);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
