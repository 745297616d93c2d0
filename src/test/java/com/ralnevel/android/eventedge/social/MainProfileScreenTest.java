package com.ralnevel.android.eventedge.social;

import static org.junit.Assert.assertNotNull;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A logged-in user opens the profile hub: tabs over a content area holding the first page. */
@RunWith(HttpClientRunner.class)
public class MainProfileScreenTest {

    @Test
    public void profileHubShowsTabsAndItsContent() {
        EventEdgeApplication.EVENT_ID = "12";
        EventPreferenceUtil.savePreference("logged_in", true, "12");
        MainProfileActivity activity = Robolectric.buildActivity(MainProfileActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.tabs));
        assertNotNull(activity.findViewById(R.id.tabviewpager));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
