package com.ralnevel.android.eventedge.profiles;

import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The attendees tile opens the attendee list: search bar, tabs and the pager of lists. */
@RunWith(HttpClientRunner.class)
public class ProfileListScreenTest {

    @Test
    public void attendeeListShowsSearchTabsAndPager() {
        EventEdgeApplication.EVENT_ID = "12";
        ProfileListActivity activity = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.search_with_spinner));
        assertNotNull(activity.findViewById(R.id.tabs));
        ViewPager pager = activity.findViewById(R.id.tabviewpager);
        assertNotNull(pager.getAdapter());
    }
}
