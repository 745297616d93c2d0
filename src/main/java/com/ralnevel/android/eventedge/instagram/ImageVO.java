/*
 * Turns one media JSON object into a flat value object, all in the constructor. Every read uses
 * opt* calls, so an absent sub-object leaves its fields at null, 0 or false instead of throwing.
 * Only the like count and the liked flag have setters; everything else is fixed once built.
 */
package com.ralnevel.android.eventedge.instagram;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One Instagram media item, read from the API's media object: id, standard and thumbnail image,
 * caption, creation time (ms), like count and whether the user likes it, comment count and the
 * comments' raw JSON array, and the author's user name, full name and picture.
 */
public class ImageVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String image;
	private String imagethumb;
	private String caption;
	private long created;
	private int likes;
	private boolean youLiked;
	private int comments;
	/**
	 * The comments' data array is kept as JSON text, not parsed; it is null when the comments
	 * object or its data array is absent.
	 */
	private String commnetData;
	private String userName;
	private String userFullName;
	private String userProfilePicture;

	/**
	 * media must not be null. created becomes milliseconds: for example, created_time 1500000000
	 * gives 1500000000000, and a missing value gives 0.
	 */
	public ImageVO(JSONObject media) {
		id = media.optString("id");
		JSONObject images = media.optJSONObject("images");
		if (images != null) {
			image = url(images.optJSONObject("standard_resolution"));
			imagethumb = url(images.optJSONObject("thumbnail"));
		}
		JSONObject captionObj = media.optJSONObject("caption");
		if (captionObj != null) {
			// optString yields an empty string when a caption object has no text, while a missing
			// caption object leaves caption null.
			caption = captionObj.optString("text");
		}
		// created_time is in seconds
		created = media.optLong("created_time") * 1000L;
		JSONObject likesObj = media.optJSONObject("likes");
		if (likesObj != null) {
			likes = likesObj.optInt("count");
		}
		youLiked = media.optBoolean("user_has_liked");
		JSONObject commentsObj = media.optJSONObject("comments");
		if (commentsObj != null) {
			comments = commentsObj.optInt("count");
			JSONArray data = commentsObj.optJSONArray("data");
			if (data != null) {
				commnetData = data.toString();
			}
		}
		JSONObject user = media.optJSONObject("user");
		if (user != null) {
			userName = user.optString("username");
			userFullName = user.optString("full_name");
			// isNull covers both a missing key and a JSON null, so neither turns into a string.
			userProfilePicture = user.isNull("profile_picture") ? null : user.optString("profile_picture");
		}
	}

	/**
	 * Null when the image object is missing, or when its url is missing or JSON null.
	 */
	private static String url(JSONObject image) {
		return image == null || image.isNull("url") ? null : image.optString("url");
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getImagethumb() {
		return imagethumb;
	}

	public String getCaption() {
		return caption;
	}

	public long getCreated() {
		return created;
	}

	public int getLikes() {
		return likes;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public boolean isYouLiked() {
		return youLiked;
	}

	public void setYouLiked(boolean youLiked) {
		this.youLiked = youLiked;
	}

	public int getComments() {
		return comments;
	}

	public String getCommnetData() {
		return commnetData;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public String getUserProfilePicture() {
		return userProfilePicture;
	}
}
