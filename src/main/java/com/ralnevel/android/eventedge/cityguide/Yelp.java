package com.ralnevel.android.eventedge.cityguide;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;

/**
 * Client of the Yelp search API (v2, OAuth 1.0a signed). Each search returns the reply body, the
 * JSON with "businesses" (or "error"), or null when the service cannot be reached. The service's
 * base URL is the yelp_base_url setting; a relative value is taken from the app server's base URL.
 */
class Yelp {

	private static final int TIMEOUT = 15000;

	private final OAuthConsumer consumer;

	Yelp(String consumerKey, String consumerSecret, String token, String tokenSecret) {
		consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
		consumer.setTokenWithSecret(token, tokenSecret);
	}

	/**
	 * Businesses matching a search term near a point. A null point leaves the location out.
	 */
	String searchByTerm(String term, Double latitude, Double longitude) {
		Uri.Builder builder = searchUri().appendQueryParameter("term", term);
		appendPoint(builder, latitude, longitude);
		return get(builder.build().toString());
	}

	/**
	 * Businesses of a Yelp category (its value, e.g. "restaurants") near a point.
	 */
	String searchByCategory(String category, Double latitude, Double longitude) {
		Uri.Builder builder = searchUri().appendQueryParameter("category_filter", category);
		appendPoint(builder, latitude, longitude);
		return get(builder.build().toString());
	}

	/**
	 * Businesses inside the box spanned by two opposite corners, matching the category name when
	 * one is given.
	 */
	String searchByMapBounds(String categoryName, LatLng corner1, LatLng corner2) {
		Uri.Builder builder = searchUri();
		if (!TextUtils.isEmpty(categoryName)) {
			builder.appendQueryParameter("term", categoryName);
		}
		double swLat = Math.min(corner1.latitude, corner2.latitude);
		double swLng = Math.min(corner1.longitude, corner2.longitude);
		double neLat = Math.max(corner1.latitude, corner2.latitude);
		double neLng = Math.max(corner1.longitude, corner2.longitude);
		builder.appendQueryParameter("bounds", String.format(Locale.US, "%f,%f|%f,%f", swLat, swLng, neLat, neLng));
		return get(builder.build().toString());
	}

	private static void appendPoint(Uri.Builder builder, Double latitude, Double longitude) {
		if (latitude != null && longitude != null) {
			builder.appendQueryParameter("ll", String.format(Locale.US, "%f,%f", latitude, longitude));
		}
	}

	private static Uri.Builder searchUri() {
		String base = EventEdgeApplication.context.getString(R.string.yelp_base_url);
		if (!base.contains("://") && UrlUtil.EE_BASE_URL != null) {
			base = UrlUtil.EE_BASE_URL + base;
		}
		return Uri.parse(base).buildUpon().appendEncodedPath("v2/search");
	}

	private String get(String url) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			consumer.sign(connection);
			// Error replies carry a JSON body with "error", which the screens show as no results.
			in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OAuthException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}
}
