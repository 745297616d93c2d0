/*
 * Runs LinkedIn's OAuth 1.0a sign-in inside a dialog that holds a web view. Constructing the
 * dialog replaces the static oAuthService and factory. onCreate fetches a request token on a
 * background thread, stores it in liToken and loads its authorization page, and the web view
 * client catches the redirect to OAUTH_CALLBACK_URL. finish then hands the verifier to the
 * listener once, or an empty verifier on failure. OAuthService and ApiClient put the LinkedIn
 * endpoints they build under serviceUrl().
 */
package com.ralnevel.android.eventedge;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.constant.LinkedInApiUrls;
import com.google.code.linkedinapi.client.impl.LinkedInApiXppClient;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceException;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.ralnevel.android.eventedge.messageboard.LinkedInFragment;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * LinkedIn OAuth 1.0a sign-in in a web view. The request token is fetched off the main thread,
 * the user signs in on LinkedIn's authorization page, and the redirect to the callback URL hands
 * its oauth_verifier to the OnVerifyListener; the caller then trades it for an access token with
 * the static oAuthService and liToken. A failure hands on an empty verifier.
 * LinkedIn lives at UrlUtil.EE_BASE_URL + R.string.linkedin_api_path unless that setting is a full
 * URL; linkedin-j reads its own endpoints from its jar only, so its OAuth service and API client are
 * given here with the same paths under that base.
 */
public class LinkedinDialog extends Dialog {

	public interface OnVerifyListener {
		void onVerify(String verifier);
	}

	/**
	 * Redirect target sent with the request token; the web view client matches on this prefix, so
	 * LinkedIn's redirect must begin with it.
	 */
	public static final String OAUTH_CALLBACK_URL = "x-oauthflow-linkedin://" + LinkedInFragment.OAUTH_CALLBACK_HOST;

	public static LinkedInApiClientFactory factory;
	public static LinkedInOAuthService oAuthService;
	/**
	 * Request token of the latest sign-in; the caller needs it with the verifier to get the access
	 * token, and each new sign-in overwrites it.
	 */
	public static LinkedInRequestToken liToken;

	private final ProgressDialog progressDialog;
	/**
	 * Posts the token result back to the main thread, where the web view must be used.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnVerifyListener verifyListener;
	private WebView webView;
	/**
	 * Set by the first finish so the listener fires once; it is never reset, so each dialog serves
	 * a single sign-in.
	 */
	private boolean verified;

	public LinkedinDialog(Context context, ProgressDialog progressDialog) {
		super(context);
		this.progressDialog = progressDialog;
		// Rebuilt on every construction, so code that uses oAuthService later gets the instance
		// from the newest dialog.
		oAuthService = new OAuthService(Constants.LinkedIn.LINKEDIN_CONSUMER_KEY, Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET);
		factory = LinkedInApiClientFactory.newInstance(Constants.LinkedIn.LINKEDIN_CONSUMER_KEY,
				Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET);
	}

