/*
 * Drives the Twitter screens against the stub server's Twitter endpoints. setUp starts a fresh
 * server, points the app at it, writes the Twitter settings for event 12 into social_settings and
 * logs out. tearDown logs out again before stopping the server, so no token carries into the next
 * test. Helpers poll the main looper until a condition holds, find a WebView in a view tree and
 * read the stub's JSON directly over HTTP. Each test can therefore check what reached the stub,
 * not only what the screen shows.
 */
package com.ralnevel.android.eventedge.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.UserPreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.EventServer;

/** Twitter wall against the stub server's Twitter: event tweets, admin timeline, sign-in, tweet actions. */
@RunWith(HttpClientRunner.class)
public class TwitterScreenTest {

    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        // Each pair is a setting name and value, passed as bind arguments; the search term is a
        // JSON array, while the admin and post terms are plain strings.
        String[][] settings = {{"twitter_consumer_key", "tw-key"}, {"twitter_consumer_secret", "tw-secret"},
                {"twitter_search_term", "[\"#worldfood\"]"}, {"twitter_admin_term", "worldfood"}, {"twitter_post_term", "#worldfood"}};
        for (String[] s : settings)
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO social_settings (setting_name, setting_value, fk_event_id, status) VALUES (?,?,'12','A')", s);
        TwitterAuthActivity.logout();
    }

    @After
    public void tearDown() {
        TwitterAuthActivity.logout();
        server.stop();
    }

    /**
     * Up to 400 rounds of idle, check and a 25 ms sleep, about ten seconds. Any non-null result
     * ends the wait except Boolean.FALSE, so one helper serves both boolean checks and lookups.
     * fail throws, so the final return exists only for the compiler.
     */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(25);
        }
        fail("timed out");
        return null;
    }

    /**
     * Depth-first; returns the first WebView met in child order, or null.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /**
     * Calls the stub's Twitter API path under the server base URL. The \A delimiter makes the
     * whole body a single token, and try-with-resources closes the stream.
     */
    JSONObject get(String call) throws Exception {
        try (Scanner in = new Scanner(new URL(server.baseUrl + "twitter/1.1/" + call).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    JSONObject tweet(long id) throws Exception {
        return get("statuses/show.json?id=" + id);
    }

    /** Signs in as the stub's "eventguest": the test plays the browser, the activity catches the callback. */
    void signIn() throws Exception {
        TwitterAuthActivity auth = Robolectric.buildActivity(TwitterAuthActivity.class).setup().get();
        // Waits for the web view, then for the URL it loaded, whose query carries over to the
        // request below.
        WebView web = await(() -> findWebView(auth.getWindow().getDecorView()));
        String page = await(() -> shadowOf(web).getLastLoadedUrl());
        // twitter4j keeps the sign-in page's host from its first use in the process: ask this test's server.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl + "twitter/oauth/authenticate?" + new URL(page).getQuery()).openConnection();
        // Redirects are turned off so the 302 can be checked and its Location handed to the
        // activity's WebViewClient; a true return means the client took it.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        // The activity must finish with RESULT_OK once the callback is handled.
        await(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
    }

    // TW.1, TW.4 (reached from the list)
    @Test
    public void showsEventTweetsAndAdminTimeline() throws Exception {
        TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class).setup().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The dialog shown on open is dismissed with its negative button before the tabs are read.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Tab 1 is titled with the admin term from the settings.
        assertEquals("worldfood", pager.getAdapter().getPageTitle(1));
        TwitterActivity.ViewPagerFragmentAdapter tabs = (TwitterActivity.ViewPagerFragmentAdapter) pager.getAdapter();
        TwitterAllTabFragment all = (TwitterAllTabFragment) tabs.getItem(0);
        await(() -> all.adapter.getCount() == 2);
        ListView admin = tabs.getItem(1).getView().findViewById(R.id.listView);
        // The admin list's count includes footers, so they are subtracted before expecting one
        // tweet.
        await(() -> admin.getAdapter().getCount() - admin.getFooterViewsCount() == 1);
        TextView first = admin.getAdapter().getView(0, null, admin).findViewById(R.id.txt_text);
        assertEquals("Doors open at 8:00 #worldfood", first.getText().toString());

        ListView allList = all.getView().findViewById(R.id.listView);
        // Clicking row 1 of the all tab must open the detail for tweet 5001 and pass its bigger
        // profile image.
        shadowOf(allList).performItemClick(1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TweetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(5001L, detail.getLongExtra("tweetid", 0));
        assertTrue(detail.getStringExtra("imageurl").endsWith("tw_bigger.png"));
    }

    // TW.2, TW.3
    @Test
    public void signInThenComposeWithTheEventHashtag() throws Exception {
        signIn();
        assertTrue(TwitterAuthActivity.isLoggedIn());
        // The stub issues tokens that begin with 9001-, and the app stores them in user
        // preferences.
        assertTrue(UserPreferenceUtil.getString("twitter_access_token", "").startsWith("9001-"));

        TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class).setup().get();
        // The second right action button starts the compose screen, whose text comes prefilled
        // with the post term.
        activity.onRightActionButton2Click();
        Intent compose = shadowOf(activity).getNextStartedActivity();
        SocialStreamNewPostActivity post = Robolectric.buildActivity(SocialStreamNewPostActivity.class, compose).setup().get();
        EditText message = post.findViewById(R.id.et_msg);
        assertTrue(message.getText().toString().contains("#worldfood"));
        message.setText("Street food tour " + message.getText());
        post.findViewById(R.id.btnSocialShareDone).performClick();
        // Polls the stub's search until the new tweet is found.
        await(() -> get("search/tweets.json?q=tour").getJSONArray("statuses").length() == 1);
    }

    // TW.4
    @Test
    public void favouriteAndRetweetReachTwitter() throws Exception {
        signIn();
        // The extras carry what the detail screen needs for tweet 5002.
        Intent open = new Intent().putExtra("tweetid", 5002L).putExtra("userscreenname", "ana_lima").putExtra("username", "ana_lima")
                .putExtra("tweetsource", "web").putExtra("tweettext", "Loving the spice workshop #worldfood").putExtra("createddate", new java.util.Date());
        TweetDetailActivity detail = Robolectric.buildActivity(TweetDetailActivity.class, open.setClass(RuntimeEnvironment.getApplication(), TweetDetailActivity.class)).setup().get();
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); } // the status loads in onResume
        detail.findViewById(R.id.iv_favourite).performClick();
        // Each action is checked on the stub's copy of the tweet, read through statuses/show.
        await(() -> tweet(5002).getInt("favorite_count") == 1);
        detail.findViewById(R.id.iv_retweet).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> tweet(5002).getInt("retweet_count") == 1);
    }
}
