/*
 * Shows a web page in a WebView, either loaded from a URL or built from a caller-supplied HTML
 * fragment wrapped in a styled head, with reload, back and forward buttons. Callers build the
 * launch Intent with the static getIntent overloads, and onCreate reads those extras, sets up the
 * WebView and its clients, then either shows the error layout or calls loadPage. Progress
 * callbacks hide the loading layout and refresh the navigation buttons. Downloads started in the
 * page pass a storage permission check before openMaterial hands the link to DownloadFileTask,
 * whose onDownload callback closes the activity.
 */
package com.ralnevel.android.eventedge.webview;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.materials.DownloadFileTask;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomImageButton;

import java.io.File;

public class WebViewActivityNew extends BaseActivity implements DownloadFileTask.DownloadCallBack, View.OnClickListener {

	/**
	 * Boolean extra read in onCreate; when true, http(s) links in HTML mode load in this WebView
	 * instead of in a new activity. None of the getIntent overloads sets it, so callers add it to
	 * the Intent themselves.
	 */
	public static final String EXTRA_REDIRECT_ON_SAME_SCREEN = "extra_finish_on_redirect";

	private WebView webview;

	private ProgressBar progressBar = null;

	private String url = null;

	private CustomImageButton btnReload, btnForward, btnPrevious;

	/**
	 * Set by the download listener and kept so onRequestPermissionsResult can resume the download
	 * once the permission is granted.
	 */
	private String mimeTypeForMaterial;

	private String urlForMaterial;

	protected DownloadFileTask downloadFileTask;

	private View progressLayout, errorLayout, view;

	/**
	 * html is the caller's body fragment; htmlHead is built by getFonts and placed before it in
	 * loadPage.
	 */
	private String html, htmlHead;

	/**
	 * isHtml turns on whenever EXTRA_HTML is present; hasTitle keeps page titles from replacing a
	 * title the caller passed in.
	 */
	private boolean isHtml, hasTitle, redirectOnSameScreen;

	/**
	 * Static, so all instances share these, and each getFonts call overwrites them.
	 */
	private static String str_font_bold, str_font_regular_italic,
			str_font_light, str_font_light_italic, str_font_regular,
			str_font_medium;

	/**
	 * While true, onProgressChanged leaves progressLayout visible so it keeps covering the running
	 * download.
	 */
	protected boolean fileDownloadInProgress;

	private static final String EXTRA_HTML = "extra_html";

    public static final String MAP_URL = "https://www.google.com/maps?q=";

	private LayoutInflater inflater;

	/** Builds an intent to launch this activity.*/
    public static Intent getIntent(Context ctx, String url, String title, boolean showBackButton){
        return getIntent(ctx, url, null, title, showBackButton);
    }
    /**
     * The URL goes through getSecureUrl before it is stored, and title and html are added only
     * when non-empty, so onCreate falls back to the default title or to plain URL loading.
     */
    public static Intent getIntent(Context ctx, String url, String html, String title, boolean showBackButton){
        Intent intObj = new Intent(ctx, WebViewActivityNew.class);
        intObj.putExtra("extra_url", CommonUtil.getSecureUrl(url));
        intObj.putExtra("extra_backLinkVisible", showBackButton);
        if (!TextUtils.isEmpty(title)) {
            intObj.putExtra("extra_title", title);
        }
        if (!TextUtils.isEmpty(html)) {
            intObj.putExtra(EXTRA_HTML, html);
        }
        return intObj;
    }

	/** Builds an intent to launch this activity.*/
	public static Intent getIntent(Context ctx, String url, String title, boolean showBackButton, boolean shareVisible){
        return getIntent(ctx, url, null, title, showBackButton, shareVisible, null);
    }
    /**
     * Also stores the share flag and the share text; the share text is stored even when null.
     */
    public static Intent getIntent(Context ctx, String url, String html, String title, boolean showBackButton, boolean shareVisible, String shareText){
        Intent intObj = new Intent(ctx, WebViewActivityNew.class);
        intObj.putExtra("extra_url", CommonUtil.getSecureUrl(url));
        intObj.putExtra("extra_backLinkVisible", showBackButton);
		intObj.putExtra("extra_shareVisible", shareVisible);
		intObj.putExtra("extra_shareText", shareText);
        if (!TextUtils.isEmpty(title)) {
            intObj.putExtra("extra_title", title);
        }
        if (!TextUtils.isEmpty(html)) {
            intObj.putExtra(EXTRA_HTML, html);
        }
        return intObj;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);

