/*
 * Serializable holder for one profile contact, so it can be serialized as part of a ProfileVO; all
 * its fields are Strings set and read through plain accessors.
 */
package com.ralnevel.android.eventedge.social;

import java.io.Serializable;

/**
 * One entry of acnt_profile_contacts: an email, phone, address or social link of a profile.
 */
public class ProfileContactVO implements Serializable {
	/**
	 * Fixed serial version; changing it makes instances serialized with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String contact_id;
	private String contact_type;
	private String fk_field_type_id;
	private String value;
	/**
	 * Kept as a String, not a boolean as in AdminFieldsVO, and stored as given.
	 */
	private String ispublic;

	public String getContact_id() {
		return contact_id;
	}

	public void setContact_id(String contact_id) {
		this.contact_id = contact_id;
	}

	public String getContact_type() {
		return contact_type;
	}

	public void setContact_type(String contact_type) {
		this.contact_type = contact_type;
	}

	public String getFk_field_type_id() {
		return fk_field_type_id;
	}

	public void setFk_field_type_id(String fk_field_type_id) {
		this.fk_field_type_id = fk_field_type_id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getIspublic() {
		return ispublic;
	}

	public void setIspublic(String ispublic) {
		this.ispublic = ispublic;
	}
}
