/*
 * Plain data holder whose fields are set one by one and read back through getters. start_time,
 * end_time and featured have setters but no getters, so this class stores them without exposing
 * them.
 */
package com.ralnevel.android.eventedge.gamification;

/**
 * One gamification task as the task list and the task detail screen show it (a row of
 * gmfn_task_master, with its points and, when opened from the completed list, its completion time).
 */
public class GamificationVO {

	/**
	 * Stays 0 until set.
	 */
	private int gmfn_task_id;
	private String task_name;
	private String task_description;
	private String image;
	private String start_time;
	private String end_time;
	private String featured;
	/**
	 * Points are kept as text; nothing here parses them into a number.
	 */
	private String point_value;
	/**
	 * False unless set, as for a task not opened from the completed list.
	 */
	private boolean fromCompleted;
	/**
	 * Kept as given, with no date parsing in this class.
	 */
	private String completedOn;

	public int getGmfn_task_id() {
		return gmfn_task_id;
	}

	public void setGmfn_task_id(int gmfn_task_id) {
		this.gmfn_task_id = gmfn_task_id;
	}

	public String getTask_name() {
		return task_name;
	}

	public void setTask_name(String task_name) {
		this.task_name = task_name;
	}

	public String getTask_description() {
		return task_description;
	}

	public void setTask_description(String task_description) {
		this.task_description = task_description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public void setFeatured(String featured) {
		this.featured = featured;
	}

	public String getPoint_value() {
		return point_value;
	}

	public void setPoint_value(String point_value) {
		this.point_value = point_value;
	}

	public boolean isFromCompleted() {
		return fromCompleted;
	}

	public void setFromCompleted(boolean fromCompleted) {
		this.fromCompleted = fromCompleted;
	}

	public String getCompletedOn() {
		return completedOn;
	}

	public void setCompletedOn(String completedOn) {
		this.completedOn = completedOn;
	}
}
