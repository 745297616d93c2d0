/*
 * Plain holder for one agenda session, filled field by field through setters with no logic between
 * them. Each time is kept twice, as a long and as a database string, and nothing links the two
 * forms, so a caller that sets one must set the other itself.
 */
package com.ralnevel.android.eventedge.schedule;

import java.util.ArrayList;

/**
 * One agenda session: id, title, description, display date, start and end time (milliseconds and
 * the database strings), location, categories, featured flag and check-in state.
 */
public class ScheduleVO {

	private long id;
	private String title;
	private String description;
	private String date;
	/**
	 * Start of the session as a long; it stays 0 until setStartTime is called, and setting it
	 * leaves startTimeStr unchanged.
	 */
	private long startTime;
	private long endTime;
	/**
	 * String form of the start time; setting it does not change startTime.
	 */
	private String startTimeStr;
	private String endTimeStr;
	/**
	 * Location as a LableValue, whose getLable holds the display name and getValue the id.
	 */
	private LableValue location;
	/**
	 * setCategories stores the list reference it is given and getCategories returns that same
	 * reference, so changes made through either side show here; it is null until set.
	 */
	private ArrayList<LableValue> categories;
	/**
	 * Both flags are false until their setters are called.
	 */
	private boolean feature;
	private boolean checkedIn;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getStartTimeStr() {
		return startTimeStr;
	}

	public void setStartTimeStr(String startTimeStr) {
		this.startTimeStr = startTimeStr;
	}

	public String getEndTimeStr() {
		return endTimeStr;
	}

	public void setEndTimeStr(String endTimeStr) {
		this.endTimeStr = endTimeStr;
	}

	public LableValue getLocation() {
		return location;
	}

	public void setLocation(LableValue location) {
		this.location = location;
	}

	public ArrayList<LableValue> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<LableValue> categories) {
		this.categories = categories;
	}

	public boolean isFeature() {
		return feature;
	}

	public void setFeature(boolean feature) {
		this.feature = feature;
	}

	public boolean isCheckedIn() {
		return checkedIn;
	}

	public void setCheckedIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}
}
