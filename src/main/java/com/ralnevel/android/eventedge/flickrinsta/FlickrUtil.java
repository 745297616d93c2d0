package com.ralnevel.android.eventedge.flickrinsta;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Flickr helper of the photo wall (sign-in, search, pages: as flickr.FlickrUtil) plus the
 * Instagram tag-media request of the combined wall.
 */
public class FlickrUtil extends com.ralnevel.android.eventedge.flickr.FlickrUtil {

	private FlickrUtil() {
	}

	/**
	 * GETs an Instagram URL with params added to its query (none when params is null, as for a
	 * next_url that already carries them) and returns the JSON answer, or null when the request
	 * or its parsing fails. action (next page or newer items) is for the log only.
	 */
	public static JSONObject fetchInstagram(String url, HashMap<String, String> params, int action) {
		try {
			Uri.Builder builder = Uri.parse(url).buildUpon();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					builder.appendQueryParameter(param.getKey(), param.getValue());
				}
			}
			return new JSONObject(get(builder.build().toString()));
		} catch (Exception e) {
			Log.d("Instagram", "request (action " + action + ") failed: " + e);
			return null;
		}
	}
}
