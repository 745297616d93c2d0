package com.ralnevel.android.eventedge.flickr;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;
import com.googlecode.flickrjandroid.people.User;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

/**
 * Flickr helper: the signed-in user's OAuth token (kept in the shared preferences), the photo
 * search of the event's tag through Flickr's REST API (JSON), and the service URLs. The service
 * lives at UrlUtil.EE_BASE_URL + R.string.flickr_api_path unless that setting is a full URL.
 */
public class FlickrUtil {

	/** Event settings naming the Flickr app key, its secret and the tag the wall shows. */
	public static final String SETTING_API_KEY = "flickr_api_key";
	public static final String SETTING_API_SECRET = "flickr_api_secret";
	public static final String SETTING_SEARCH_TERM = "flickr_search_term";

	private static final String PREF_TOKEN = "flickr_oauth_token";
	private static final String PREF_TOKEN_SECRET = "flickr_oauth_token_secret";
	private static final String PREF_USER_ID = "flickr_user_nsid";
	private static final String PREF_USER_NAME = "flickr_username";
	private static final String PREF_FULL_NAME = "flickr_fullname";

	private static final int PER_PAGE = 30;
	private static final int TIMEOUT = 15000;

	/** Page count of the last search, -1 before the first one. */
	private static int pages = -1;

	protected FlickrUtil() {
	}

	/** The service base URL (ends with '/'). */
	public static String getServiceUrl(Context context) {
		return UrlUtil.serviceUrl(context, R.string.flickr_api_path);
	}

	public static String getApiKey() {
		return EventSettings.getString(SETTING_API_KEY, EventEdgeApplication.EVENT_ID, "");
	}

	public static String getApiSecret() {
		return EventSettings.getString(SETTING_API_SECRET, EventEdgeApplication.EVENT_ID, "");
	}

	public static String getSearchTerm() {
		return EventSettings.getString(SETTING_SEARCH_TERM, EventEdgeApplication.EVENT_ID, "");
	}

	/** The stored sign-in, or null when the user has not signed in to Flickr. */
	public static OAuth getOAuthToken(Context context) {
		String token = SharedPreferenceUtil.getString(PREF_TOKEN, null);
		String secret = SharedPreferenceUtil.getString(PREF_TOKEN_SECRET, null);
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
			return null;
		}
		OAuth oAuth = new OAuth();
		oAuth.setToken(new OAuthToken(token, secret));
		User user = new User();
		user.setId(SharedPreferenceUtil.getString(PREF_USER_ID, null));
		user.setUsername(SharedPreferenceUtil.getString(PREF_USER_NAME, null));
		user.setRealName(SharedPreferenceUtil.getString(PREF_FULL_NAME, null));
		oAuth.setUser(user);
		return oAuth;
	}

	/** Keeps the access token granted by the sign-in. */
	public static void saveOAuthToken(String token, String secret, String userId, String userName, String fullName) {
		SharedPreferenceUtil.putValue(PREF_TOKEN, token);
		SharedPreferenceUtil.putValue(PREF_TOKEN_SECRET, secret);
		SharedPreferenceUtil.putValue(PREF_USER_ID, userId);
		SharedPreferenceUtil.putValue(PREF_USER_NAME, userName);
		SharedPreferenceUtil.putValue(PREF_FULL_NAME, fullName);
		SharedPreferenceUtil.save();
	}

	/** Forgets the sign-in. */
	public static void clearToken() {
		SharedPreferenceUtil.remove(PREF_TOKEN);
		SharedPreferenceUtil.remove(PREF_TOKEN_SECRET);
		SharedPreferenceUtil.remove(PREF_USER_ID);
		SharedPreferenceUtil.remove(PREF_USER_NAME);
		SharedPreferenceUtil.remove(PREF_FULL_NAME);
		SharedPreferenceUtil.save();
	}

	/** A consumer signing with the app key and, when given, the user's token. */
	static OAuthConsumer newConsumer(OAuth oAuth) {
		OAuthConsumer consumer = new DefaultOAuthConsumer(getApiKey(), getApiSecret());
		if (oAuth != null && oAuth.getToken() != null) {
			consumer.setTokenWithSecret(oAuth.getToken().getOauthToken(), oAuth.getToken().getOauthTokenSecret());
		}
		return consumer;
	}

	/** REST URL of one page of the photos tagged with the event's Flickr search term. */
	public static String getFickrUrl(Context context, int page) {
		return Uri.parse(getServiceUrl(context) + "services/rest/").buildUpon()
				.appendQueryParameter("method", "flickr.photos.search")
				.appendQueryParameter("api_key", getApiKey())
				.appendQueryParameter("tags", getSearchTerm())
				.appendQueryParameter("extras", "date_upload,url_t,url_m,url_z,url_l")
				.appendQueryParameter("sort", "date-posted-desc")
				.appendQueryParameter("per_page", String.valueOf(PER_PAGE))
				.appendQueryParameter("page", String.valueOf(page))
				.appendQueryParameter("format", "json")
				.appendQueryParameter("nojsoncallback", "1")
				.build().toString();
	}

	/**
	 * Fetches a search page and returns its photos, or null when Flickr answers with a failure.
	 * Remembers the page count for getPages().
	 */
	public static ArrayList<FlickrBean> fetchFlickrs(Context context, String url) throws Exception {
		JSONObject response = new JSONObject(get(url));
		if (!"ok".equals(response.optString("stat"))) {
			return null;
		}
		JSONObject photos = response.optJSONObject("photos");
		if (photos == null) {
			photos = response.optJSONObject("photoset");
		}
		if (photos == null) {
			return null;
		}
		pages = photos.optInt("pages", -1);
		JSONArray array = photos.optJSONArray("photo");
		ArrayList<FlickrBean> list = new ArrayList<FlickrBean>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject photo = array.getJSONObject(i);
			String thumb = first(photo, "url_t", "url_m", "url_z", "url_l");
			String large = first(photo, "url_l", "url_z", "url_m", "url_t");
			if (TextUtils.isEmpty(thumb) || TextUtils.isEmpty(large)) {
				continue;
			}
			FlickrBean bean = new FlickrBean();
			bean.setThumbimgUrl(thumb);
			bean.setLargeimgUrl(large);
			bean.setPhotoTitle(photo.optString("title"));
			bean.setUploadedOn(photo.optLong("dateupload"));
			list.add(bean);
		}
		return list;
	}

	private static String first(JSONObject photo, String... keys) {
		for (String key : keys) {
			String value = photo.optString(key);
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	/** Total pages of the last search, or -1 when none was made. */
	public static int getPages() {
		return pages;
	}

	/** GETs url and returns the body; throws on a transport error or an HTTP error status. */
	protected static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
