/*
 * Shows a sponsor's web page, whose URL comes from the "sponsorLink" intent extra, in a WebView
 * placed in the BaseActivity middle area. A WebChromeClient drives a progress bar, and the inner
 * WebClient sends links ending in certain file extensions to an external viewer and replaces
 * failed loads while online. Back presses move through the WebView history before reaching the
 * activity.
 */
package com.ralnevel.android.eventedge.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

public class SponsorDetailActivity extends BaseActivity
{
    /**
     * Private preferences file holding the DOUBLE_TAP_TOAST_COUNT value that onCreate resets.
     */
    private static final String PREF_FILE = "WebViewSettings";

    private LayoutInflater mInflater;

    WebView webview;
    ProgressBar progressBar;

    private static final String DOUBLE_TAP_TOAST_COUNT = "double_tap_toast_count";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setBackButton();
        // Heading uses the module name of feature 3, the same feature AboutSponsorsDAO uses for
        // its sponsor entry title.
        setModuleNameByFeature(3);
        startFlipping();

        mInflater = LayoutInflater.from(this);

        View v = mInflater.inflate(R.layout.about_sponsor_detail, getMiddleContent());

        SharedPreferences settings = getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        // A missing key defaults to 1, so the first run writes 0 and later runs skip the write.
        if (settings.getInt(DOUBLE_TAP_TOAST_COUNT, 1) > 0)
        {
            settings.edit().putInt(DOUBLE_TAP_TOAST_COUNT, 0).commit();
        }

        this.webview = (WebView) v.findViewById(R.id.webview);
        // Looked up on the activity rather than v, so the progress bar may sit anywhere in the
        // full layout.
        progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);

        webview.getSettings().setJavaScriptEnabled(true);

        // Show the vertical scroll bar
        webview.setVerticalScrollBarEnabled(true);

        webview.getSettings().setBuiltInZoomControls(true);

        webview.setWebViewClient(new WebClient(this));

        webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // Re-shows the bar on any update after a finished load, then hides it again once
                // progress reaches 100.
                if (progressBar.getVisibility() == View.GONE) 
                {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(progress);

                if (progress == 100)
                {
                    progressBar.setVisibility(View.GONE);
                }

                super.onProgressChanged(view, progress);

            }
        });

        // Requires the starting intent to carry extras with the page address under "sponsorLink".
        webview.loadUrl(getIntent().getExtras().getString("sponsorLink"));

    }

    class WebClient extends WebViewClient
    {

        Context mContext;

        WebClient(Context context)
        {
            this.mContext = context;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            // Matching uses endsWith on the whole URL, so "doc.pdf" is handed off but "doc.PDF" or
            // "doc.pdf?v=2" is loaded normally.
            if (url.endsWith(".zip") || url.endsWith(".mp3") || url.endsWith(".pdf") || url.endsWith(".pps")
                    || url.endsWith(".ppt") || url.endsWith(".rm"))
            {
                try
                {
                    // If no installed app handles the URL, the resulting exception is caught and
                    // only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // While offline nothing is replaced, so the WebView's own error handling applies.
            if (NetworkUtil.isOnline(SponsorDetailActivity.this))
            {
                if (failingUrl.startsWith("tel:"))
                {
                    // ACTION_DIAL opens the dialer with the number filled in without placing a
                    // call; the WebView then loads the "url" extra.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(failingUrl));
                    startActivity(dialIntent);
                    webview.loadUrl(getIntent().getExtras().getString("url"));
                }
                else
                {
                    webview.loadData("<html><body><b><center>" + getString(R.string.page_not_found)
                            + "</center></b></body></html>", " text/html", "utf-8");
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
        {
            // Back steps through the WebView history first; only when there is none left does the
            // activity handle it.
            if (webview.canGoBack()) 
            {
                webview.goBack();
                return false;
            }
        }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLeftActionButton1Click()
    {

    }

    @Override
    public void onRightActionButton1Click()
    {

    }

    @Override
    public void onRightActionButton2Click()
    {

    }

    @Override
    public void onLeftActionButton2Click()
    {

    }

}
