/*
 * Runs the group chat screens under Robolectric against an EventServer that is started before each
 * test and stopped after it. setUp points the app's static base URL at that server and stores
 * preferences for event 12 that make profile 3 logged in. Each test builds activities, simulates
 * taps, then polls the main looper until a background load or save has finished. It then checks
 * the UI, the records in the server's store, or the feed read back through AccountsAPI. listWith
 * and find locate a ListView anywhere in a window by the text of one of its rows, and topics()
 * reopens the topic list for one group.
 */
package com.ralnevel.android.eventedge.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.syncutility.SyncTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.EventServer;

/** Group chat of event 12 for Chloé (profile 3) against the stub server: groups, topics, new topic. */
@RunWith(HttpClientRunner.class)
public class GroupChatScreenTest {

    /**
     * Group JSON passed as the "arg_data" extra to the topic screens; its group_id 1 ties them to
     * the group whose topics are checked.
     */
    private static final String CHEFS = "{\"group_id\":1,\"group_name\":\"Chefs' corner\",\"visibility\":\"0\"}";
    /**
     * A fresh server for each test; besides serving the app, its store is read directly to count
     * saved records.
     */
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        // The server must be up before its baseUrl is copied into UrlUtil, which every app request
        // is built from.
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        // The preferences are keyed by event "12", and setCurrentEvent("12") makes that the event
        // the screens read them for.
        EventPreferenceUtil.savePreference("profileid", "3", "12");
        EventPreferenceUtil.savePreference("logged_in", true, "12");
        EventEdgeApplication.setCurrentEvent("12");
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so each test's server is stopped.
        server.stop();
    }

    /** The list (anywhere in the window) with a row whose view `id` reads `text`, waiting for the load. */
    private static ListView listWith(Activity activity, int id, String text) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about 4 s; each round idles the main looper so callbacks
        // posted by background loads are delivered. Returns null on timeout, which the callers'
        // assertNotNull turns into a failure.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            ListView found = find(activity.getWindow().getDecorView(), id, text);
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static ListView find(View view, int id, String text) {
        // Only lists that already have an adapter are searched. Each row is built with getView(p,
        // null, list), so rows that are not on screen also count. contentEquals compares
        // characters, so styled text matches as well.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                TextView row = list.getAdapter().getView(p, null, list).findViewById(id);
                if (row != null && text.contentEquals(row.getText())) {
                    return list;
                }
            }
        }
        // Depth-first walk of the view tree; the instanceof test in the loop condition makes leaf
        // views skip the loop, and the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A new topic list for the CHEFS group, used after a save to check that the topic is listed.
     */
    private TopicListActivity topics() {
        return Robolectric.buildActivity(TopicListActivity.class, new Intent(RuntimeEnvironment.getApplication(), TopicListActivity.class)
                .putExtra("arg_data", CHEFS)).setup().get();
    }

    // GC.1, GC.2: the admin groups tab lists the server's groups; a group opens its topics
    @Test
    public void adminGroupOpensItsTopics() throws Exception {
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
        ListView groups = listWith(activity, R.id.txtAdminGroupName, "Chefs' corner");
        assertNotNull(groups);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // next screen itself from that intent.
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopicListActivity.class.getName(), open.getComponent().getClassName());

        // Reusing the intent from the click carries whatever group extras the group screen
        // attached into the topic list.
        assertNotNull(listWith(Robolectric.buildActivity(TopicListActivity.class, open).setup().get(), R.id.txtTopicName, "Knife care"));
    }

    // GC.3: a new topic is saved on the server and listed; without a description nothing is sent
    @Test
    public void newTopicNeedsADescriptionAndIsListed() throws Exception {
        Intent add = new Intent(RuntimeEnvironment.getApplication(), TopicAddActivity.class).putExtra("arg_data", CHEFS);
        TopicAddActivity activity = Robolectric.buildActivity(TopicAddActivity.class, add).setup().get();
        ((EditText) activity.findViewById(R.id.editTopicName)).setText("Sourdough starters");
        // With a name but no description, the save must set the description field's error and keep
        // the screen open.
        activity.onRightActionButton1Click();
        assertEquals(activity.getString(R.string.err_msg_admin_empty),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.inputDesc)).getError()));
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.editDesc)).setText("Feeding and keeping them");
        activity.onRightActionButton1Click();
        activity.onRightActionButton1Click(); // a second tap while saving
        // Waits up to about 4 s for the save to finish the screen.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertNotNull(listWith(topics(), R.id.txtTopicName, "Sourdough starters"));
        assertEquals(1, server.store.records("topics").stream().filter(t -> "Sourdough starters".equals(t.optString("title"))).count());
    }

    // GC.5, GC.1: a user group needs a name; created, it is listed under my groups
    @Test
    public void newUserGroupIsListedUnderMyGroups() throws Exception {
        AddUserGroupActivity add = Robolectric.buildActivity(AddUserGroupActivity.class).setup().get();
        // An empty name must set the error on the group-name field.
        add.onRightActionButton1Click();
        assertEquals(add.getString(R.string.err_msg_admin_empty),
                String.valueOf(((TextInputLayout) add.findViewById(R.id.inputGroupName)).getError()));
        // Only the intent for MemberListActivity is checked; that screen is never built.
        add.findViewById(R.id.lytAddMember).performClick();
        assertEquals(MemberListActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        ((EditText) add.findViewById(R.id.editGroupName)).setText("Bakers");
        add.onRightActionButton1Click();
        for (int i = 0; i < 200 && !add.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(add.isFinishing());
        GroupChatActivity groups = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
        // Page 1 of the pager holds the user's own groups; listWith searches the whole window, so
        // it finds the list on any page.
        groups.<android.support.v4.view.ViewPager>findViewById(R.id.tabviewpager).setCurrentItem(1);
        assertNotNull(listWith(groups, R.id.txtAdminGroupName, "Bakers"));
    }

    // GC.4: a message in my user group is posted to that group's stream
    @Test
    public void messageInAUserGroupReachesItsStream() throws Exception {
        // The sync is run directly on the test thread before the group screen is built; the user
        // group "Coffee lovers" looked up below is expected after it.
        new SyncTask(null).run();
        GroupChatActivity groups = Robolectric.buildActivity(GroupChatActivity.class).setup().get();
        groups.<android.support.v4.view.ViewPager>findViewById(R.id.tabviewpager).setCurrentItem(1);
        ListView mine = listWith(groups, R.id.txtAdminGroupName, "Coffee lovers");
        mine.performItemClick(mine.getAdapter().getView(0, null, mine), 0, 0);
        // A user-group row is opened for a result, so its intent is read with
        // getNextStartedActivityForResult, unlike the admin-group row.
        Intent open = shadowOf(groups).getNextStartedActivityForResult().intent;
        assertEquals(TopicDetailActivity.class.getName(), open.getComponent().getClassName());

        TopicDetailActivity chat = Robolectric.buildActivity(TopicDetailActivity.class, open).setup().get();
        EditText message = chat.findViewById(R.id.editComment);
        message.setText("Decaf anyone?");
        chat.findViewById(R.id.btnGo).performClick();
        // The test treats a cleared comment field as the sign that the post has completed, and
        // waits up to about 4 s for it.
        for (int i = 0; i < 200 && message.length() > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Reads the group's stream back through the app's own API with row_id "2" and type "G".
        // The first entry must be the new message, and its usr_id "3" must match the profile saved
        // in setUp.
        JSONObject read = AccountsAPI.getEERequestJSONObject().put("row_id", "2").put("group_type", "G");
        JSONArray feeds = AccountsAPI.getResponseFromWebservice("getSocialFeed", read).getJSONArray("feeds");
        assertEquals("Decaf anyone?", feeds.getJSONObject(0).getString("feed"));
        assertEquals("3", feeds.getJSONObject(0).getString("usr_id"));
    }
}
