package com.ralnevel.android.eventedge.gamification.team;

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

/** A logged-in user opens teams: the pager holds the team list and the team leaderboard. */
@RunWith(HttpClientRunner.class)
public class TeamScreenTest {

    @Test
    public void teamScreenShowsTeamsAndLeaderboardTabs() {
        EventEdgeApplication.EVENT_ID = "12";
        EventPreferenceUtil.savePreference("logged_in", true, "12");
        GamificationTeamActivity activity = Robolectric.buildActivity(GamificationTeamActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.tabviewpager);
        assertNotNull(activity.findViewById(R.id.tabs));
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Teams", pager.getAdapter().getPageTitle(0).toString());
    }
}
