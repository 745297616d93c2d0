/*
 * Holds one profile field value together with the display flags of its setting, filled through
 * setters, with no logic beyond storing and returning them.
 */
package com.ralnevel.android.eventedge.social;

/**
 * One admin-defined profile field value (acnt_profile_admin_fields_data joined with its
 * acnt_profile_fields_settings row).
 */
public class AdminFieldsVO {
	private String data_id;
	/**
	 * Id of the settings row this value belongs to, kept as an int while data_id stays a String.
	 */
	private int fkfieldId;
	private String fkFieldTypeId;
	private String label;
	private String value;
	/**
	 * Read through getIsPublic rather than an is-prefixed getter like the two flags below.
	 */
	private boolean isPublic;
	/**
	 * showLabel and showValue are set independently, and both are false until their setters are
	 * called.
	 */
	private boolean showLabel;
	private boolean showValue;

	public String getData_id() {
		return data_id;
	}

	public void setData_id(String data_id) {
		this.data_id = data_id;
	}

	public int getFkfieldId() {
		return fkfieldId;
	}

	public void setFkfieldId(int fkfieldId) {
		this.fkfieldId = fkfieldId;
	}

	public String getFkFieldTypeId() {
		return fkFieldTypeId;
	}

	public void setFkFieldTypeId(String fkFieldTypeId) {
		this.fkFieldTypeId = fkFieldTypeId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public boolean isShowValue() {
		return showValue;
	}

	public void setShowValue(boolean showValue) {
		this.showValue = showValue;
	}
}
