/*
 * Tests the photo wall against the stub server's photo service. setUp starts the server, selects
 * event 12, stores the API key, the secret and the search term as event settings, and clears any
 * saved token, so each test starts signed out; tearDown stops the server. One test opens the wall
 * and a photo's gallery; the other signs in through the web view, uploads a generated image and
 * logs out. await polls and findWebView locates the sign-in web view.
 */
package com.ralnevel.android.eventedge.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.SortingPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import server.EventServer;

/** Flickr wall against the stub server's Flickr: the event tag's photos, gallery, sign-in, upload, logout. */
@RunWith(HttpClientRunner.class)
public class FlickrScreenTest {

    private EventServer server;

    @Before
    public void setUp() throws Exception {
        server = EventServer.start(0);
        UrlUtil.EE_BASE_URL = server.baseUrl;
        EventEdgeApplication.setCurrentEvent("12");
        String[][] settings = {{"flickr_api_key", "fl-key"}, {"flickr_api_secret", "fl-secret"}, {"flickr_search_term", "worldfood"}};
        for (String[] s : settings)
            DatabaseUtil.getDatabaseInstance().execSQL("INSERT INTO event_settings (setting_name, setting_value, fk_event_id, status) VALUES (?,?,'12','A')", s);
        // Without clearing, a token saved by an earlier test could remain, and the first tap would
        // not start sign-in.
        FlickrUtil.clearToken();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Follows the same rule as LoggedInTest's await (non-null and not FALSE) but tries up to 400
     * times, 25 ms apart, about ten seconds.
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
     * Depth-first search that returns the first WebView in the tree, or null when there is none.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    // FL.1
    @Test
    public void wallShowsTheEventTagAndOpensTheGallery() throws Exception {
        FlickersActivity wall = Robolectric.buildActivity(FlickersActivity.class).setup().get();
        GridView grid = wall.findViewById(R.id.gridView);
        // The stub returns two photos for the search term; the one at position 1 is expected to
        // carry the Pasta class caption.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        shadowOf(grid).performItemClick(1);
        Intent open = shadowOf(wall).getNextStartedActivity();
        FlickersDetailsActivity gallery = Robolectric.buildActivity(FlickersDetailsActivity.class, open).setup().get();
        assertEquals("Pasta class", ((TextView) gallery.findViewById(R.id.txt_caption)).getText().toString());
    }

    // FL.2
    @Test
    public void signInUploadAndLogOut() throws Exception {
        FlickersActivity wall = Robolectric.buildActivity(FlickersActivity.class).setup().get();
        // While signed out, this button starts the sign-in screen for a result.
        wall.onRightActionButton2Click();
        Intent login = shadowOf(wall).getNextStartedActivityForResult().intent;
        FlickrAuthActivity auth = Robolectric.buildActivity(FlickrAuthActivity.class, login).setup().get();
        WebView web = await(() -> findWebView(auth.getWindow().getDecorView()));
        // The web view only records URLs, so the test requests the page itself with redirects
        // turned off and reads the Location header.
        String page = await(() -> shadowOf(web).getLastLoadedUrl());
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection(); // the test plays the browser
        c.setInstanceFollowRedirects(false);
        // Handing the redirect target to the client's shouldOverrideUrlLoading completes sign-in;
        // true means the client handled the URL itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        await(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("eventguest", FlickrUtil.getOAuthToken(wall).getUser().getUsername());
        // Returning the result lets the wall act on the signed-in state before the same button is
        // tapped again to start the upload.
        shadowOf(wall).receiveResult(login, Activity.RESULT_OK, null);

        wall.onRightActionButton2Click();
        Intent uploadIntent = shadowOf(wall).getNextStartedActivityForResult().intent;
        assertEquals(FlickrUploadActivity.class.getName(), uploadIntent.getComponent().getClassName());
        FlickrUploadActivity upload = Robolectric.buildActivity(FlickrUploadActivity.class, uploadIntent).setup().get();
        // A 32x32 PNG in the cache directory gives the upload a real file to send.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dish.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        upload.findViewById(R.id.btnFlickrUploadChoose).performClick();
        // The chooser's result is passed back as a file Uri pointing at that PNG.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) upload.findViewById(R.id.edtFlickrUploadTitle)).setText("Street tacos");
        upload.findViewById(R.id.btnFlickrUploadSend).performClick();
        await(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        shadowOf(wall).receiveResult(uploadIntent, Activity.RESULT_OK, null);
        GridView grid = wall.findViewById(R.id.gridView);
        // After the upload result, the wall shows three photos, one more than before.
        await(() -> grid.getAdapter().getCount() == 3);

        wall.onRightActionButton1Click(); // overflow: its only entry is logout
        // popup is a private field, so reflection reads it to reach its list.
        Field popup = FlickersActivity.class.getDeclaredField("popup");
        popup.setAccessible(true);
        ListView menu = ((SortingPopup) popup.get(wall)).getSortingListview();
        shadowOf(menu).performItemClick(0);
        // Logging out removes the stored token, so none is returned.
        assertNull(FlickrUtil.getOAuthToken(wall));
    }
}
