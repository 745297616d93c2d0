/*
 * Mutable holder for one floor map's id, name and image file, plus the state of its download: the
 * local file path once saved, whether loading failed, and whether a download was already
 * submitted. Every field starts at its default (0, null or false) until it is set.
 */
package com.ralnevel.android.eventedge.exhibitormap;

/**
 * An exhibitor floor map: id, name, image file name and the state of its local copy.
 */
public class MapsVO {

	private int id;
	private String name;
	private String image;
	private String localFilePath;
	private boolean loadFail;
	private boolean submittedForDownload;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public void setLoadFail(boolean loadFail) {
		this.loadFail = loadFail;
	}

	public boolean isSubmittedForDownload() {
		return submittedForDownload;
	}

	public void setSubmittedForDownload(boolean submittedForDownload) {
		this.submittedForDownload = submittedForDownload;
	}
}
