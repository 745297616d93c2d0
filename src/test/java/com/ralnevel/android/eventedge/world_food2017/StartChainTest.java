package com.ralnevel.android.eventedge.world_food2017;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import server.EventServer;

/**
 * The start chain from the launcher against the in-process stub server: event list, login,
 * first sync and dashboard, and the launcher's routing of set-up events and notifications.
 */
@RunWith(HttpClientRunner.class)
public class StartChainTest {

    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        EventEdgeApplication.setCurrentEvent(null);
        DashBoardActivity.switchEvent();
    }

    @After
    public void tearDown() {
        server.stop();
        UrlUtil.CONFIG_URL = null;
    }

    /** Runs the main looper until the condition holds (background threads do the network work). */
    private static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(25);
        }
        fail("timed out");
        return null;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Intent launch(String configQuery, Intent intent) throws Exception {
        UrlUtil.CONFIG_URL = server.configUrl() + configQuery;
        Robolectric.buildActivity(SplashScreen2.class, intent).setup();
        return await(StartChainTest::nextStarted);
    }

    private static View findText(View view, String text) {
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

    private static ListView findList(View view) {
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

    @Test
    public void launcherStoresConfigAndListsTheServersEvents() throws Exception {
        Intent next = launch("", new Intent(Intent.ACTION_MAIN));

        assertEquals(EventListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl, UrlUtil.EE_BASE_URL);
        assertEquals(server.baseUrl, new JSONObject(SharedPreferenceUtil.getString("server-config-data", ""))
                .getJSONObject("ee").getString("url"));

        final Activity list = Robolectric.buildActivity(EventListActivity.class, next).setup().get();
        assertNotNull(await(() -> findText(list.getWindow().getDecorView(), "World Food 2017")));
    }

    @Test
    public void preLoginAppStartsWithTheLogin() throws Exception {
        Intent next = launch("?login_type=pre", new Intent(Intent.ACTION_MAIN));

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Constants.AppLoginType.Pre, next.getSerializableExtra(LoginActivity.ARG_APP_LOGIN_TYPE));
    }

    @Test
    public void setUpEventOpensTheDashboardWithTheNotificationsExtras() throws Exception {
        EventPreferenceUtil.savePreference("device_key", "dk-12", "12");
        EventPreferenceUtil.savePreference("log_id", "7", "12");
        Intent notification = new Intent(Intent.ACTION_MAIN);
        notification.putExtra("eventID", "12");
        notification.putExtra("redirect_policy", 9);
        notification.putExtra("extra_beacon_major", 4);

        Intent next = launch("?event_id=12", notification);

        assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(DashBoardActivity.ARG_FROM_SPLASH_SCREEN, false));
        assertEquals(9, next.getIntExtra("redirect_policy", 0));
        assertEquals("dk-12", EventEdgeApplication.DEVICE_KEY);
        assertEquals(4, SharedPreferenceUtil.getInt("extra_beacon_major", 0));
    }

    @Test
    public void notificationOfAnotherSetUpEventSwitchesToIt() throws Exception {
        for (String event : new String[]{"12", "13"}) {
            EventPreferenceUtil.savePreference("device_key", "dk-" + event, event);
            EventPreferenceUtil.savePreference("log_id", "7", event);
        }
        EventEdgeApplication.setCurrentEvent("13");
        Intent notification = new Intent(Intent.ACTION_MAIN);
        notification.putExtra("eventID", "12");

        Intent next = launch("", notification);

        assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("12", EventEdgeApplication.EVENT_ID);
    }

    @Test
    public void withoutConfigTheLauncherOffersRetry() throws Exception {
        server.stop();
        UrlUtil.CONFIG_URL = server.configUrl();
        final SplashScreen2 splash = Robolectric.buildActivity(SplashScreen2.class).setup().get();

        await(() -> splash.findViewById(R.id.splashRetry).getVisibility() == View.VISIBLE);
        assertEquals(splash.getString(R.string.splash_config_error),
                ((TextView) splash.findViewById(R.id.splashMessage)).getText().toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void loginWithTheServersPinSyncsAndReachesTheDashboard() throws Exception {
        Intent next = launch("", new Intent(Intent.ACTION_MAIN));
        final EventListActivity list = Robolectric.buildActivity(EventListActivity.class, next).setup().get();
        ListView events = await(() -> findList(list.getWindow().getDecorView()));
        View row = await(() -> findText(events, "World Food 2017"));
        int position = events.getPositionForView(row);
        events.performItemClick(row, position, events.getItemIdAtPosition(position));

        Intent loginIntent = await(StartChainTest::nextStarted);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.edtPreRegEmail)).setText("ana@example.com");
        login.findViewById(R.id.buttonVerify).performClick();
        await(() -> login.findViewById(R.id.lytConfirm).getVisibility() == View.VISIBLE);

        Field pins = server.store.getClass().getDeclaredField("pins");
        pins.setAccessible(true);
        String pin = ((Map<String, String>) pins.get(server.store)).get("ana@example.com");
        int[] fields = {R.id.edtpin1, R.id.edtpin2, R.id.edtpin3, R.id.edtpin4};
        for (int i = 0; i < 4; i++) {
            ((EditText) login.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
        login.findViewById(R.id.buttonConfirm).performClick();
        await(login::isFinishing);

        shadowOf(list).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Intent dashboard = await(StartChainTest::nextStarted);
        assertEquals(DashBoardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra(DashBoardActivity.ARG_FROM_SPLASH_SCREEN, false));
        assertEquals("12", EventEdgeApplication.EVENT_ID);

        final Activity home = Robolectric.buildActivity(DashBoardActivity.class, dashboard).setup().get();
        assertNotNull(await(() -> findText(home.getWindow().getDecorView(), "AGENDA")));
    }
}
