package com.ralnevel.android.eventedge.rss;

/**
 * One RSS feed of the event: its id, display name, feed URL and thumbnail file name.
 */
public class RssMainVO {

	private String rss_id;
	private String feed_name;
	private String rss_link;
	private String rss_image;

	public RssMainVO(String rss_id, String feed_name, String rss_link, String rss_image) {
		this.rss_id = rss_id;
		this.feed_name = feed_name;
		this.rss_link = rss_link;
		this.rss_image = rss_image;
	}

	public String getRss_id() {
		return rss_id;
	}

	public String getFeed_name() {
		return feed_name;
	}

	public String getRss_link() {
		return rss_link;
	}

	public String getRss_image() {
		return rss_image;
	}
}
