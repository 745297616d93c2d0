package com.ralnevel.android.eventedge.photostream;

import com.ralnevel.android.eventedge.social.AccountsAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC calls of the photo stream module. Each returns AccountsAPI.getResponseFromWebservice's
 * reply, so it is never null and always carries "code". Image files are served under
 * R.string.url_photostream (+ _thumbs).
 */
public abstract class PhotoStreamAPI {

	/**
	 * The page of photos after the given "modified" cursor (the last shown photo's "modified";
	 * "0000-00-00 00:00:00" for the first page): {code, photos[]{photo_id, image, caption, likes,
	 * is_like, modified}}; an empty page ends the paging.
	 * type 1 asks for the user's own photos, any other type for everybody's.
	 */
	static JSONObject getAllPhotos(String modified, int type) {
		JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
		try {
			jsonObj.put("modified", modified).put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("getAllPhotos", jsonObj);
	}

	/**
	 * Removes one of the user's own photos.
	 */
	static JSONObject deleteMyPhoto(String photoId) {
		JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
		try {
			jsonObj.put("photo_id", photoId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("deleteMyPhoto", jsonObj);
	}

	/**
	 * Likes ("1") or unlikes ("0") a photo.
	 */
	static JSONObject likePhoto(String photoId, String like) {
		JSONObject jsonObj = AccountsAPI.getEERequestJSONObject();
		try {
			jsonObj.put("photo_id", photoId).put("is_like", like);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AccountsAPI.getResponseFromWebservice("likePhoto", jsonObj);
	}

	/**
	 * Uploads a photo; the request already holds the common fields plus photo_image (base64) and
	 * caption.
	 */
	static JSONObject addPhoto(JSONObject request) {
		return AccountsAPI.getResponseFromWebservice("addPhoto", request);
	}
}
