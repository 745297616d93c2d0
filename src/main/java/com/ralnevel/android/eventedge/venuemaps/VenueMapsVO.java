package com.ralnevel.android.eventedge.venuemaps;

/**
 * A venue with its map image (file name of the upload) and the state of the map's local copy.
 */
public class VenueMapsVO {

	private final String venueId;
	private final String venueName;
	private final String venueMapUpLoad;
	private String localFilePath;
	private boolean loadFail;
	private boolean submittedForDownload;

	public VenueMapsVO(String venueId, String venueName, String venueMapUpLoad) {
		this.venueId = venueId;
		this.venueName = venueName;
		this.venueMapUpLoad = venueMapUpLoad;
	}

	public String getVenueId() {
		return venueId;
	}

	public String getVenueName() {
		return venueName;
	}

	public String getVenueMapUpLoad() {
		return venueMapUpLoad;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	/**
	 * True once the map image has been fetched and read without failure.
	 */
	public boolean isMapLoaded() {
		return !loadFail && !submittedForDownload && localFilePath != null
				&& new java.io.File(localFilePath).exists();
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
