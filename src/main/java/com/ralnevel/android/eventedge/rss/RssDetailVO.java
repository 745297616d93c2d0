package com.ralnevel.android.eventedge.rss;

/**
 * One feed item. The same class also carries a feed's tag template (RssDAO.getTags), where each
 * field holds the name of the XML element that gives that field.
 */
public class RssDetailVO {

	private String title;
	private String description;
	private String description_type;
	private String web_link;
	private String img;
	private String added_date;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription_type() {
		return description_type;
	}

	public void setDescription_type(String description_type) {
		this.description_type = description_type;
	}

	public String getWeb_link() {
		return web_link;
	}

	public void setWeb_link(String web_link) {
		this.web_link = web_link;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getAdded_date() {
		return added_date;
	}

	public void setAdded_date(String added_date) {
		this.added_date = added_date;
	}
}
