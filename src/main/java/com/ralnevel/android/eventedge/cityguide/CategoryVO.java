package com.ralnevel.android.eventedge.cityguide;

/**
 * One city guide category: either a Yelp category (type other than "C", searched on Yelp by its
 * value) or one of the event's own categories (type "C").
 */
public class CategoryVO {

	private int id;
	private String categoryName;
	private String categoryType;
	private String categoryValue;
	private String categoryIconName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(String categoryType) {
		this.categoryType = categoryType;
	}

	public String getCategoryValue() {
		return categoryValue;
	}

	public void setCategoryValue(String categoryValue) {
		this.categoryValue = categoryValue;
	}

	public String getCategoryIconName() {
		return categoryIconName;
	}

	public void setCategoryIconName(String categoryIconName) {
		this.categoryIconName = categoryIconName;
	}
}