	public void setVerifierListener(OnVerifyListener listener) {
		this.verifyListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the web view from opening the custom-scheme callback; a
				// missing oauth_verifier parameter gives null, which reaches the listener as an
				// empty verifier.
				if (url.startsWith(OAUTH_CALLBACK_URL)) {
					finish(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The caller's progress dialog stays up until a page finishes loading.
				dismissProgress();
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = null;
				try {
					// This is a network call, hence the thread; any failure leaves url null.
					liToken = oAuthService.getOAuthRequestToken(OAUTH_CALLBACK_URL);
					url = liToken.getAuthorizationUrl();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String authUrl = url;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (authUrl != null) {
							webView.loadUrl(authUrl);
						} else {
							// With no authorization URL the flow cannot go on, so the dialog
							// closes and the listener gets an empty verifier.
							finish(null);
						}
					}
				});
			}
		}).start();
	}

	private void finish(String verifier) {
		if (verified)
			return;
		verified = true;
		dismissProgress();
		// isShowing covers a finish that runs after the dialog was already dismissed.
		if (isShowing())
			dismiss();
		if (verifyListener != null)
			verifyListener.onVerify(verifier == null ? "" : verifier);
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/** The LinkedIn service base URL (ends with '/'). */
	public static String serviceUrl() {
		return UrlUtil.serviceUrl(EventEdgeApplication.context, R.string.linkedin_api_path);
	}

	/** linkedin-j's API client for Android (XML pull parsing), its v1 URLs under serviceUrl(). */
	public static class ApiClient extends LinkedInApiXppClient {
		public ApiClient(String consumerKey, String consumerSecret) {
			super(consumerKey, consumerSecret);
		}

		@Override
		protected LinkedInApiUrls.LinkedInApiUrlBuilder createLinkedInApiUrlBuilder(String urlFormat) {
			// A format that starts with the library's fixed API host prefix keeps the rest of its
			// path under serviceUrl(), e.g. a v1/people path lands under the configured base.
			return super.createLinkedInApiUrlBuilder(urlFormat.replace("http://api.linkedin.com/", serviceUrl()));
		}
	}

	/** linkedin-j's OAuth 1.0a service over signpost, its uas/oauth/ endpoints under serviceUrl(). */
	static class OAuthService implements LinkedInOAuthService {
		private final String key, secret;
		private Map<String, String> headers = new HashMap<String, String>();

		OAuthService(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}

		private DefaultOAuthProvider provider() {
			// Endpoints are rebuilt from serviceUrl() on each call as base plus requestToken,
			// accessToken and authorize, so a changed setting applies to the next request.
			String base = serviceUrl() + "uas/oauth/";
			DefaultOAuthProvider provider = new DefaultOAuthProvider(base + "requestToken", base + "accessToken", base + "authorize");
			// 1.0a mode makes signpost send the verifier when trading the request token for the
			// access token.
			provider.setOAuth10a(true);
			for (Map.Entry<String, String> header : headers.entrySet())
				provider.setRequestHeader(header.getKey(), header.getValue());
			return provider;
		}

		private OAuthConsumer consumer(String token, String tokenSecret) {
			OAuthConsumer consumer = new DefaultOAuthConsumer(key, secret);
			// Null token and secret give a fresh consumer for the request-token step; the later
			// steps pass the earlier token pair.
			consumer.setTokenWithSecret(token, tokenSecret);
			return consumer;
		}

		public LinkedInRequestToken getOAuthRequestToken() {
			// Out-of-band callback: no redirect takes place, and the user enters the verifier by
			// hand.
			return getOAuthRequestToken(OAuth.OUT_OF_BAND);
		}

		public LinkedInRequestToken getOAuthRequestToken(String callbackUrl) {
			try {
				OAuthConsumer consumer = consumer(null, null);
				String url = provider().retrieveRequestToken(consumer, callbackUrl);
				// signpost leaves the new token pair in the consumer, and the URL it returns is
				// the authorize page for that token.
				LinkedInRequestToken token = new LinkedInRequestToken(consumer.getToken(), consumer.getTokenSecret());
				token.setAuthorizationUrl(url);
				return token;
			} catch (Exception e) {
				// signpost's checked errors are wrapped in linkedin-j's unchecked exception, which
				// the dialog's background thread catches.
				throw new LinkedInOAuthServiceException(e);
			}
		}

		/**
		 * Starts from the request token pair and the verifier; signpost swaps the consumer's pair
		 * for the access token, which is returned.
		 */
		public LinkedInAccessToken getOAuthAccessToken(LinkedInRequestToken requestToken, String verifier) {
			try {
				OAuthConsumer consumer = consumer(requestToken.getToken(), requestToken.getTokenSecret());
				provider().retrieveAccessToken(consumer, verifier);
				return new LinkedInAccessToken(consumer.getToken(), consumer.getTokenSecret());
			} catch (Exception e) {
				throw new LinkedInOAuthServiceException(e);
			}
		}

		public void signRequestWithToken(HttpURLConnection request, LinkedInAccessToken accessToken) {
			try {
				// Signs the connection with the user's access token pair.
				consumer(accessToken.getToken(), accessToken.getTokenSecret()).sign(request);
			} catch (Exception e) {
				throw new LinkedInOAuthServiceException(e);
			}
		}

		public void invalidateAccessToken(LinkedInAccessToken accessToken) {
			throw new UnsupportedOperationException("the app does not invalidate LinkedIn tokens");
		}

		public void setRequestHeaders(Map<String, String> requestHeaders) {
			// Keeps the caller's map itself, so later add and remove calls change that map.
			headers = requestHeaders;
		}

		public Map<String, String> getRequestHeaders() {
			return headers;
		}

		public void addRequestHeader(String name, String value) {
			headers.put(name, value);
		}

		public void removeRequestHeader(String name) {
			headers.remove(name);
		}

		public void addLocale(Locale locale) {
		}
	}
}
