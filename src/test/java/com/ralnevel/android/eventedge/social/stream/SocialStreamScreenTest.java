package com.ralnevel.android.eventedge.social.stream;

import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The social stream tile opens the stream: search bar, page titles and the pager of feeds. */
@RunWith(HttpClientRunner.class)
public class SocialStreamScreenTest {

    @Test
    public void socialStreamShowsSearchAndFeedPages() {
        EventEdgeApplication.EVENT_ID = "12";
        SocailStreamActivity activity = Robolectric.buildActivity(SocailStreamActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.customSearchView));
        assertNotNull(activity.findViewById(R.id.indicator));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertNotNull(pager.getAdapter());
    }
}
