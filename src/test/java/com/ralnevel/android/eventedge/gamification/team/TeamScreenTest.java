/*
 * Robolectric tests for team screens of event 12 against a stub server. setUp starts the server on
 * a free port, points the app at it, stores profile 1 as logged in for event 12 and makes 12 the
 * current event. tearDown stops the server. One test saves a new team and finds it in a freshly
 * built team list. The other opens an existing team, sends a join request and asks the server
 * directly, as profile 2, whether the request arrived.
 */
package com.ralnevel.android.eventedge.gamification.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.EventServer;

/** Teams of event 12 for Ana (profile 1, in no team) against the stub server. */
@RunWith(HttpClientRunner.class)
public class TeamScreenTest {

    /**
     * Started in setUp and stopped in tearDown; only its base URL is used by these tests.
     */
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        // Both preferences are stored under event "12", the event made current just below.
        EventPreferenceUtil.savePreference("profileid", "1", "12");
        EventPreferenceUtil.savePreference("logged_in", true, "12");
        EventEdgeApplication.setCurrentEvent("12");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the team list to show a row named `name`; returns its position, or -1. */
    private static int row(Activity activity, String name) throws InterruptedException {
        // Up to 200 passes 20 ms apart. The list is looked up again each pass because it may not
        // exist or be filled yet. Each row is built through getView to read its team name.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            ListView list = activity.findViewById(R.id.listView);
            for (int p = 0; list != null && list.getAdapter() != null && p < list.getAdapter().getCount(); p++) {
                TextView view = list.getAdapter().getView(p, null, list).findViewById(R.id.txtTeamName);
                if (view != null && name.contentEquals(view.getText())) {
                    return p;
                }
            }
            Thread.sleep(20);
        }
        return -1;
    }

    // TM.2, TM.1: a new team is saved on the server and shows in the team list
    @Test
    public void createdTeamIsListed() throws Exception {
        // Built without an intent, as for a new team.
        TeamAddEditActivity add = Robolectric.buildActivity(TeamAddEditActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.editTeamName)).setText("Olive Oilers");
        ((EditText) add.findViewById(R.id.editDesc)).setText("Pressed for time");
        // Saving goes to the server; the screen finishes once that completes, and the loop below
        // waits for it.
        add.onRightActionButton1Click();
        for (int i = 0; i < 200 && !add.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(add.isFinishing());
        GamificationTeamActivity teams = Robolectric.buildActivity(GamificationTeamActivity.class).setup().get();
        // A new team list loads from the server, so finding the name shows the team was stored
        // there.
        assertTrue(row(teams, "Olive Oilers") >= 0);
    }

    // TM.1, TM.3: a team from the list is opened and joined; its admin sees the request
    @Test
    public void joinRequestReachesTheTeamAdmin() throws Exception {
        GamificationTeamActivity teams = Robolectric.buildActivity(GamificationTeamActivity.class).setup().get();
        // The position found by row; -1 here would make the getView call below fail.
        int pasta = row(teams, "Pasta Pals");
        ListView list = teams.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(pasta, null, list), pasta, list.getItemIdAtPosition(pasta));
        Intent open = shadowOf(teams).getNextStartedActivity();
        assertEquals(TeamDetailActivity.class.getName(), open.getComponent().getClassName());

        TeamDetailActivity detail = Robolectric.buildActivity(TeamDetailActivity.class, open).setup().get();
        TextView join = detail.findViewById(R.id.customButton);
        assertEquals(detail.getString(R.string.team_menu_join_team), join.getText().toString());
        join.performClick();
        // Polls until the button is disabled, which the test takes as the request having been
        // answered.
        for (int i = 0; i < 200 && join.isEnabled(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(detail.getString(R.string.team_requested_tag), join.getText().toString());

        // Reads the updates as profile 2, asking only for the team_request section.
        JSONObject asBen = new JSONObject().put("event_id", "12").put("profile_id", "2").put("team_request", "");
        JSONObject requests = AccountsAPI.getResponseFromWebservice("getUpdates", asBen).getJSONObject("team_request");
        // "nm" carries the name of the team the request is for.
        assertEquals("Pasta Pals", requests.getString("nm"));
        assertNotNull(requests.getJSONArray("data").getJSONObject(0));
    }
}
