package com.ralnevel.android.eventedge.travel;

/**
 * One travel field: its name from travel_aux_fields and the attendee's value (and optional link)
 * from travel_aux_fields_data.
 */
public class TravelInfoVO {

	private String fieldId;
	private String fieldName;
	private String value;
	private String link;

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
