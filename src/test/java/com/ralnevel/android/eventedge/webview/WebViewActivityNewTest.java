/*
 * Two tests drive the in-app browser screen through its WebView shadow. The first loads an HTML
 * fragment and checks that a tel: link goes out as a view intent, that a web link opens a second
 * browser screen loading the https form of the address, and that the share button starts a social
 * post carrying the hashtag. The second follows a link to a PDF on the stub server, hands the file
 * to the page's download listener, and waits until the downloaded file is opened to check its name
 * and header. awaitOpenedFile does that waiting for both downloads.
 */
package com.ralnevel.android.eventedge.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.HttpClientRunner;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import server.EventServer;

/** In-app browser: HTML content is shown, phone/mail links go to other apps, web links open a page screen, share. */
@RunWith(HttpClientRunner.class)
public class WebViewActivityNewTest {

    // WV.1
    @Test
    public void showsHtmlAndRoutesItsLinks() {
        EventEdgeApplication.setCurrentEvent("12");
        // No URL, the HTML body, the title "About", two flags both true, and a hashtag that must
        // reach the share intent.
        Intent open = WebViewActivityNew.getIntent(RuntimeEnvironment.getApplication(), null,
                "<p>Call <a href='tel:+33400000301'>us</a> or see <a href='http://example.org/menu'>the menu</a></p>", "About", true, true, "#worldfood");
        WebViewActivityNew page = Robolectric.buildActivity(WebViewActivityNew.class, open).setup().get();
        WebView web = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("the menu</a>"));
        // The HTML is loaded with the asset folder as its base address.
        assertEquals("file:///android_asset/", shadow.getLastLoadDataWithBaseURL().baseUrl);

        // A true return means the screen handled the link itself and the WebView does not load it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:+33400000301"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+33400000301", dial.getDataString());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/menu"));
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivityNew.class.getName(), link.getComponent().getClassName());
        WebViewActivityNew linked = Robolectric.buildActivity(WebViewActivityNew.class, link).setup().get();
        // The linked screen loads the https form of the http link it was given.
        assertEquals("https://example.org/menu", shadowOf((WebView) linked.findViewById(R.id.webview)).getLastLoadedUrl());

        page.findViewById(R.id.img_right_1).performClick();
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(SocialStreamNewPostActivity.class.getName(), share.getComponent().getClassName());
        // The hashtag is checked anywhere in the extras' text rather than under a particular key.
        assertTrue(share.getExtras().toString().contains("#worldfood"));
    }

    // WV.1: a file linked from a page downloads from the https address the app makes of the link
    @Test
    public void aFileLinkedFromAPageDownloadsOverHttps() throws Exception {
        EventServer server = EventServer.start(0);
        try {
            EventEdgeApplication.setCurrentEvent("12");
            // The storage read permission is granted before the download and the opening of the
            // file.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // A plain-http link to the stub server; the screen it opens loads the https form.
            String link = server.baseUrl + "programme.pdf";
            WebViewActivityNew page = Robolectric.buildActivity(WebViewActivityNew.class, WebViewActivityNew.getIntent(
                    RuntimeEnvironment.getApplication(), null, "<a href='" + link + "'>Programme</a>", "About", true)).setup().get();
            WebView web = page.findViewById(R.id.webview);
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            WebViewActivityNew linked = Robolectric.buildActivity(WebViewActivityNew.class, shadowOf(page).getNextStartedActivity()).setup().get();
            ShadowWebView file = shadowOf((WebView) linked.findViewById(R.id.webview));
            String url = file.getLastLoadedUrl();
            // Expected: the stub server's address with http replaced by https.
            assertEquals(link.replace("http://", "https://"), url);

            file.getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 0); // the WebView hands the file over
            File pdf = awaitOpenedFile(linked);
            // The saved file is named by the hash code of the address it came from plus ".pdf", so
            // the download from the https address and the later one from the http link get
            // different names.
            assertEquals(url.hashCode() + ".pdf", pdf.getName());
            // ISO-8859-1 maps each byte to one char, so the file's first bytes compare as the text
            // "%PDF".
            assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

            // a web page follows its own links; a file linked from it downloads from that link
            assertFalse(file.getWebViewClient().shouldOverrideUrlLoading(linked.findViewById(R.id.webview), link));
            file.getDownloadListener().onDownloadStart(link, "", "", "application/pdf", 0);
            assertEquals(link.hashCode() + ".pdf", awaitOpenedFile(linked).getName());
        } finally {
            server.stop();
        }
    }

    /**
     * Polls up to 250 times, 20 ms apart, for the next activity the page starts, and returns the
     * file its data URI points at; the caller expects that intent to open the downloaded file.
     */
    private static File awaitOpenedFile(WebViewActivityNew page) throws Exception {
        Intent open = null;
        for (int i = 0; i < 250 && (open = shadowOf(page).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20); // the download runs in an AsyncTask
            ShadowLooper.idleMainLooper();
        }
        // getPath drops the scheme, leaving the file's local path.
        return new File(open.getData().getPath());
    }
}
