package com.ralnevel.android.eventedge.gamification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A logged-in user opens gamification: search bar, tabs (earn points, leaderboard) and pager. */
@RunWith(HttpClientRunner.class)
public class GamificationScreenTest {

    @Test
    public void gamificationScreenShowsSearchTabsAndPager() {
        EventEdgeApplication.EVENT_ID = "12";
        EventPreferenceUtil.savePreference("logged_in", true, "12");
        // as the dashboard's gamification tile starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamificationActivity.class)
                .putExtra(GamificationActivity.ARG_TABS_INFO, GamificationActivity.TabsInfo.Both)
                .putExtra(GamificationActivity.ARG_FEATURE_ID, 25);
        GamificationActivity activity = Robolectric.buildActivity(GamificationActivity.class, intent).setup().get();
        CustomSearchView search = activity.findViewById(R.id.customSearchView);
        PagerSlidingTabStrip tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.tabviewpager);
        assertNotNull(search);
        assertNotNull(tabs);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
