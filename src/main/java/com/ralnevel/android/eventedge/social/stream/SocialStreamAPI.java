package com.ralnevel.android.eventedge.social.stream;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Social stream (and group chat topic) calls on the main JSON-RPC endpoint. Each request carries
 * the common event fields of AccountsAPI.getEERequestJSONObject; every method returns the reply
 * object, or {"code": -1} when the server cannot be reached. Feeds come back as "feeds"[] with id,
 * p_id, usr_id, usr_nm, pic, company, job_title, admin_nm, feed, media, ts, cnt, fav, rptd.
 * rawId and groupType (group chat) are sent only when set; without them the call is about the
 * event's own stream.
 */
public class SocialStreamAPI {

	/**
	 * The event's feeds. after/before are "ts" cursors: after asks for newer feeds, before for
	 * older ones, neither for the newest page.
	 *
	 * @param feedType
	 *            null for all, "fav" for my favourites, "anc" for announcements
	 * @param attendeeId
	 *            only the feeds of this attendee when set
	 */
	public static JSONObject getSocialFeed(String after, String before, String feedType, String searchText,
			String attendeeId, String rawId, String groupType) {
		JSONObject obj = AccountsAPI.getEERequestJSONObject();
		try {
			putIfSet(obj, "after", after);
			putIfSet(obj, "before", before);
			putIfSet(obj, "type", feedType);
			putIfSet(obj, "q", searchText);
			putIfSet(obj, "usr_id", attendeeId);
			putIfSet(obj, "row_id", rawId);
			putIfSet(obj, "group_type", groupType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("getSocialFeed", obj);
	}

	/**
	 * A feed and its replies: the thread of the post id (or of its parent pId when it is a reply).
	 */
	public static JSONObject getFeedDetail(String id, String pId, String after, String before) {
		JSONObject obj = AccountsAPI.getEERequestJSONObject();
		try {
			obj.put("id", id);
			putIfSet(obj, "p_id", pId);
			putIfSet(obj, "after", after);
			putIfSet(obj, "before", before);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("getFeedDetail", obj);
	}

	/**
	 * Adds, edits, replies to or deletes a feed.
	 *
	 * @param parentId
	 *            the feed edited or deleted, or the post replied to; 0 for a new post
	 * @param mediaName
	 *            the name uploadMedia returned, or null for none
	 */
	public static JSONObject manageFeed(Constants.FeedAction action, String text, int parentId, String mediaName,
			String rawId, String groupType) {
		JSONObject obj = AccountsAPI.getEERequestJSONObject();
		try {
			obj.put("action", action.name()).put("id", parentId);
			putIfSet(obj, "feed", text);
			if (mediaName != null) {
				obj.put("media", mediaName);
			}
			putIfSet(obj, "row_id", rawId);
			putIfSet(obj, "group_type", groupType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("manageFeed", obj);
	}

	/**
	 * Sets (flag 1) or clears (flag 0) my favourite ("fav") or report ("rpt") mark on a feed.
	 */
	public static JSONObject markFavoriteOrReport(int flag, int feedId, String action) {
		JSONObject obj = AccountsAPI.getEERequestJSONObject();
		try {
			obj.put("id", feedId).put("action", action).put("flag", flag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("markFavoriteOrReport", obj);
	}

	/**
	 * Uploads a Base64 image for a post; the reply's "name" goes into manageFeed as the media name.
	 */
	public static JSONObject uploadMedia(String base64Image, int parentId) {
		JSONObject obj = AccountsAPI.getEERequestJSONObject();
		try {
			obj.put("media", base64Image).put("p_id", parentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("uploadMedia", obj);
	}

	private static void putIfSet(JSONObject obj, String key, String value) throws JSONException {
		if (!TextUtils.isEmpty(value)) {
			obj.put(key, value);
		}
	}
}
