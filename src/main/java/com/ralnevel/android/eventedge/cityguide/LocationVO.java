/*
 * Plain holder for a city guide place, filled through setters by whoever builds it. Two getters
 * compute their results: getCategories joins the category list, and getDistance measures from the
 * shared current location at call time. Because the distance is not stored, a place passed to
 * another screen still gives an up-to-date value there. isInYelp chooses the marker hue on the
 * detail map.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.location.Location;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One place of the city guide, from a Yelp search (inYelp) or from the event's own places. It is
 * passed between screens as a Serializable extra.
 */
public class LocationVO implements Serializable {

	/**
	 * A fixed id keeps serialization from deriving one from the class layout, so the value stays
	 * the same when fields change.
	 */
	private static final long serialVersionUID = 1L;

	/** Metres in one statute mile. */
	private static final double METERS_PER_MILE = 1609.344;

	private String name;
	private String address;
	private String citystate;
	/**
	 * The setter stores the caller's list itself, so later changes to that list show up in
	 * getCategories.
	 */
	private ArrayList<String> categories;
	private String phone;
	private double latitude;
	private double longitude;
	private String photoURL;
	private String pageURL;
	private String largeRatingsURL;
	private double ratings;
	private int reviewCount;
	private String snippetText;
	private String tagline;
	/**
	 * LocationDetailsMapFragment reads this flag to draw a red marker for Yelp places and a
	 * magenta one for the event's own.
	 */
	private boolean inYelp;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCitystate() {
		return citystate;
	}

	public void setCitystate(String citystate) {
		this.citystate = citystate;
	}

	/**
	 * The category names joined by ", ", or null when there are none.
	 */
	public String getCategories() {
		// Null and an empty list both give null, so a caller needs one check to hide the category
		// line; for example, ["Bars", "Pubs"] gives "Bars, Pubs".
		if (categories == null || categories.isEmpty()) {
			return null;
		}
		return TextUtils.join(", ", categories);
	}

	public void setCategories(ArrayList<String> categories) {
		this.categories = categories;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Miles from the user's current location (CityGuideActivity.currentLocation, the event's
	 * location when it is forced), or -1 when that location is unknown.
	 */
	public double getDistance() {
		// This static field is read on every call, so the result follows location updates and is
		// never kept in this object.
		Location from = CityGuideActivity.currentLocation;
		if (from == null) {
			// -1 separates an unknown location from a real distance of 0 when the user stands at
			// the place.
			return -1;
		}
		float[] results = new float[1];
		// distanceBetween writes the distance in metres into results[0]; for example, 3218.688 m /
		// 1609.344 gives 2.0 miles.
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), latitude, longitude, results);
		return results[0] / METERS_PER_MILE;
	}

	public String getPhotoURL() {
		return photoURL;
	}

	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}

	public String getPageURL() {
		return pageURL;
	}

	public void setPageURL(String pageURL) {
		this.pageURL = pageURL;
	}

	public String getLargeRatingsURL() {
		return largeRatingsURL;
	}

	public void setLargeRatingsURL(String largeRatingsURL) {
		this.largeRatingsURL = largeRatingsURL;
	}

	public double getRatings() {
		return ratings;
	}

	public void setRatings(double ratings) {
		this.ratings = ratings;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public String getSnippetText() {
		return snippetText;
	}

	public void setSnippetText(String snippetText) {
		this.snippetText = snippetText;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public boolean isInYelp() {
		return inYelp;
	}

	public void setInYelp(boolean inYelp) {
		this.inYelp = inYelp;
	}
}
