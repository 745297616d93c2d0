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
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.ralnevel.android.eventedge.messageboard.LinkedInFragment;
import com.ralnevel.android.eventedge.util.Constants;

/**
 * LinkedIn OAuth 1.0a sign-in in a web view. The request token is fetched off the main thread,
 * the user signs in on LinkedIn's authorization page, and the redirect to the callback URL hands
 * its oauth_verifier to the OnVerifyListener; the caller then trades it for an access token with
 * the static oAuthService and liToken. A failure hands on an empty verifier.
 */
public class LinkedinDialog extends Dialog {

	public interface OnVerifyListener {
		void onVerify(String verifier);
	}

	public static final String OAUTH_CALLBACK_URL = "x-oauthflow-linkedin://" + LinkedInFragment.OAUTH_CALLBACK_HOST;

	public static LinkedInApiClientFactory factory;
	public static LinkedInOAuthService oAuthService;
	public static LinkedInRequestToken liToken;

	private final ProgressDialog progressDialog;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnVerifyListener verifyListener;
	private WebView webView;
	private boolean verified;

	public LinkedinDialog(Context context, ProgressDialog progressDialog) {
		super(context);
		this.progressDialog = progressDialog;
		oAuthService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(
				Constants.LinkedIn.LINKEDIN_CONSUMER_KEY, Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET);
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
				if (url.startsWith(OAUTH_CALLBACK_URL)) {
					finish(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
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
		if (isShowing())
			dismiss();
		if (verifyListener != null)
			verifyListener.onVerify(verifier == null ? "" : verifier);
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
