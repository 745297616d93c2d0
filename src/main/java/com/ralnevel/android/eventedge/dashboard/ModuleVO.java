package com.ralnevel.android.eventedge.dashboard;

/**
 * One module of the event home page (a row of event_home_page): its menu id, feature id, names,
 * icon file and the text shown when the module has no entries.
 */
public class ModuleVO {

	private String menu_id;
	private int fk_feature_id;
	private String menu_name;
	private String listing_menu_title;
	private String icon;
	private String emptyText;

	public String getMenu_id() {
		return menu_id;
	}

	public void setMenu_id(String menu_id) {
		this.menu_id = menu_id;
	}

	public int getFk_feature_id() {
		return fk_feature_id;
	}

	public void setFk_feature_id(int fk_feature_id) {
		this.fk_feature_id = fk_feature_id;
	}

	public String getMenu_name() {
		return menu_name;
	}

	public void setMenu_name(String menu_name) {
		this.menu_name = menu_name;
	}

	public String getListing_menu_title() {
		return listing_menu_title;
	}

	public void setListing_menu_title(String listing_menu_title) {
		this.listing_menu_title = listing_menu_title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getEmptyText() {
		return emptyText;
	}

	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}
}
