/*
 * Runs the OAuth sign-in on two background threads that hand their results to the UI thread
 * through handler. onCreate gets a request token and loads the authorize page. The WebView client
 * catches the callback redirect and calls retrieveAccessToken, which saves the access token. Both
 * threads use the one consumer; the first step sets its token and the second signs with it. Any
 * failure goes to fail, which closes the screen.
 */
package com.ralnevel.android.eventedge.flickr;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.http.HttpParameters;

/**
 * Flickr sign-in (OAuth 1.0a, parameters signed into the query string as Flickr takes them):
 * asks the service for a request token, shows its authorization page in a WebView, catches the
 * redirect to R.string.flickr_callback, trades the verifier for an access token and stores it
 * (FlickrUtil.getOAuthToken reads it). Finishes with RESULT_OK on success, RESULT_CANCELED
 * otherwise.
 */
public class FlickrAuthActivity extends BaseActivity {

	private WebView webView;
	private OAuthConsumer consumer;
	private String service;
	private String callback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setModuleName(getString(R.string.social_setting_lbl_flickr));
		setBackButton();
		// Set first, so every exit other than a successful sign-in reports RESULT_CANCELED; only
		// the access-token step replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		if (TextUtils.isEmpty(FlickrUtil.getApiKey()) || TextUtils.isEmpty(FlickrUtil.getApiSecret())) {
			showMessage(this, R.string.flickr_api_not_configured);
			finish();
			return;
		}
		service = FlickrUtil.getServiceUrl(this) + "services/oauth/";
		callback = getString(R.string.flickr_callback);
		// This consumer is shared by both network steps and receives the request token below.
		consumer = FlickrUtil.newConsumer(null);

		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the callback URL; every other URL
				// loads as usual.
				if (url.startsWith(callback)) {
					String verifier = Uri.parse(url).getQueryParameter(OAuth.OAUTH_VERIFIER);
					retrieveAccessToken(verifier);
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				stopProgressBar();
				super.onPageFinished(view, url);
			}
		});
		getMiddleContent().addView(webView);
		showProgressBar();

		// The token requests are network calls, so they run off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpParameters token = request(OAuth.addQueryParameters(service + "request_token",
							OAuth.OAUTH_CALLBACK, callback));
					// The request token and secret must be on the consumer before the authorize
					// URL is built and before the access-token request, which is signed with them.
					consumer.setTokenWithSecret(token.getFirst(OAuth.OAUTH_TOKEN, true),
							token.getFirst(OAuth.OAUTH_TOKEN_SECRET, true));
					final String authUrl = OAuth.addQueryParameters(service + "authorize",
							OAuth.OAUTH_TOKEN, consumer.getToken(), "perms", "write");
					// WebView must be used on the UI thread, so loading the page is posted back
					// from this worker thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(authUrl);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					fail();
				}
			}
		}).start();
	}

	private void retrieveAccessToken(final String verifier) {
		showProgressBar();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpParameters access = request(OAuth.addQueryParameters(service + "access_token",
							OAuth.OAUTH_VERIFIER, verifier));
					FlickrUtil.saveOAuthToken(access.getFirst(OAuth.OAUTH_TOKEN, true),
							access.getFirst(OAuth.OAUTH_TOKEN_SECRET, true), access.getFirst("user_nsid", true),
							access.getFirst("username", true), access.getFirst("fullname", true));
					handler.post(new Runnable() {
						@Override
						public void run() {
							stopProgressBar();
							setResult(RESULT_OK);
							finish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					fail();
				}
			}
		}).start();
	}

	/** Signs url with the consumer, GETs it and returns the form-encoded answer; throws on failure. */
	private HttpParameters request(String url) throws Exception {
		// Both token steps go through here. The form-encoded answer is split into parameters, and
		// a missing or empty token or secret counts as a refusal, so the caller's catch block runs
		// fail.
		HttpParameters answer = OAuth.decodeForm(FlickrUtil.get(consumer.sign(url)));
		if (TextUtils.isEmpty(answer.getFirst(OAuth.OAUTH_TOKEN))
				|| TextUtils.isEmpty(answer.getFirst(OAuth.OAUTH_TOKEN_SECRET))) {
			throw new IllegalStateException("token refused: " + answer);
		}
		return answer;
	}

	/**
	 * Called from the worker threads, so the progress bar, message and finish are posted to the UI
	 * thread.
	 */
	private void fail() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				stopProgressBar();
				showMessage(FlickrAuthActivity.this, R.string.err_msg_no_internet);
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * This screen has no use for any of the base activity's action buttons.
	 */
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
}
