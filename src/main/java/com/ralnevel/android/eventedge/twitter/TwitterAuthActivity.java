/*
 * Signs a user in to Twitter through an embedded WebView and keeps one shared, lazily built
 * Twitter client in static fields for the rest of the app. onCreate fetches an OAuth request token
 * on a background thread, loadData opens the authentication page, and the WebViewClient catches
 * the callback URL, trades its verifier for an access token, rebuilds the shared client and stores
 * the token with saveAccessToken. Elsewhere, getTwitter and init build that client from the saved
 * user token or, when none is saved, from an application-only OAuth2 bearer token cached in shared
 * preferences. logout blanks the saved user token and clears the in-memory copy, so isLoggedIn
 * reports signed out.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.storage.UserPreferenceUtil;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Activity used to sign in with Twitter.
 */

public class TwitterAuthActivity extends BaseActivity{
	/**
	 * Intent extra key; when true, onCreate hides the top bar instead of setting the module title,
	 * flipping and back button.
	 */
	public static final String isSocial = "IS_SOCIAL";
	/**
	 * Shared client handed out by getTwitter; it is static so it outlives this activity, and it is
	 * replaced by init or by a completed sign-in.
	 */
	private static Twitter twitter;
	/**
	 * Result of the first OAuth step; loadData builds the login URL from it, and the callback
	 * handler exchanges it together with oauthVerifier.
	 */
	private RequestToken requestToken;
	private WebView webView;
	private String oauthVerifier = "";
	/**
	 * In-memory copy of the saved user token; isLoggedIn treats any non-empty value as signed in.
	 */
	private static String accessToken;
	private static String accessTokenSecret;
	/**
	 * Client holding only the consumer key and secret, used for the two sign-in OAuth calls and
	 * kept apart from the shared client.
	 */
	private Twitter twitterForLogin;
	/**
	 * Initialize Twitter Client
	 */
	public static void init(Context context) {

		// Does nothing when a client already exists; getTwitter clears the field first when it
		// wants a rebuild.
		if(twitter==null){
			// Runs before any ConfigurationBuilder is created so the builders pick up the service
			// URLs.
			TwitterUtil.useServiceUrls(context);

			accessToken = UserPreferenceUtil.getString("twitter_access_token", "");
			accessTokenSecret = UserPreferenceUtil.getString("access_tokensecret", null);

			// A saved user token yields a client that acts as that user; otherwise the app-only
			// branch below is used.
			if (accessToken!=null&&accessToken.length()>0) {
				ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
				configurationBuilder.setDebugEnabled(true)
				.setOAuthConsumerKey(SocialSettings.getString(Constants.TWITTER_CONSUMER_KEY,EventEdgeApplication.EVENT_ID))
				.setOAuthConsumerSecret(SocialSettings.getString(Constants.TWITTER_SECRET_KEY,EventEdgeApplication.EVENT_ID));
				configurationBuilder.setIncludeEntitiesEnabled(true);
				configurationBuilder.setOAuthAccessToken(accessToken);
				configurationBuilder.setOAuthAccessTokenSecret(accessTokenSecret);
				Configuration build = configurationBuilder.build();
				twitter = new TwitterFactory(build).getInstance();
			}else{
				// No user token: fall back to application-only (OAuth2) authentication
				ConfigurationBuilder cb = new ConfigurationBuilder();
				cb.setApplicationOnlyAuthEnabled(true);
				cb.setOAuthConsumerKey(SocialSettings.getString(Constants.TWITTER_CONSUMER_KEY,EventEdgeApplication.EVENT_ID)).setOAuthConsumerSecret(SocialSettings.getString(Constants.TWITTER_SECRET_KEY,EventEdgeApplication.EVENT_ID));
				cb.setIncludeEntitiesEnabled(true);

				// A cached bearer token is reused; only when its type or value is missing is a new
				// one requested and stored. If that request fails, oauth stays null and the client
				// is still built with it.
				String type=SharedPreferenceUtil.getString("oauth2_type", "");
				String token=SharedPreferenceUtil.getString("oauth2_token", "");
				OAuth2Token oauth=null;
				if (type.length()>0&&token.length()>0) {
					oauth=new OAuth2Token(type, token);
				}else{
					try {
						oauth=new TwitterFactory(cb.build()).getInstance().getOAuth2Token();
						saveOAuth2Token(oauth.getTokenType(),oauth.getAccessToken());
					} catch (TwitterException e) {
						e.printStackTrace();
					}
				}

				// The second builder carries no consumer key; the key, secret and bearer token are
				// set on the instance afterwards.
				cb = new ConfigurationBuilder();
				cb.setApplicationOnlyAuthEnabled(true);
				cb.setIncludeEntitiesEnabled(true);
				TwitterFactory tf = new TwitterFactory(cb.build());
				twitter = tf.getInstance();

				twitter.setOAuthConsumer(SocialSettings.getString(Constants.TWITTER_CONSUMER_KEY,EventEdgeApplication.EVENT_ID), SocialSettings.getString(Constants.TWITTER_SECRET_KEY,EventEdgeApplication.EVENT_ID));
				twitter.setOAuth2Token(oauth);		
			}
		}
	}

