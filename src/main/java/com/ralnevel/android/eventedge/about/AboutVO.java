package com.ralnevel.android.eventedge.about;

/**
 * One About menu entry. Rows of event_about_sections carry a positive section id, an icon file
 * name and a JSON description; the entries AboutSponsorsDAO adds in code carry a negative id and
 * a drawable resource as their icon.
 */
public class AboutVO {

	public AboutVO() {
	}

	public AboutVO(int about_section_id, String about_title, int icon_image, String image_url) {
		this.about_section_id = about_section_id;
		this.about_title = about_title;
		this.icon_image = icon_image;
		this.image_url = image_url;
	}

	private int about_type_id;
	private String description;
	private int about_section_id;
	private String about_title;
	/**
	 * A drawable resource id, used only for entries with a negative section id. 0 means no icon.
	 */
	private int icon_image;
	private String image_url;

	public int getAbout_type_id() {
		return about_type_id;
	}

	public void setAbout_type_id(int about_type_id) {
		this.about_type_id = about_type_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAbout_section_id() {
		return about_section_id;
	}

	public void setAbout_section_id(int about_section_id) {
		this.about_section_id = about_section_id;
	}

	public String getAbout_title() {
		return about_title;
	}

	public void setAbout_title(String about_title) {
		this.about_title = about_title;
	}

	public int getIcon_image() {
		return icon_image;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
}
