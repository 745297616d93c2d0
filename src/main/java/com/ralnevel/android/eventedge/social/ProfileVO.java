/*
 * Serializable profile holder filled field by field through setters. Its contacts sit in an
 * ArrayList of ProfileContactVO, which is itself Serializable, so a whole profile with its
 * contacts can be serialized in one piece.
 */
package com.ralnevel.android.eventedge.social;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An attendee profile (acnt_profiles) with its contacts; connectionStatus is the
 * acnt_my_connections status (P, C, N) towards the current user.
 */
public class ProfileVO implements Serializable {
	/**
	 * Changing this value breaks deserialization of instances written with the old one.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The profile id is kept as a String, as are all the other scalar fields here.
	 */
	private String profileId;
	private String salutation;
	private String firstName;
	private String lastName;
	private String nickName;
	private String company;
	private String designation;
	private String picture;
	private String website;
	private String birthDate;
	private String searchable;
	/**
	 * Holds the status letter as a plain String, not an enum, so callers compare strings such as
	 * "C"; any other string, or null, is stored as given.
	 */
	private String connectionStatus;
	/**
	 * Declared as ArrayList, a Serializable type, so the field itself serializes; setContactsList
	 * keeps the reference it is given, so later changes to that list show in this profile.
	 */
	private ArrayList<ProfileContactVO> contactsList;

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getSearchable() {
		return searchable;
	}

	public void setSearchable(String searchable) {
		this.searchable = searchable;
	}

	public String getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(String connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public ArrayList<ProfileContactVO> getContactsList() {
		return contactsList;
	}

	public void setContactsList(ArrayList<ProfileContactVO> contactsList) {
		this.contactsList = contactsList;
	}
}
