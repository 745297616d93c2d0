package com.ralnevel.android.eventedge.materials;

/**
 * One event_materials row. downloadStatus is 1 once the file has been downloaded (a row in
 * material_downloads), 0 otherwise.
 */
public class MaterialsVO {

	private long material_id;
	private String title;
	private String description;
	private String file;
	private String type;
	private String modified;
	private int downloadStatus;
	/**
	 * The feature the material belongs to, or the feature of the module it is connected to.
	 */
	public long fk_feature_id;

	public long getMaterial_id() {
		return material_id;
	}

	public void setMaterial_id(long material_id) {
		this.material_id = material_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
}
