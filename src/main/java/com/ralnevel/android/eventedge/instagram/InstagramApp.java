/*
 * Runs the sign-in in two stages linked by the redirect. authorize() opens a WebView dialog whose
 * client spots the callback URL and either hands the code to fetchAccessToken() or reports an
 * error. The token exchange runs on a new thread and stores the result through the session. Every
 * outcome reaches the listener through the main-thread handler, and the listener is read only at
 * delivery, so a null listener drops the outcome.
 */
package com.ralnevel.android.eventedge.instagram;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Instagram sign-in (OAuth 2 code flow): authorize() shows the service's authorization page in a
 * dialog, catches the redirect to the callback URL, trades the code for an access token and keeps
 * it in the InstagramSession. The listener hears the outcome on the main thread. The service
 * lives at UrlUtil.EE_BASE_URL + R.string.instagram_oauth_path unless that is a full URL.
 */
public class InstagramApp {

	public interface OAuthAuthenticationListener {
		void onSuccess();

		void onFail(String error);
	}

	private final Context context;
	private final InstagramSession session;
	private final String clientId;
	private final String clientSecret;
	private final String callbackUrl;
	/**
	 * Bound to the main looper so that results from the worker thread reach the listener on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OAuthAuthenticationListener listener;
	/**
	 * The authorization dialog while it is showing; dismiss() sets it back to null.
	 */
	private Dialog dialog;

	public InstagramApp(Context context, String clientId, String clientSecret, String callbackUrl) {
		this.context = context;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.callbackUrl = callbackUrl;
		this.session = new InstagramSession(context);
	}

	public void setListener(OAuthAuthenticationListener listener) {
		this.listener = listener;
	}

	/**
	 * Only checks that a token is stored, not that the service still accepts it.
	 */
	public boolean hasAccessToken() {
		return session.getAccessToken() != null;
	}

	public void resetAccessToken() {
		session.resetAccessToken();
	}

	/** Base URL of the Instagram API (v1), from R.string.instagram_api_path. */
	public static String getApiUrl() {
		return UrlUtil.serviceUrl(EventEdgeApplication.context, R.string.instagram_api_path);
	}

	private String oauthUrl() {
		return UrlUtil.serviceUrl(context, R.string.instagram_oauth_path);
	}

	/** Shows the authorization page; the listener hears the outcome. */
	public void authorize() {
		// Example result: the oauth base +
		// authorize/?client_id=...&redirect_uri=...&response_type=code&scope=likes%20comments,
		// with each value encoded by the builder.
		String authUrl = Uri.parse(oauthUrl() + "authorize/").buildUpon()
				.appendQueryParameter("client_id", clientId)
				.appendQueryParameter("redirect_uri", callbackUrl)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("scope", "likes comments")
				.build().toString();
		// Creates views and a dialog, so authorize() must run on the main thread with a context
		// that can show a dialog.
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A prefix match, so the callback URL with its query string is caught; returning
				// true keeps the WebView from loading it.
				if (url.startsWith(callbackUrl)) {
					dismiss();
					Uri uri = Uri.parse(url);
					String code = uri.getQueryParameter("code");
					if (code != null) {
						fetchAccessToken(code);
					} else {
						String error = uri.getQueryParameter("error_description");
						fail(error != null ? error : context.getString(R.string.insta_login_failed));
					}
					return true;
				}
				// Any other page, such as the login form, loads in the WebView as usual.
				return false;
			}
		});
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Backing out closes the dialog without any listener call.
		dialog.setCancelable(true);
		dialog.show();
		webView.loadUrl(authUrl);
	}

	private void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}

	private void fetchAccessToken(final String code) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String form = "client_id=" + Uri.encode(clientId) + "&client_secret=" + Uri.encode(clientSecret)
							+ "&grant_type=authorization_code&redirect_uri=" + Uri.encode(callbackUrl)
							+ "&code=" + Uri.encode(code);
					// A body that is not JSON throws here and ends in the catch below.
					JSONObject answer = new JSONObject(post(oauthUrl() + "access_token", form));
					String token = answer.optString("access_token", null);
					// With no access_token, the error text comes from meta.error_message, or from
					// the top-level error_message when there is no meta object.
					if (token == null) {
						JSONObject meta = answer.optJSONObject("meta");
						fail(meta != null ? meta.optString("error_message") : answer.optString("error_message"));
						return;
					}
					JSONObject user = answer.optJSONObject("user");
					// The user fields are null when the answer has no user object.
					session.storeAccessToken(token, user != null ? user.optString("id") : null,
							user != null ? user.optString("username") : null,
							user != null ? user.optString("full_name") : null);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onSuccess();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Every exception, whether from the network or from parsing, is reported with
					// the no-internet message.
					fail(context.getString(R.string.err_msg_no_internet));
				}
			}
		}).start();
	}

	/**
	 * Callable from any thread; the listener call always happens on the main thread.
	 */
	private void fail(final String error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFail(error);
				}
			}
		});
	}

	/**
	 * Posts a form and returns the body as UTF-8 text. For status 400 and up it reads the error
	 * stream, so the service's error JSON reaches the caller instead of an exception; when there
	 * is no body, the result is an empty string.
	 */
	private static String post(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] body = form.getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int code = connection.getResponseCode();
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				in.close();
			}
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
