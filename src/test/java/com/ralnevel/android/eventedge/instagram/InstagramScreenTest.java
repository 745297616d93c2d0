/*
 * Runs the Instagram wall under Robolectric against an EventServer that also answers
 * Instagram-style requests under instagram/v1. setUp starts the server and points the app at it.
 * It stores the search term for event 12 in the local database, opens the wall, and waits until
 * the grid shows two photos. Tests act through the activity and its dialogs. media() then reads an
 * item's state straight from the server over HTTP to confirm likes and comments. signIn plays the
 * browser in the sign-in dialog: it reads the redirect URL and hands it to the dialog's
 * WebViewClient.
 */
package com.ralnevel.android.eventedge.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.EventServer;

/** Instagram wall against the stub server's Instagram: the event tag's photos, sign-in/out, like and comment. */
@RunWith(HttpClientRunner.class)
public class InstagramScreenTest {

    private EventServer server;
    private InstagramActivity wall;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        // The search-term row is inserted before the wall is built, so it is already in place when
        // the wall loads.
        DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_settings (setting_name, setting_value, fk_event_id, status) VALUES ('instagram_search_term','worldfood','12','A')");
        wall = Robolectric.buildActivity(InstagramActivity.class).setup().get();
        grid = wall.findViewById(R.id.gridView);
        // Two photos form the baseline that the tests count from.
        await(() -> grid.getAdapter().getCount() == 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 400 times, 25 ms apart, about 10 s. Any non-null value other than Boolean.FALSE
     * counts as met, so a Boolean callable acts as a predicate and other types return their value.
     * On timeout fail() throws, so the null return is never reached.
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
     * Depth-first search that returns the first WebView found under v, or null.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    JSONObject media(String id) throws Exception {
        // The "\A" delimiter makes next() return the whole response body; closing the Scanner at
        // the end of the try block also closes the stream.
        try (Scanner in = new Scanner(new URL(server.baseUrl + "instagram/v1/media/" + id).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data");
        }
    }

    /** Taps the wall's login button; the test plays the browser of the sign-in dialog. */
    void signIn() throws Exception {
        wall.onRightActionButton1Click();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = findWebView(dialog.getWindow().getDecorView());
        // Redirects are turned off so the server's Location header can be read instead of
        // followed.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        // The redirect target is handed to the dialog's client as if the browser were navigating
        // there; the client must claim it by returning true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        // Sign-in completes asynchronously, so the test waits until a session on the wall holds a
        // token.
        await(() -> new InstagramSession(wall).getAccessToken() != null);
    }

    // IG.1
    @Test
    public void wallShowsTheTagAndSignsInAndOut() throws Exception {
        assertEquals("8002", ((ImageVO) grid.getAdapter().getItem(0)).getId());
        // The two records are added straight to the server's store under the same tag, so the next
        // fetch returns four photos.
        for (String id : new String[]{"8003", "8004"}) // two newer photos, fetched by pull-to-refresh
            server.store.records("insta").add(new JSONObject().put("id", id).put("user", "ana_lima").put("tag", "worldfood").put("created", "2017-06-05 12:00:00"));
        wall.callImagesURL(true);
        await(() -> grid.getAdapter().getCount() == 4);
        // After the refresh, the first grid item must be the newly added 8004 instead of 8002.
        assertEquals("8004", ((ImageVO) grid.getAdapter().getItem(0)).getId());
        signIn();
        assertTrue(new InstagramSession(wall).getAccessToken().startsWith("ig"));
        // Tapping while signed in opens a confirm dialog, and its positive button signs out.
        // Idling the looper then runs the sign-out before the token check.
        wall.onRightActionButton1Click();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new InstagramApp(wall, "", "", "").hasAccessToken());
    }

    // IG.2
    @Test
    public void likeAndCommentReachInstagram() throws Exception {
        signIn();
        // Item 0 is 8002 from setUp; the detail screen is opened for a result.
        shadowOf(grid).performItemClick(0);
        Intent open = shadowOf(wall).getNextStartedActivityForResult().intent;
        InstagramDetailActivity detail = Robolectric.buildActivity(InstagramDetailActivity.class, open).setup().get();
        detail.findViewById(R.id.imageViewFav).performClick();
        // Waits for the server's like count for 8002 to reach 6.
        await(() -> media("8002").getJSONObject("likes").getInt("count") == 6);

        // The 160-character text is built by replacing the NUL chars of a new array with 'a'. Both
        // texts go through the same comment dialog.
        for (String text : new String[]{new String(new char[160]).replace('\0', 'a'), "Looks great"}) { // 160 characters are refused
            detail.findViewById(R.id.imageBtnComment).performClick();
            AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) box.findViewById(R.id.edtPreRegEmail)).setText(text);
            box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only one comment is counted and its text is the short one, so the 160-character text
        // must not have been posted.
        await(() -> media("8002").getJSONObject("comments").getInt("count") == 1);
        assertEquals("Looks great", media("8002").getJSONObject("comments").getJSONArray("data").getJSONObject(0).getString("text"));
    }
}
