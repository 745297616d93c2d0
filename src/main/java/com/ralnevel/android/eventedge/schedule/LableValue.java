package com.ralnevel.android.eventedge.schedule;

/**
 * A (label, value) pair: a display name and the id behind it, e.g. a category or a location.
 */
public class LableValue {

	private final String lable;
	private final String value;

	public LableValue(String lable, String value) {
		this.lable = lable;
		this.value = value;
	}

	public String getLable() {
		return lable;
	}

	public String getValue() {
		return value;
	}
}
