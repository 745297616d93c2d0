/*
 * Stores one profile field setting through setters. The only logic is in setShowOnDevice, which
 * keeps showOnDevice from becoming null, so together with the "E" start value every instance
 * reports a display mode even if the setting was never loaded.
 */
package com.ralnevel.android.eventedge.social;

/**
 * One row of acnt_profile_fields_settings: how a profile field shows on the device.
 * showOnDevice is "E" (editable), "R" (read only) or "H" (hidden).
 */
public class FieldSettingVO {
	private int fieldId;
	private int fieldRefId;
	private String fieldTypeId;
	private String fieldLabel;
	/**
	 * Starts as "E", so an instance whose setter was never called reads as editable.
	 */
	private String showOnDevice = "E";
	private boolean required;
	private boolean onlyForAdmin;
	/**
	 * allowAddMore and minAdd are separate fields; nothing here checks minAdd against allowAddMore
	 * or keeps it non-negative.
	 */
	private boolean allowAddMore;
	private int minAdd;
	private int sortOrder;
	private boolean showLabel;
	private boolean showValue;

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public int getFieldRefId() {
		return fieldRefId;
	}

	public void setFieldRefId(int fieldRefId) {
		this.fieldRefId = fieldRefId;
	}

	public String getFieldTypeId() {
		return fieldTypeId;
	}

	public void setFieldTypeId(String fieldTypeId) {
		this.fieldTypeId = fieldTypeId;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public void setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
	}

	public String getShowOnDevice() {
		return showOnDevice;
	}

	public void setShowOnDevice(String showOnDevice) {
		// A null argument falls back to "E" instead of clearing the field, so getShowOnDevice
		// never returns null; for example, setShowOnDevice("H") followed by setShowOnDevice(null)
		// leaves "E", not "H". Any other string is stored as given.
		this.showOnDevice = showOnDevice == null ? "E" : showOnDevice;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isOnlyForAdmin() {
		return onlyForAdmin;
	}

	public void setOnlyForAdmin(boolean onlyForAdmin) {
		this.onlyForAdmin = onlyForAdmin;
	}

	public boolean isAllowAddMore() {
		return allowAddMore;
	}

	public void setAllowAddMore(boolean allowAddMore) {
		this.allowAddMore = allowAddMore;
	}

	public int getMinAdd() {
		return minAdd;
	}

	public void setMinAdd(int minAdd) {
		this.minAdd = minAdd;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public void setShowValue(boolean showValue) {
		this.showValue = showValue;
	}
}
