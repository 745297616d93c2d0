package com.ralnevel.android.eventedge.about;

/**
 * Plain holder for one sponsor's details. Every String field may be null, and featureId defaults
 * to 0.
 */
public class SponsorVO {
	
	private String id = null;
	private String label = null;
	private String imageURL = null;
	private String text = null;
	private String phone = null;
	private String email = null;
	private String website = null;
	private int featureId=0;


	/**
	 * Argument order is text, then imageURL, which differs from the field order, so check
	 * positions when calling.
	 */
	public SponsorVO(String id,String label, String text, String imageURL, String phone, String email, String website, int featureId) {
		super();
		this.id = id;
		this.label=label;
		this.text = text;
		this.imageURL = imageURL;
		this.phone = phone;
		this.email = email;
		this.website = website;
		this.featureId=featureId;
	}

	public SponsorVO(){
		
	}
	
	public int getFeatureId() {
		return featureId;
	}

	public void setFeatureId(int featureId) {
		this.featureId = featureId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The id is a String. The dialog concatenates it into analytics and bonus-point keys, so a
	 * null id becomes "null" there.
	 */
	public String getSponsorID() {
		return id;
	}

	/**
	 * @param sponsorId the sponsorId to set
	 */
	public void setSponsorID(String sponsorId) {
		this.id = sponsorId;
	}

	public String getSponsorImage() {
		return imageURL;
	}

	/**
	 * @param sponsorImage the sponsorImage to set
	 */
	public void setSponsorImage(String sponsorImage) {
		this.imageURL = sponsorImage;
	}

	public String getSponsorText() {
		return text;
	}

	/**
	 * @param sponsorText the sponsor text to set
	 */
	public void setSponsorText(String sponsorText) {
		this.text = sponsorText;
	}

	/**
	 * @return the sponsorPhone
	 */
	public String getSponsorPhone() {
		return phone;
	}

	/**
	 * @param sponsorPhone the sponsorPhone to set
	 */
	public void setSponsorPhone(String sponsorPhone) {
		this.phone = sponsorPhone;
	}

	/**
	 * @return the sponsorEmail
	 */
	public String getSponsorEmail() {
		return email;
	}

	/**
	 * @param sponsorEmail the sponsorEmail to set
	 */
	public void setSponsorEmail(String sponsorEmail) {
		this.email = sponsorEmail;
	}

	/**
	 * @return the sponsorWebsite
	 */
	public String getSponsorWebsite() {
		return website;
	}

	/**
	 * @param sponsorWebsite the sponsorWebsite to set
	 */
	public void setSponsorWebsite(String sponsorWebsite) {
		this.website = sponsorWebsite;
	}

	
}
