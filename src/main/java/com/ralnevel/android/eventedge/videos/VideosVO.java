package com.ralnevel.android.eventedge.videos;

/**
 * One event_video_masters row: id, title, description, the date it was added and the file name of
 * its screen shot (thumbnail).
 */
public class VideosVO {

	private String id;
	private String title;
	private String description;
	private String date;
	private String screen;

	public VideosVO(String id, String title, String description, String date, String screen) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.date = date;
		this.screen = screen;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDate() {
		return date;
	}

	public String getScreen() {
		return screen;
	}
}