	/**
	 * Check whether user logged in or not
	 */
	public  static boolean isLoggedIn() {

		// Only the token is checked, not the secret or whether Twitter still accepts it; an empty
		// memory copy is reloaded from preferences so a token saved in an earlier run counts.
		if (accessToken == null || accessToken.length() == 0) {
			accessToken = UserPreferenceUtil.getString("twitter_access_token", "");
			if (TextUtils.isEmpty(accessToken)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Load access token from preference
	 */
	public  static AccessToken loadAccessToken(Context context) {
		AccessToken token = null;

		accessToken = UserPreferenceUtil.getString("twitter_access_token", "");
		String acTokenSecret = UserPreferenceUtil.getString("access_tokensecret",null);
		// A token is built when either part is non-empty, so an empty secret still gives a token;
		// when both are empty the method logs and returns null.
		if ((accessToken != null && accessToken.length()>0)
				|| (acTokenSecret != null && acTokenSecret.length()>0)) {
			token = new AccessToken(accessToken, acTokenSecret);
		} else {
			Log.e("Twitter-AccessToken", "Twiter settings access Token not found");
		}
		return token;
	}

	/**
	 * Get Twitter instance
	 * 
	 * @return Twitter
	 */
	public static Twitter getTwitter(Context context) {
		// The existing client is dropped when there is neither a user token nor a cached bearer
		// token, so init rebuilds it from whatever is saved.
		if (twitter != null && !isLoggedIn() && SharedPreferenceUtil.getString("oauth2_token", "").length() == 0) {
			twitter = null;
		}
		if (twitter == null) {
			init(context);
		}
		return twitter;
	}

	/**
	 * Save Access Token for future uses
	 * 
	 * @param accessToken
	 * @param accessTokenSecret
	 */

	public static void saveAccessToken(String accessToken, String accessTokenSecret) {
		// Writes the keys read by init, isLoggedIn and loadAccessToken; the static fields are not
		// touched here.
		UserPreferenceUtil.putValue("twitter_access_token", accessToken);
		UserPreferenceUtil.putValue("access_tokensecret", accessTokenSecret);
		UserPreferenceUtil.save();
	}

	public static void saveOAuth2Token(String type,String token){
		// Kept in SharedPreferenceUtil rather than the user store, so logout leaves the bearer
		// token in place.
		SharedPreferenceUtil.putValue("oauth2_type", type);
		SharedPreferenceUtil.putValue("oauth2_token", token);
		SharedPreferenceUtil.save();
	}

	/**
	 * Delete Access token
	 */
	public static void deleteToken() {
		// Any exception here is swallowed.
		try {
			if(accessToken!=null)
				accessToken=null;
			twitter.setOAuthAccessToken(null);
			if(twitter!=null)
				twitter=null;
		} catch (Exception e) {
		}
	}

	/**
	 * Remove access token from preference
	 */
	public static void logout() {
		// Preferences are blanked before deleteToken clears the memory copy, so the reload in
		// isLoggedIn then finds an empty token and reports signed out.
		saveAccessToken("", "");
		deleteToken();
	}
	/**
	 * Posts msg with file attached as media through the given client; Twitter errors are logged
	 * and rethrown, and other exceptions pass straight through.
	 */
	public static void uploadPic(File file,String msg,Twitter twit)throws Exception{  
		try {
			final StatusUpdate status = new StatusUpdate(msg);
			status.setMedia(file);    //set the image to be uploaded here.
			twit.updateStatus(status);

		} catch (TwitterException te) {
			Log.d("TAG","Pic Upload error"+te.getErrorMessage());
			throw te;
		}
	} 
	/**
	 * Same as the other overload, but the status is sent as a reply to replyId.
	 */
	public static void uploadPic(File file,String msg, long replyId, Twitter twit)throws Exception{
		try {
			final StatusUpdate status = new StatusUpdate(msg);
			status.inReplyToStatusId(replyId);
			status.setMedia(file);    //set the image to be uploaded here.
			twit.updateStatus(status);
		} catch (TwitterException te) {
			Log.d("TAG","Pic Upload error"+te.getErrorMessage());
			throw te;
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When sign-in did not complete, the shared client is dropped so the next getTwitter call
		// rebuilds it; after a successful sign-in the token is already set and the client is kept.
		if(!isLoggedIn())
		{
			twitter=null;
		}

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(isSocial, false))
			hideTopBar();
		else {
			setModuleName(getString(R.string.social_setting_lbl_twitter));
			startFlipping();
			setBackButton();
		}
		// The whole sign-in flow runs only when both the consumer key and secret are configured;
		// otherwise the activity shows no WebView.
		if(!TextUtils.isEmpty(SocialSettings.getString(Constants.TWITTER_CONSUMER_KEY,EventEdgeApplication.EVENT_ID))&&!TextUtils.isEmpty(SocialSettings.getString(Constants.TWITTER_SECRET_KEY,EventEdgeApplication.EVENT_ID))){
			TwitterUtil.useServiceUrls(this);
			ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
			configurationBuilder.setDebugEnabled(true)
			.setOAuthConsumerKey(SocialSettings.getString(Constants.TWITTER_CONSUMER_KEY,EventEdgeApplication.EVENT_ID))
			.setOAuthConsumerSecret(SocialSettings.getString(Constants.TWITTER_SECRET_KEY,EventEdgeApplication.EVENT_ID));
			configurationBuilder.setIncludeEntitiesEnabled(true);
			Configuration build = configurationBuilder.build();
			twitterForLogin = new TwitterFactory(build).getInstance();


			showProgressBar();
			webView = new WebView(TwitterAuthActivity.this);
			webView.requestFocus(View.FOCUS_DOWN);
			if(TextUtils.isEmpty(SocialSettings.getString(Constants.TWITTER_CONSUMER_KEY,EventEdgeApplication.EVENT_ID))){
				showMessage(this, R.string.twitter_api_not_configured);
				finish();
			}else if(requestToken==null){
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The callback URL passed here is the prefix shouldOverrideUrlLoading
							// later watches for.
							requestToken = twitterForLogin.getOAuthRequestToken(getResources().getString(R.string.callback));
							handler.post(new Runnable() {
								@Override
								public void run() {
									loadData();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure shows the no-internet message and ends the activity with
							// RESULT_CANCELED.
							handler.post(new Runnable() {
								@Override
								public void run() {
									showMessage(TwitterAuthActivity.this,
											R.string.err_msg_no_internet);
									setResult(RESULT_CANCELED);
									finish();
								}
							});
						}
					}

				}).start();
			}else{
				loadData();
			}
		}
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


	private void loadData() {
		// force_login=true makes Twitter ask for credentials even when the WebView already has a
		// session.
		webView.loadUrl(requestToken.getAuthenticationURL()+"&force_login=true");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean returnval=false;
				try {
					// Intercept the OAuth callback and exchange the verifier for an access token
					if (url.startsWith(getString(R.string.callback))) {
						List<NameValuePair> params = URLEncodedUtils.parse(new URI(url), "utf-8");
						// Takes the first oauth_verifier; if none is present, oauthVerifier keeps
						// its earlier value, initially empty.
						for (NameValuePair param : params) {
							if (param.getName().equals("oauth_verifier")) {
								oauthVerifier = param.getValue();
								break;
							}
						}
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									// Network exchange, so it runs off the UI thread.
									AccessToken accessToken = twitterForLogin.getOAuthAccessToken(requestToken, oauthVerifier);

									ConfigurationBuilder cb = new ConfigurationBuilder();
									cb.setDebugEnabled(true)
									.setOAuthConsumerKey(SocialSettings.getString(Constants.TWITTER_CONSUMER_KEY,EventEdgeApplication.EVENT_ID))
									.setOAuthConsumerSecret(SocialSettings.getString(Constants.TWITTER_SECRET_KEY,EventEdgeApplication.EVENT_ID));
									cb.setIncludeEntitiesEnabled(true);
									// The static fields are set before the client is built, so
									// isLoggedIn is true as soon as sign-in finishes.
									TwitterAuthActivity.accessToken=accessToken.getToken();
									TwitterAuthActivity.accessTokenSecret=accessToken.getTokenSecret();
									cb.setOAuthAccessToken(TwitterAuthActivity.accessToken);
									cb.setOAuthAccessTokenSecret(TwitterAuthActivity.accessTokenSecret);
									Configuration build = cb.build();

									twitter = new TwitterFactory(build).getInstance();
									TwitterAuthActivity.saveAccessToken(TwitterAuthActivity.accessToken, TwitterAuthActivity.accessTokenSecret);

									handler.post(new Runnable() {

										@Override
										public void run() {
											setResult(RESULT_OK);
											finish();
											showMessage(TwitterAuthActivity.this,
													R.string.tweet_signinsuccess);
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
									handler.post(new Runnable() {
										@Override
										public void run() {
											showMessage(TwitterAuthActivity.this,
													R.string.err_msg_no_internet);
											setResult(RESULT_CANCELED);
											finish();
										}
									});
								}
							}
						}).start();
						// Returning true stops the WebView from loading the callback URL itself.
						returnval=true;
					} 
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							showMessage(TwitterAuthActivity.this,
									R.string.err_msg_no_internet);
							setResult(RESULT_CANCELED);
							finish();
						}
					});
				}
				return returnval;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the progress bar after each finished page, including pages shown after
				// login.
				stopProgressBar();
				super.onPageFinished(view, url);
			}

		});
		getMiddleContent().addView(webView);
	}





}
