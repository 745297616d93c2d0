package com.ralnevel.android.eventedge.schedule;

/**
 * Definition of one custom field of a module (a row of event_small_aux or event_large_aux):
 * its small or large field id, name, field type and whether its label and value are shown
 * ("Y"/"N").
 */
public class CustomFieldVO {

	private String small_field_id;
	private String large_field_id;
	private String field_name;
	private String fk_field_type_id;
	private String show_label;
	private String show_value;

	public String getSmall_field_id() {
		return small_field_id;
	}

	public void setSmall_field_id(String small_field_id) {
		this.small_field_id = small_field_id;
	}

	public String getLarge_field_id() {
		return large_field_id;
	}

	public void setLarge_field_id(String large_field_id) {
		this.large_field_id = large_field_id;
	}

	public String getField_name() {
		return field_name;
	}

	public void setField_name(String field_name) {
		this.field_name = field_name;
	}

	public String getFk_field_type_id() {
		return fk_field_type_id;
	}

	public void setFk_field_type_id(String fk_field_type_id) {
		this.fk_field_type_id = fk_field_type_id;
	}

	public String getShow_label() {
		return show_label;
	}

	public void setShow_label(String show_label) {
		this.show_label = show_label;
	}

	public String getShow_value() {
		return show_value;
	}

	public void setShow_value(String show_value) {
		this.show_value = show_value;
	}
}
