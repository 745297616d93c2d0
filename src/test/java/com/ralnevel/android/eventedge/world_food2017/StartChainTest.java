/*
 * Tests the start chain against a fresh in-process stub server per test: the launcher
 * SplashScreen2 fetching its configuration and routing to the event list, the login, a dashboard
 * or a retry message, then login with the PIN the server mailed, the first sync and the
 * dashboard's tiles, sync button, timer, banners and logout paths. The static helpers await,
 * nextStarted, findText and findList poll the main looper and search view trees, and StartApp
 * reuses them. openLogin and signIn build the login steps, and loginToDashboard chains them into a
 * dashboard controller for the dashboard tests. Tests that hand a login result back rely on the
 * list and loginIntent fields those helpers set.
 */
package com.ralnevel.android.eventedge.world_food2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.EventServer;

/**
 * The start chain from the launcher against the in-process stub server: event list, login,
 * first sync and dashboard, and the launcher's routing of set-up events and notifications.
 */
@RunWith(HttpClientRunner.class)
public class StartChainTest {

    /**
     * Started fresh in each setUp and stopped in tearDown.
     */
    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        // Each test starts with no current event chosen.
        EventEdgeApplication.setCurrentEvent(null);
        DashBoardActivity.switchEvent();
    }

    @After
    public void tearDown() throws Exception {
        awaitSyncsEnded(); // a sync's last states reach its dashboard in this test, not in the next one's set-up
        server.stop();
        // Clears the configuration address that launch and some tests set.
        UrlUtil.CONFIG_URL = null;
    }

    /** Runs the main looper until the condition holds (background threads do the network work). */
    static <T> T await(Callable<T> condition) throws Exception {
        // 600 rounds of 25 ms plus idle time, about 15 seconds, before failing.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Any non-null result other than false ends the wait, so a condition may return a
            // view, an intent or a boolean; Boolean.TRUE returns true, a found view returns that
            // view.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        // fail throws an AssertionError, so the return below is never reached.
        fail("timed out");
        return null;
    }

    /**
     * Pops the next started-activity intent recorded for the application, or null when none is
     * queued.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Intent launch(String configQuery, Intent intent) throws Exception {
        // The query is appended to the configuration address, letting a test ask the stub server
        // for a variant such as "?login_type=pre" or "?event_id=12".
        UrlUtil.CONFIG_URL = server.configUrl() + configQuery;
        // Only the splash screen is built; the test then waits for whatever intent it starts.
        Robolectric.buildActivity(SplashScreen2.class, intent).setup();
        return await(StartChainTest::nextStarted);
    }

    static View findText(View view, String text) {
        // Depth-first search returning the first text view whose text equals the given string;
        // contentEquals compares against the CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static ListView findList(View view) {
        // Only a shown list with at least one item counts, so waiting on this waits for the list
        // to be filled.
        if (view instanceof ListView && ((ListView) view).getCount() > 0 && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test // 0.2 0.3
    public void launcherStoresConfigAndListsTheServersEvents() throws Exception {
        // An empty query asks for the plain configuration.
        Intent next = launch("", new Intent(Intent.ACTION_MAIN));

        assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl, UrlUtil.EE_BASE_URL);
        // The saved configuration JSON's ee.url must equal the server's base address, showing it
        // was stored in preferences.
        assertEquals(server.baseUrl, new JSONObject(SharedPreferenceUtil.getString("server-config-data", ""))
                .getJSONObject("ee").getString("url"));

        final Activity list = Robolectric.buildActivity(EventListActivity.class, next).setup().get();
        assertNotNull(await(() -> findText(list.getWindow().getDecorView(), "World Food 2017")));
    }

    @Test // 0.2
    public void preLoginAppStartsWithTheLogin() throws Exception {
        Intent next = launch("?login_type=pre", new Intent(Intent.ACTION_MAIN));

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login type travels as a serializable extra.
        assertEquals(Constants.AppLoginType.Pre, next.getSerializableExtra(LoginActivity.ARG_APP_LOGIN_TYPE));
    }

    @Test // 0.2 D.6
    public void setUpEventOpensTheDashboardWithTheNotificationsExtras() throws Exception {
        // A device key and log id saved for event 12 are what make it a set-up event in this test.
        EventPreferenceUtil.savePreference("device_key", "dk-12", "12");
        EventPreferenceUtil.savePreference("log_id", "7", "12");
        Intent notification = new Intent(Intent.ACTION_MAIN);
        notification.putExtra("eventID", "12");
        // redirect_policy must reach the dashboard intent unchanged, and the beacon extra must be
        // saved to preferences.
        notification.putExtra("redirect_policy", 9);
        notification.putExtra("extra_beacon_major", 4);

        Intent next = launch("?event_id=12", notification);

        assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(DashBoardActivity.ARG_FROM_SPLASH_SCREEN, false));
        assertEquals(9, next.getIntExtra("redirect_policy", 0));
        // The device key saved for event 12 is loaded into the application's static field.
        assertEquals("dk-12", EventEdgeApplication.DEVICE_KEY);
        assertEquals(4, SharedPreferenceUtil.getInt("extra_beacon_major", 0));
    }

    @Test // 0.2
    public void notificationOfAnotherSetUpEventSwitchesToIt() throws Exception {
        // Both events get the same preferences, so both are set up; the current event is 13 while
        // the notification names 12.
        for (String event : new String[]{"12", "13"}) {
            EventPreferenceUtil.savePreference("device_key", "dk-" + event, event);
            EventPreferenceUtil.savePreference("log_id", "7", event);
        }
        EventEdgeApplication.setCurrentEvent("13");
        Intent notification = new Intent(Intent.ACTION_MAIN);
        notification.putExtra("eventID", "12");

        Intent next = launch("", notification);

        assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
        // The notification's event becomes the current one.
        assertEquals("12", EventEdgeApplication.EVENT_ID);
    }

    @Test // 0.2
    public void withoutConfigTheLauncherOffersRetry() throws Exception {
        // With the server stopped, the configuration fetch fails, and the launcher must show its
        // retry button and error text.
        server.stop();
        UrlUtil.CONFIG_URL = server.configUrl();
        final SplashScreen2 splash = Robolectric.buildActivity(SplashScreen2.class).setup().get();

        await(() -> splash.findViewById(R.id.splashRetry).getVisibility() == View.VISIBLE);
        assertEquals(splash.getString(R.string.splash_config_error),
                ((TextView) splash.findViewById(R.id.splashMessage)).getText().toString());
    }

    /** From the launcher to the login screen of the sample event, tapped in the event list. */
    private LoginActivity openLogin() throws Exception {
        Intent next = launch("", new Intent(Intent.ACTION_MAIN));
        // Kept in a field because the login's result must later be handed back to this list.
        list = Robolectric.buildActivity(EventListActivity.class, next).setup().get();
        ListView events = await(() -> findList(list.getWindow().getDecorView()));
        View row = await(() -> findText(events, "World Food 2017"));
        int position = events.getPositionForView(row);
        events.performItemClick(row, position, events.getItemIdAtPosition(position));

        // Kept in a field because receiveResult needs the intent the login was started with.
        loginIntent = await(StartChainTest::nextStarted);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    /** Types the e-mail, asks for the PIN and types the given one as four digits. */
    private void signIn(LoginActivity login, String email, boolean wrongPin) throws Exception {
        ((EditText) login.findViewById(R.id.edtPreRegEmail)).setText(email);
        login.findViewById(R.id.buttonVerify).performClick();
        await(() -> login.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);
        String pin = server.pin(email);
        // A wrong PIN is the right one plus one, wrapped and padded to four digits: 0042 becomes
        // 0043 and 9999 becomes 0000.
        if (wrongPin) {
            pin = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);
        }
        int[] fields = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};
        for (int i = 0; i < 4; i++) {
            ((EditText) login.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
        // Does not wait; each caller waits for the outcome it expects.
        login.findViewById(R.id.buttonConfirm).performClick();
    }

    /**
     * Set by openLogin, and loginIntent also by myAccount; read by the tests that return a login
     * result.
     */
    private EventListActivity list;
    private Intent loginIntent;

    /** Login with the server's PIN, the first sync, and the dashboard it routes to. */
    private ActivityController<DashBoardActivity> loginToDashboard() throws Exception {
        final LoginActivity login = openLogin();
        signIn(login, "ana@example.com", false);
        await(login::isFinishing);

        // Hands the login's result code and data back to the event list, which then starts the
        // first sync and the dashboard.
        shadowOf(list).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent dashboard = await(StartChainTest::nextStarted);
        assertEquals(DashBoardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra(DashBoardActivity.ARG_FROM_SPLASH_SCREEN, false));
        // Returns the controller rather than the activity so tests can pause, resume or destroy
        // it.
        return Robolectric.buildActivity(DashBoardActivity.class, dashboard).setup();
    }

    private static long count(String table) throws Exception {
        // Row count of the table in the shared database.
        return DatabaseUtils.queryNumEntries(DatabaseUtil.getDatabaseInstance(), table);
    }

    @Test // 0.4 0.5 0.6 D.1 NX.2
    public void loginWithTheServersPinSyncsAndReachesTheDashboard() throws Exception {
        final DashBoardActivity home = loginToDashboard().get();

        assertEquals("12", EventEdgeApplication.EVENT_ID);
        // Each of these tables must hold rows after the first sync; the table name is the
        // assertion message.
        for (String table : new String[]{"event_agendas", "event_people", "event_home_page", "event_error_messages"}) {
            assertTrue(table, count(table) > 0);
        }
        assertNotNull(await(() -> findText(home.getWindow().getDecorView(), "AGENDA")));
        assertNotNull(findText(home.getWindow().getDecorView(), "SPEAKERS"));
    }

    /** The input of the profile form whose label starts with the given text. */
    public static android.support.design.widget.TextInputLayout input(View view, String label) {
        // Depth-first search on the hint's start, so a hint such as "First name *" still matches
        // "First name"; the first match wins.
        if (view instanceof android.support.design.widget.TextInputLayout
                && String.valueOf(((android.support.design.widget.TextInputLayout) view).getHint()).startsWith(label)) {
            return (android.support.design.widget.TextInputLayout) view;
        }
        // The loop condition tests for a ViewGroup, so a leaf view ends the search with no
        // children visited.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.support.design.widget.TextInputLayout found = input(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test // 0.4 0.5 SO.2
    public void aNewAttendeeCreatesTheProfileAfterTheLogin() throws Exception {
        final LoginActivity login = openLogin();
        // For this address, the login result leads to the profile screen rather than the
        // dashboard.
        signIn(login, "dana@example.com", false);
        await(login::isFinishing);
        shadowOf(list).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        Intent create = await(StartChainTest::nextStarted);
        assertEquals(com.ralnevel.android.eventedge.social.ProfileActivity.class.getName(), create.getComponent().getClassName());
        final Activity profile = Robolectric.buildActivity(com.ralnevel.android.eventedge.social.ProfileActivity.class, create).setup().get();
        android.support.design.widget.TextInputLayout firstName = await(() -> input(profile.getWindow().getDecorView(), "First name"));
        firstName.getEditText().setText("Dana");
        input(profile.getWindow().getDecorView(), "Company").getEditText().setText("Dana's Deli");
        profile.findViewById(R.id.btnDone).performClick();
        await(profile::isFinishing);

        // The stub server's store holds the saved profile, looked up by its email field.
        JSONObject saved = server.store.find("profiles", "email", "dana@example.com");
        assertEquals("Dana", saved.getString("fname"));
        assertEquals("Dana's Deli", saved.getString("company"));
    }

    @Test // 0.5 ER.1
    public void wrongPinAndBadEmailsAreRefusedWithTheServersTexts() throws Exception {
        final LoginActivity login = openLogin();
        EditText email = login.findViewById(R.id.edtPreRegEmail);
        // Verifying with an empty field must give the required-field error.
        login.findViewById(R.id.buttonVerify).performClick();
        assertEquals(login.getString(R.string.socail_error_email_required), String.valueOf(email.getError()));
        // An incomplete address gives the invalid-address error, and the PIN fields stay hidden.
        email.setText("ana@example");
        login.findViewById(R.id.buttonVerify).performClick();
        assertEquals(login.getString(R.string.socail_error_email_invalid), String.valueOf(email.getError()));
        assertEquals(View.GONE, login.findViewById(R.id.lytConfirm).getVisibility());

        signIn(login, "ana@example.com", true);
        // The refusal appears in a dialog whose text comes from the server.
        Dialog alert = await(ShadowDialog::getLatestDialog);
        assertNotNull(findText(alert.getWindow().getDecorView(),
                "The PIN is not correct. Please check the e-mail we sent you."));
        assertTrue(!login.isFinishing());

        login.findViewById(R.id.btnSendAgain).performClick(); // a new PIN is mailed
        // Waits for the toast confirming the resend.
        await(() -> login.getString(R.string.verification_email_resent).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void collectTiles(View view, Map<String, View> tiles) {
        // A tile is a view with the dashboard grid id and a tag, keyed by the tag's text;
        // putIfAbsent keeps the first view per tag, so revisiting a page adds nothing twice, and a
        // tile's children are not searched.
        if (view.getId() == R.id.dashgridLayout && view.getTag() != null) {
            tiles.putIfAbsent(view.getTag().toString(), view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTiles(((ViewGroup) view).getChildAt(i), tiles);
            }
        }
    }

    @Test // D.1
    public void eachTileOpensItsModulesFirstScreen() throws Exception {
        DashBoardActivity home = loginToDashboard().get();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512L << 20 is 512 MiB.
        memory.availMem = 512L << 20; // a device reports free memory (the venue map's decoder sizes by it)
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ViewPager pager = home.findViewById(R.id.dashboardpager);
        Map<String, View> tiles = new LinkedHashMap<>();
        // Each pager page is made current and idled so its tiles exist before they are collected.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            collectTiles(pager, tiles);
        }
        List<String> failures = new ArrayList<>();
        for (Map.Entry<String, View> tile : tiles.entrySet()) {
            // Drains earlier starts so the nextStarted after the click returns this tile's own
            // intent.
            while (nextStarted() != null) {
                // only what the tap starts counts
            }
            tile.getValue().performClick();
            Intent started = nextStarted();
            if (started == null) {
                if (!tile.getKey().matches("33|40|41")) { // the flags the code opens nothing for
                    failures.add(tile.getKey() + ": opened nothing");
                }
                continue;
            }
            try {
                // asSubclass throws ClassCastException for a class that is not an activity, which
                // the catch below records as a failure.
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                Activity module = Robolectric.buildActivity(screen, started).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("tile " + tile.getKey() + " -> " + module.getClass().getSimpleName());
            } catch (Throwable t) {
                t.printStackTrace();
                failures.add(tile.getKey() + ": " + started.getComponent().getShortClassName() + ": " + t);
            }
        }
        // At least 29 distinct tiles must be found across all pages.
        assertTrue(tiles.size() >= 29);
        // Comparing with an empty list puts every failure into the assertion message.
        assertEquals(new ArrayList<String>(), failures);
    }

    /** Pre-login app: signs in and opens the event list's "My account" tab. */
    private EventListActivity myAccount() throws Exception {
        // A pre-login launch goes straight to the login, so the launcher's first start is the
        // login intent.
        loginIntent = launch("?login_type=pre", new Intent(Intent.ACTION_MAIN));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        signIn(login, "ana@example.com", false);
        // After a correct PIN, the pre-login app starts the event list.
        Intent events = await(StartChainTest::nextStarted);
        assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());
        final EventListActivity list = Robolectric.buildActivity(EventListActivity.class, events).setup().get();
        await(() -> findList(list.getWindow().getDecorView()));
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(2, false); // "My account"
        return list;
    }

    @Test // 0.7
    public void logoutFromTheEventListWipesTheDataAndReturnsToTheStart() throws Exception {
        final EventListActivity list = myAccount();
        // Logout must empty the event table and the stored configuration.
        assertTrue(count("event_master") > 0);
        View signOut = await(() -> list.findViewById(R.id.lblSignOut));
        signOut.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count("event_master"));
        assertEquals("", SharedPreferenceUtil.getString("server-config-data", ""));
        Intent dashboard = nextStarted();
        assertTrue(dashboard.getBooleanExtra(DashBoardActivity.KEY_LOGOUT, false));
        // finish() in onCreate: Android goes on to onDestroy, never to onResume
        DashBoardActivity home = Robolectric.buildActivity(DashBoardActivity.class, dashboard).create().get();
        assertTrue(home.isFinishing());
        // The finishing dashboard starts the splash screen again.
        assertEquals(SplashScreen2.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test // D.4
    public void forcedLogoutClearsTheUsersDataAndRestarts() throws Exception {
        ActivityController<DashBoardActivity> home = loginToDashboard();
        assertTrue(EventPreferenceUtil.getString("access_token", "12").length() > 0);
        EventPreferenceUtil.savePreference("force_logout", "1", "12"); // as the profile sync sets it
        // Pausing and resuming makes the dashboard check the flag again and show its prompt.
        home.pause().resume();
        Dialog prompt = await(ShadowDialog::getLatestDialog);
        assertNotNull(findText(prompt.getWindow().getDecorView(), home.get().getString(R.string.force_logout_message_reset_app)));
        findText(prompt.getWindow().getDecorView(), home.get().getString(R.string.alert_btn_ok)).performClick();

        // Confirming clears the event's access token and the current event.
        assertEquals(null, EventPreferenceUtil.getString("access_token", "12"));
        assertEquals(null, EventEdgeApplication.EVENT_ID);
        Intent restart = nextStarted();
        assertTrue(restart.getBooleanExtra(DashBoardActivity.KEY_LOGOUT, false));
    }

    @Test // D.4
    public void logoutDateSetOnTheServerAfterTheFirstSyncLogsOut() throws Exception {
        final DashBoardActivity home = loginToDashboard().get();
        final View sync = home.findViewById(R.id.btnSyncUpdate);
        awaitSyncsEnded(); // the launch sync is over, so the tap below starts the sync that brings the change
        // A force_logout setting whose value is a timestamp rather than a flag, put on the server
        // for the next sync.
        serverAdds("event_settings", new JSONObject().put("setting_name", "force_logout").put("setting_value", "2017-01-01 00:00:00")
                .put("fk_event_id", "12").put("status", "A").put("modified", "2017-01-01 00:00:00"));

        sync.performClick();
        // Passes once the latest dialog shows the reset message; another dialog alone is not
        // enough.
        await(() -> ShadowDialog.getLatestDialog() != null && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                home.getString(R.string.force_logout_message_reset_app)) != null);
    }

    /** Puts a content row on the server; it reaches the client with the next query log. */
    private void serverAdds(String table, JSONObject row) throws Exception {
        // Posts a JSON body of event_id, table and row to the server's admin/content address and
        // expects status 200.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl + "admin/content").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(new JSONObject().put("event_id", "12").put("table", table).put("row", row).toString().getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
    }

    @Test // D.2 D.3
    public void syncButtonFetchesNewMessagesAndTheBadgeCountsThem() throws Exception {
        final DashBoardActivity home = loginToDashboard().get();
        final View sync = home.findViewById(R.id.btnSyncUpdate);
        // The badge view must exist before its text is read.
        await(() -> sync.getVisibility() == View.VISIBLE && home.messageBoardBadge != null);
        awaitSyncsEnded(); // the launch sync is over, so the tap below starts the sync that brings the message
        // The badge text before the sync; it may be empty.
        final String before = home.messageBoardBadge.getText().toString();
        serverAdds("event_chat_messages", new JSONObject().put("message_id", 1099).put("nick_name", "Ben")
                .put("message_text", "Tour at six").put("source", "D").put("status", "A").put("scheduled_on", "")
                .put("is_private", 0).put("read", 0).put("fk_event_id", "12"));

        sync.performClick();
        // The progress bar shows right after the tap and must be hidden once the sync button is
        // back.
        assertEquals(View.VISIBLE, home.findViewById(R.id.progressBarSync).getVisibility());
        await(() -> sync.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.progressBarSync).getVisibility());
        assertEquals(1, DatabaseUtils.longForQuery(DatabaseUtil.getDatabaseInstance(),
                "SELECT COUNT(*) FROM event_chat_messages WHERE message_id = 1099", null));
        // Prefixing "0" turns an empty badge into 0: an empty badge must become "1", and a badge
        // of "3" must become "4".
        await(() -> String.valueOf(Integer.parseInt("0" + before) + 1).equals(home.messageBoardBadge.getText().toString()));
        assertEquals(View.VISIBLE, home.messageBoardBadge.getVisibility());
    }

    @Test // D.2
    public void theTimerSyncsEverySyncInterval() throws Exception {
        final DashBoardActivity first = loginToDashboard().get();
        await(() -> first.findViewById(R.id.btnSyncUpdate).getVisibility() == View.VISIBLE);
        // The interval is saved before the second dashboard is built, so that dashboard's timer
        // uses it.
        SharedPreferenceUtil.putValue("sync_interval", 300L);
        SharedPreferenceUtil.save();
        ActivityController<DashBoardActivity> home = Robolectric.buildActivity(DashBoardActivity.class).setup();
        // Added after the dashboard is up, so only a sync started by the timer can bring it in.
        serverAdds("event_chat_messages", new JSONObject().put("message_id", 1098).put("source", "D").put("fk_event_id", "12"));

        await(() -> DatabaseUtils.longForQuery(DatabaseUtil.getDatabaseInstance(),
                "SELECT COUNT(*) FROM event_chat_messages WHERE message_id = 1098", null) == 1);
        home.pause().stop().destroy(); // cancels the timer; a sync it began ends in tearDown
    }

    @Test // D.7
    public void bottomBarShowsWhatIsHappeningNowAndOpensTheAgendaAtIt() throws Exception {
        final DashBoardActivity home = loginToDashboard().get();
        final View bar = home.findViewById(R.id.bottomLinearlayout);
        // Waits until the bottom bar has a title view, then checks it is not empty.
        TextView title = await(() -> bar.findViewById(R.id.txttitle));
        assertTrue(title.getText().length() > 0);
        while (nextStarted() != null) {
            // only what the tap starts counts
        }
        bar.findViewById(R.id.bottomlayout).performClick();
        Intent agenda = nextStarted();
        assertEquals(com.ralnevel.android.eventedge.schedule.ScheduleActivity.class.getName(), agenda.getComponent().getClassName());
        assertEquals(1, agenda.getIntExtra("happening", 0));
    }

    /**
     * Runs the main looper until no sync runs any more, then once more: a sync hands the dashboard
     * all its states (the last is 7) before it ends.
     */
    static void awaitSyncsEnded() throws Exception {
        // No live thread with a SyncUpdates frame on its stack means no sync runs; the extra idle
        // then delivers the states the sync posted last.
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(com.ralnevel.android.syncutility.SyncUpdates.class.getName())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes every started intent and keeps the dashboard's restarts; true once there is one. */
    private static boolean takeRestarts(List<Intent> restarts) {
        // Drains every queued start, keeping only those whose component is the dashboard; starts
        // with no component are skipped.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            if (started.getComponent() != null && DashBoardActivity.class.getName().equals(started.getComponent().getClassName())) {
                restarts.add(started);
            }
        }
        return !restarts.isEmpty();
    }

    @Test // D.1 D.7 UT.1
    public void adBannersOpenTheirLinkOrTheModulesDetail() throws Exception {
        final DashBoardActivity first = loginToDashboard().get();
        awaitSyncsEnded(); // the launch sync is over, so the tap below starts the sync that brings the change
        // A new home-page menu changes the home page, which makes the dashboard restart after the
        // sync.
        serverAdds("event_home_page", new JSONObject().put("menu_id", 47).put("fk_feature_id", 47).put("menu_name", "Ads")
                .put("status", "A").put("sort_order", 99).put("fk_event_id", "12"));
        // An active banner with an image for row 201 of feature 4, valid over a wide time window.
        serverAdds("event_deep_linking", new JSONObject().put("deep_link_id", 2).put("row_id", 201).put("fk_feature_id", 4)
                .put("img", "banner2.png").put("start_time", "2000-01-01 00:00:00").put("end_time", "2099-12-31 00:00:00")
                .put("link", "").put("main_type", 2).put("row_type", "R").put("fk_event_id", "12").put("status", "A"));
        serverAdds("event_deep_linking", new JSONObject().put("deep_link_id", 3).put("row_id", 201).put("fk_feature_id", 4) // no image: a text banner
                .put("img", "").put("start_time", "2000-01-01 00:00:00").put("end_time", "2099-12-31 00:00:00")
                .put("link", "").put("main_type", 2).put("row_type", "R").put("fk_event_id", "12").put("status", "A"));
        first.findViewById(R.id.btnSyncUpdate).performClick();
        List<Intent> restarts = new ArrayList<>();
        // Waits for the first restart, then takes any late ones after the syncs end, so the count
        // of exactly one covers them all.
        await(() -> takeRestarts(restarts)); // the home page changed: the dashboard restarts
        awaitSyncsEnded();
        takeRestarts(restarts);
        assertEquals("one change, one restart", 1, restarts.size());
        // The restart intent is built into a new dashboard whose controller allows the pause and
        // resume below.
        ActivityController<DashBoardActivity> controller = Robolectric.buildActivity(DashBoardActivity.class, restarts.get(0)).setup();
        DashBoardActivity home = controller.get();
        final ViewGroup banners = await(() -> (ViewGroup) home.findViewById(R.id.bottomLinearlayout).findViewById(R.id.viewFlipper));
        // Three banners; the text banner at index 2 shows "Speakers".
        assertEquals(3, banners.getChildCount());
        assertEquals("Speakers", ((TextView) banners.getChildAt(2)).getText().toString());
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            while (nextStarted() != null) {
                // only what the tap starts counts
            }
            banners.getChildAt(i).performClick();
            Intent started = await(StartChainTest::nextStarted);
            opened.add(started.getComponent().getClassName());
        }
        // Banner 0 must open the in-app browser, and banners 1 and 2, both for row 201 of feature
        // 4, the speaker detail.
        assertEquals(java.util.Arrays.asList(com.ralnevel.android.eventedge.webview.WebViewActivityNew.class.getName(),
                com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity.class.getName(),
                com.ralnevel.android.eventedge.speakers.SpeakerDetailActivity.class.getName()), opened);

        // Giving the text banner an image directly in the database checks that the bar rebuilds it
        // as an ImageView while keeping three children.
        DatabaseUtil.getDatabaseInstance().execSQL("UPDATE event_deep_linking SET img = 'banner3.png' WHERE deep_link_id = 3");
        controller.pause().resume(); // the bottom bar's next tick: the text banner now has an image
        await(() -> banners.getChildAt(2) instanceof android.widget.ImageView);
        assertEquals(3, banners.getChildCount());
    }

    @Test // 0.8
    public void anotherEmailIsAddedWithItsPinAndListed() throws Exception {
        final EventListActivity list = myAccount();
        View addEmail = await(() -> list.findViewById(R.id.lblAddnewEmail));
        addEmail.performClick();
        Intent add = nextStarted();
        final com.ralnevel.android.eventedge.events.AddEmailActivity screen = Robolectric.buildActivity(com.ralnevel.android.eventedge.events.AddEmailActivity.class, add).setup().get();
        ((EditText) screen.findViewById(R.id.editNewEmail)).setText("ana.work@example.com");
        screen.findViewById(R.id.buttonVerify).performClick();
        await(() -> screen.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);
        String pin = server.pin("ana.work@example.com");
        int[] fields = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
        screen.findViewById(R.id.buttonConfirm).performClick();
        await(screen::isFinishing);

        shadowOf(list).receiveResult(add, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        View page = addEmail;
        // Walks up from the add button to the first ancestor that contains the email list.
        while (page.findViewById(R.id.listView) == null) {
            page = (View) page.getParent();
        }
        final ListView emails = page.findViewById(R.id.listView);
        await(() -> {
            for (int i = 0; emails != null && i < emails.getCount(); i++) {
                // The new address counts as listed once any item's text contains it.
                if (String.valueOf(emails.getItemAtPosition(i)).contains("ana.work@example.com")) {
                    return true;
                }
            }
            return false;
        });
    }

}
