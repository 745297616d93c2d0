/*
 * Holds one exhibitor in two parts: fifteen values fixed by the constructor, and a few fields
 * filled in later through setters (favorite state, feature id, booth name, categories and booth
 * locations). Location is a small fixed record for one booth on a floor map, and the exhibitor
 * keeps a list of them.
 */
package com.ralnevel.android.eventedge.exhibitor;

import com.ralnevel.android.eventedge.schedule.LableValue;

import java.util.ArrayList;
import java.util.List;

/**
 * One exhibitor with its contact data, venue, categories and the booths it has on the exhibitor
 * floor maps.
 */
public class ExhibitorVO {

	/**
	 * A booth of the exhibitor on an exhibitor map: coordinate id, booth name, map name and map id.
	 */
	public static class Location {
		/**
		 * All four values are set once in the constructor and only read afterwards.
		 */
		private final String boothID;
		private final String boothName;
		private final String mapName;
		private final String mapID;

		public Location(String boothID, String boothName, String mapName, String mapID) {
			this.boothID = boothID;
			this.boothName = boothName;
			this.mapName = mapName;
			this.mapID = mapID;
		}

		public String getBoothID() {
			return boothID;
		}

		public String getBoothName() {
			return boothName;
		}

		public String getMapName() {
			return mapName;
		}

		public String getMapID() {
			return mapID;
		}
	}

	private final long id;
	private final String title;
	private final String category;
	private final String venueName;
	private final String locationName;
	private final String phoneNo;
	private final String email;
	private final String website;
	private final String description;
	private final String image;
	private final String venueID;
	private final String facebook_url;
	private final String twitter_tag;
	private final String linkedin_url;
	private final boolean featured;
	/**
	 * Of the sixteen constructor values, only this one is not final; setFavorited can change it
	 * later.
	 */
	private boolean favorited;
	/**
	 * The constructor leaves these unset, so featureId stays 0 and the three references below stay
	 * null until their setters run. Callers must handle null categories and locations.
	 */
	private int featureId;
	private String locationBoothName;
	private ArrayList<LableValue> categories;
	private List<Location> locations;

	/**
	 * Takes the sixteen values in the order of the fields above. Featured is fixed here, while
	 * favorited is only the starting state.
	 */
	public ExhibitorVO(long id, String title, String category, String venueName, String locationName,
			String phoneNo, String email, String website, String description, String image, String venueID,
			String facebook_url, String twitter_tag, String linkedin_url, boolean featured, boolean favorited) {
		this.id = id;
		this.title = title;
		this.category = category;
		this.venueName = venueName;
		this.locationName = locationName;
		this.phoneNo = phoneNo;
		this.email = email;
		this.website = website;
		this.description = description;
		this.image = image;
		this.venueID = venueID;
		this.facebook_url = facebook_url;
		this.twitter_tag = twitter_tag;
		this.linkedin_url = linkedin_url;
		this.featured = featured;
		this.favorited = favorited;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCategory() {
		return category;
	}

	public String getVenueName() {
		return venueName;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public String getEmail() {
		return email;
	}

	public String getWebsite() {
		return website;
	}

	public String getDescription() {
		return description;
	}

	public String getVenueID() {
		return venueID;
	}

	public String getFacebook_url() {
		return facebook_url;
	}

	public String getTwitter_tag() {
		return twitter_tag;
	}

	public String getLinkedin_url() {
		return linkedin_url;
	}

	public boolean isFeatured() {
		return featured;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public int getFeatureId() {
		return featureId;
	}

	public void setFeatureId(int featureId) {
		this.featureId = featureId;
	}

	public String getLocationBoothName() {
		return locationBoothName;
	}

	public void setLocationBoothName(String locationBoothName) {
		this.locationBoothName = locationBoothName;
	}

	public ArrayList<LableValue> getCategories() {
		return categories;
	}

	/**
	 * Stores the given list itself, not a copy, so later changes to that list show through
	 * getCategories.
	 */
	public void seCategories(ArrayList<LableValue> categories) {
		this.categories = categories;
	}

	public List<Location> getLocations() {
		return locations;
	}

	/**
	 * Keeps the caller's list by reference; if null is passed, getLocations returns null.
	 */
	public void setLocations(List<Location> locations) {
		this.locations = locations;
	}
}
