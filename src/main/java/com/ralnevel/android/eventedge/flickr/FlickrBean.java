package com.ralnevel.android.eventedge.flickr;

import java.io.Serializable;

/**
 * One photo of the Flickr or Instagram wall: thumbnail and large image URLs, title and upload
 * time. Two beans are equal when they show the same images, so a LinkedHashSet drops repeats.
 */
public class FlickrBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String thumbimgUrl;
	private String largeimgUrl;
	private String photoTitle;
	private long uploadedOn;

	public FlickrBean() {
	}

	public String getThumbimgUrl() {
		return thumbimgUrl;
	}

	public void setThumbimgUrl(String thumbimgUrl) {
		this.thumbimgUrl = thumbimgUrl;
	}

	public String getLargeimgUrl() {
		return largeimgUrl;
	}

	public void setLargeimgUrl(String largeimgUrl) {
		this.largeimgUrl = largeimgUrl;
	}

	public String getPhotoTitle() {
		return photoTitle;
	}

	public void setPhotoTitle(String photoTitle) {
		this.photoTitle = photoTitle;
	}

	public long getUploadedOn() {
		return uploadedOn;
	}

	public void setUploadedOn(long uploadedOn) {
		this.uploadedOn = uploadedOn;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FlickrBean)) {
			return false;
		}
		FlickrBean other = (FlickrBean) o;
		return same(thumbimgUrl, other.thumbimgUrl) && same(largeimgUrl, other.largeimgUrl);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return (thumbimgUrl == null ? 0 : thumbimgUrl.hashCode()) * 31
				+ (largeimgUrl == null ? 0 : largeimgUrl.hashCode());
	}

	@Override
	public String toString() {
		return "FlickrBean[" + photoTitle + ", " + largeimgUrl + "]";
	}
}
