package com.ralnevel.android.eventedge.videos;

/**
 * One playable part of a video: its name and the URL that plays it.
 */
public class VideoPartVO {

	private String partName;
	private String videoURL;

	public VideoPartVO(String partName, String videoURL) {
		this.partName = partName;
		this.videoURL = videoURL;
	}

	public String getPartName() {
		return partName;
	}

	public String getVideoURL() {
		return videoURL;
	}
}
