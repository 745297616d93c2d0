/*
 * Holds one speaker's data through paired setters and getters with no logic; every field keeps
 * whatever its setter was last given.
 */
package com.ralnevel.android.eventedge.speakers;

/**
 * One speaker: id, names, job title, company, image file name, featured and favorited flags and
 * the feature id of the module the speaker belongs to.
 */
public class SpeakerVO {

	/**
	 * Numeric speaker id, 0 until setId is called.
	 */
	private long id;
	private String firstname;
	private String lastname;
	private String jobtitle;
	private String companyname;
	/**
	 * Only the image file name is stored, not a path or URL.
	 */
	private String imageName;
	/**
	 * featured and favorited are independent flags, both false until set.
	 */
	private boolean featured;
	private boolean favorited;
	/**
	 * Kept as a String, unlike the long id, and null until setFeatureId is called.
	 */
	private String featureId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getJobtitle() {
		return jobtitle;
	}

	public void setJobtitle(String jobtitle) {
		this.jobtitle = jobtitle;
	}

	public String getCompanyname() {
		return companyname;
	}

	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public boolean isFavorited() {
		return favorited;
	}

	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}

	public String getFeatureId() {
		return featureId;
	}

	public void setFeatureId(String featureId) {
		this.featureId = featureId;
	}
}