		// The layout is inflated into the base class's middle container, and view is later used to
		// find the WebView.
		view = inflater.inflate(R.layout.webview_new, getMiddleContent());

		// Must run before loadPage, because it builds htmlHead.
		getFonts();

		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			url = bundle.getString("extra_url");
			// Applied again here, so intents built without the helpers get the same URL handling.
			url=CommonUtil.getSecureUrl(url);
			if (bundle.containsKey(EXTRA_HTML)) {
				isHtml = true;
				html = bundle.getString(EXTRA_HTML);
			}
			if(bundle.getBoolean("extra_backLinkVisible", false)){
				setBackButton();
			}
			if(bundle.getBoolean("extra_shareVisible", false)){
				setRightActionBtn1Resource(R.attr.share, false, true);
			}

			if(bundle.containsKey(EXTRA_REDIRECT_ON_SAME_SCREEN)) {
				redirectOnSameScreen = bundle.getBoolean(EXTRA_REDIRECT_ON_SAME_SCREEN);
			}
			setHomeButton();
			String title = bundle.getString("extra_title");
			if (!TextUtils.isEmpty(title)) {
				hasTitle = true;
				setModuleName(title);
			} else {
				setModuleName(R.string.module_web_title);
			}
		}else{
			Toast.makeText(this, R.string.no_data_available, Toast.LENGTH_LONG).show();
			// finish only schedules the close; the rest of onCreate still runs with url and html
			// left null.
			finish();
		}

		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// Stays indeterminate until page progress passes 10, as handled in onProgressChanged.
		progressBar.setIndeterminate(true);

		webview = (WebView)view.findViewById(R.id.webview);
		final WebSettings ws = webview.getSettings();

		// Enabling javascript support
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);

		// Enabling built-in zoom
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			ws.setDisplayZoomControls(false);
		}

		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO){
			ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				if (progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);

				// Worked case: at progress 5 the bar stays indeterminate; at 15 it turns
				// determinate and progressLayout is hidden unless a download is running; at 100
				// the bar is hidden and the buttons are refreshed.
				if (progressBar.isIndeterminate()) {
					if (newProgress > 10) {
						progressBar.setIndeterminate(false);
						if (!fileDownloadInProgress && progressLayout.getVisibility()==View.VISIBLE) {
							progressLayout.setVisibility(View.GONE);
						}
					}
				}
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					updateNavigationButtons();
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// While the activity is finishing, returning true reports the dialog as handled,
				// so no JavaScript dialog opens over a closing screen.
				if (isFinishing()) {
					return true;
				} else {
					return super.onJsAlert(view, url, message, result);
				}
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				if (isFinishing()) {
					return true;
				} else {
					return super.onJsPrompt(view, url, message, defaultValue,
							result);
				}
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				if (isFinishing()) {
					return true;
				} else {
					return super.onJsConfirm(view, url, message, result);
				}
			}
		});

		webview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				mimeTypeForMaterial = mimetype;
				urlForMaterial = url;
				// Downloads with an empty MIME type are dropped. When the permission is not yet
				// granted, assertStoragePermission returns false and the download resumes from
				// onRequestPermissionsResult.
				if (!TextUtils.isEmpty(mimeTypeForMaterial)) {
			        if (assertStoragePermission()) {
			            openMaterial(mimetype);
			        }
				}
			}
	    });

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any scheme other than http or https, such as mailto: or tel:, is handed to
				// another app through ACTION_VIEW; failures are ignored, and returning true keeps
				// the WebView from loading it.
				if(!url.startsWith("http://") && !url.startsWith("https://")) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}catch (Exception e){}
		            return true;
		         }else if(isHtml && !redirectOnSameScreen){
		        	Intent intObj = getIntent(WebViewActivityNew.this, url, getModuleName(), true);
		        	startActivity(intObj);
		            return true;
		        }
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				updateNavigationButtons();
				// Only URL pages with no caller-supplied title drive the header title;
				// onPageFinished repeats this once the page title is known.
				if(!isHtml && !hasTitle){
					setModuleName(webview.getTitle());
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(!isHtml && !hasTitle){
                    setModuleName(webview.getTitle());
				}
			}
		});

		btnReload = (CustomImageButton) findViewById(R.id.btnReload);
		btnForward = (CustomImageButton) findViewById(R.id.btnForward);
		btnPrevious = (CustomImageButton) findViewById(R.id.btnPrevious);

		btnReload.setOnClickListener(this);
		btnForward.setOnClickListener(this);
		btnPrevious.setOnClickListener(this);

		//Enable Or Disable based on the default state of the webview
		btnReload.setEnabled(false);
		btnForward.setEnabled(false);
		btnPrevious.setEnabled(false);

		progressLayout = findViewById(R.id.progressLayout);
		// Stays visible until progress passes 10, or until the error layout replaces it.
		progressLayout.setVisibility(View.VISIBLE);
		errorLayout = findViewById(R.id.error);

		// HTML content arrives in the Intent, so it is loaded even when offline; URL mode needs
		// the network.
		if (!isHtml && !NetworkUtil.isOnline(this)) {
			gotoError();
		} else {
			loadPage();
		}
		// HTML mode hides the bottom bar holding the navigation buttons, along with its shadow.
		if (!isHtml) {
			txtRightText.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.bottomLayout).setVisibility(View.GONE);
			findViewById(R.id.shadow).setVisibility(View.GONE);
		}

	}

	private void getFonts() {

		str_font_bold = getString(R.string.font_bold);
		str_font_regular_italic = getString(R.string.font_regular_italic);
		str_font_light = getString(R.string.font_light);
		str_font_light_italic = getString(R.string.font_light_italic);
		str_font_regular = getString(R.string.font_regular);
		str_font_medium = getString(R.string.font_medium);

		htmlHead = "<html><head><meta name='viewport' content='width=device-width; initial-scale=1.0; user-scalable=1;'/><style type='text/css'>a {color:#ff0000 !important;} "
				+ "@font-face { font-family: '"
				+ str_font_bold.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_bold
				+ "');} @font-face { font-family: '"
				+ str_font_regular_italic.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_regular_italic
				+ "');} @font-face { font-family: '"
				+ str_font_light.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_light
				+ "');} @font-face { font-family: '"
				+ str_font_light_italic.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_light_italic
				+ "');} @font-face { font-family: '"
				+ str_font_regular.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_regular
				+ "');} @font-face { font-family: '"
				+ str_font_medium.replaceFirst("[.][^.]+$", "")
				+ "'; src: url('file:///android_asset/"
				+ str_font_medium + "');} </style></head><body>";

	}

	private void loadPage() {
		// The fragment is wrapped in htmlHead and closing tags. When there is no URL, the asset
		// root becomes the base URL, so relative references in the fragment resolve against the
		// assets; url keeps that value for later loads.
		if (!TextUtils.isEmpty(html)) {
			StringBuilder sb = new StringBuilder();
			sb.append(htmlHead).append(html).append("</body></html>");
			if (TextUtils.isEmpty(url)) {
				url = "file:///android_asset/";
			}
			webview.loadDataWithBaseURL(url, sb.toString(), "text/html",
					"UTF-8", null);

		} else {
			webview.loadUrl(url);
		}

	}

	/**
	 * Enables reload so the user can retry after the error layout is shown.
	 */
	private void gotoError() {
		errorLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		btnReload.setEnabled(true);

	}

	/**
	 * An empty URL or about:blank counts as no page, which turns off all three buttons.
	 */
	private void updateNavigationButtons() {
		if (!TextUtils.isEmpty(webview.getUrl())
				&& !webview.getUrl().equals("about:blank")) {
			btnReload.setEnabled(true);

			btnPrevious.setEnabled(webview.canGoBack());
			btnForward.setEnabled(webview.canGoForward());

		} else {
			btnReload.setEnabled(false);
			btnPrevious.setEnabled(false);
			btnForward.setEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Loading stops and any pending download task is cancelled.
		webview.stopLoading();
		if (downloadFileTask != null) {
			downloadFileTask.cancel(true);
		}

	}

	@Override
    protected void onPause() {
        super.onPause();
        try {
            // WebView.onPause and onResume are called by reflection; any exception is ignored,
            // leaving the WebView in its current state.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webview, (Object[]) null);
    	} catch(Exception e) {}
    }
	@Override
    protected void onResume() {
        super.onResume();
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webview, (Object[]) null);
    	} catch(Exception e) {}
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView history is written into the saved state before the base class saves its own.
        webview.saveState(outState);
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}

	/**
	 * Closes the activity whatever the status, and clears the task reference.
	 */
	@Override
	public void onDownload(boolean status, File localFile) {
		finish();
		downloadFileTask = null;
	}

	/**
	 * In HTML mode, once there is no history left, loadPage renders the original fragment again.
	 * For example, after one link opened on the same screen, the first back press returns and
	 * canGoBack becomes false, so the fragment is reloaded.
	 */
	private void goBack(){
		if(webview.canGoBack()){
        	webview.goBack();
        	updateNavigationButtons();
        }
		if(isHtml && !webview.canGoBack()){
        	loadPage();
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.img_right_1:
			String hashtag = null;
			// The seven-argument getIntent always puts extra_shareText, even as null; the
			// SocialSettings fallback is used whenever no share text is set.
			if (getIntent() != null && getIntent().getStringExtra("extra_shareText") != null) {
				hashtag = getIntent().getStringExtra("extra_shareText");
			} else {
				hashtag = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
			}
			// The fallback setting can be null, so it is replaced with an empty string before the
			// share intent is built.
			if (hashtag == null) {
				hashtag = "";
			}
			startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this, hashtag));
			break;

		case R.id.btnReload:
			// If the WebView never loaded anything, for example because the activity started
			// offline, getUrl is empty and a full loadPage runs behind the progress layout;
			// otherwise the current page is reloaded.
			if (errorLayout.getVisibility() == View.VISIBLE) {
				errorLayout.setVisibility(View.GONE);
			}
			if (NetworkUtil.isOnline(this)) {
				if(TextUtils.isEmpty(webview.getUrl())){
					progressLayout.setVisibility(View.VISIBLE);
					loadPage();
				}else{
					webview.reload();
				}
			} else {
				gotoError();
			}
			break;

		case R.id.btnForward:
			if(webview.canGoForward()){
	        	webview.goForward();
	        	updateNavigationButtons();
	        }
			break;

		case R.id.btnPrevious:
			// This is the last case, so it needs no break.
			goBack();
		}

	}

	@Override
	public AssetManager getAssets() {
		return getResources().getAssets();
	}

	/**
	 * Returns true only when the permission is already granted. Otherwise it starts a request,
	 * either directly or after the rationale dialog, and returns false, so the caller waits for
	 * onRequestPermissionsResult. The request code 15001 must match the case there.
	 */
	private boolean assertStoragePermission() {
		boolean permissionAlredayGanted = false;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				new AlertDialog.Builder(this).setTitle(R.string.permission_required_title)
						.setMessage(R.string.material_storage_permission_required_rationale)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								ActivityCompat.requestPermissions(WebViewActivityNew.this,
										new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
										15001);
							}
						}).setCancelable(false).create().show();

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
						15001);
			}
		} else {
			permissionAlredayGanted = true;
		}
		return permissionAlredayGanted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 15001: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openMaterial(mimeTypeForMaterial);
				} else {
					// If the system would not show a rationale after a denial, the dialog explains
					// how to grant the permission by hand; otherwise a short message is shown.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.material_storage_permission_denied_title)
								.setMessage(getString(R.string.material_storage_permission_denied_message)
										+ getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
								.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
									}
								}).setCancelable(false).create().show();
					} else {
						// Permission is denied, "never ask again" not selected.
						showMessage(this, R.string.material_storage_permission_denied_simple_msg);
					}
				}
				break;
			}
		}
	}

	private void openMaterial(String mimetype) {
		// The download flag is set before the WebView is hidden, so progress callbacks keep the
		// progress layout visible.
		fileDownloadInProgress = true;
		progressLayout.setVisibility(View.VISIBLE);
		webview.setVisibility(View.GONE);

        // The file name is keyed on the decimal hashCode of the download link, so the key can
        // carry a minus sign, e.g. "-1203945".
        MaterialsDAO.setLocalFileNameByUrlHash(String.valueOf(urlForMaterial.hashCode()), mimetype);
		// The back-link flag from the launch Intent is passed on to the download task, which
		// reports back through onDownload.
		downloadFileTask = new DownloadFileTask(this, this, getIntent().getExtras().getBoolean("extra_backLinkVisible", false));
		downloadFileTask.exe(urlForMaterial, getModuleName(), false);
	}
}
