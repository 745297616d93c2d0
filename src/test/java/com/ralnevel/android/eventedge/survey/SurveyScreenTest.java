package com.ralnevel.android.eventedge.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The survey screen inflates survey_main: tab strip over a pager whose first page is the event surveys. */
@RunWith(HttpClientRunner.class)
public class SurveyScreenTest {

    @Test
    public void surveyScreenShowsTabsAndPager() {
        EventEdgeApplication.EVENT_ID = "12";
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        PagerSlidingTabStrip tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.tabviewpager);
        assertNotNull(tabs);
        assertNotNull(pager.getAdapter());
        assertEquals("Event surveys", pager.getAdapter().getPageTitle(0).toString());
    }
}
