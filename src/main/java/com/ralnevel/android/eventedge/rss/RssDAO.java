package com.ralnevel.android.eventedge.rss;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * RSS feeds of the current event (event_rss_feeds) and, per feed, the element names its items use
 * (event_rss_tags).
 */
class RssDAO {

	private static final String GET_RSS_LIST = "SELECT rss_id, feed_name, rss_link, rss_image FROM event_rss_feeds "
			+ "WHERE fk_event_id = ? AND status = 'A' ORDER BY sort_order, feed_name COLLATE NOCASE";

	/**
	 * One row per item field of a feed: field_name is the RssDetailVO field (title, description,
	 * description_type, web_link, img, added_date), tag_name the XML element that gives it (for
	 * description_type: the kind of description, e.g. "html").
	 */
	private static final String GET_TAGS = "SELECT field_name, tag_name FROM event_rss_tags "
			+ "WHERE fk_rss_id = ? AND status IS NOT 'I'";

	/**
	 * Returns null when the query fails; an empty list when the event has no feeds.
	 */
	static ArrayList<RssMainVO> getRssMainList() {
		ArrayList<RssMainVO> list = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_RSS_LIST, new String[]{EventEdgeApplication.EVENT_ID});
			list = new ArrayList<RssMainVO>(cursor.getCount());
			while (cursor.moveToNext()) {
				list.add(new RssMainVO(cursor.getString(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * The tag template of a feed: each field holds the XML element name of that item field (for
	 * example "title", "description", "link", "pubDate"). Returns null when the feed has none.
	 * Rows naming an unknown field are ignored.
	 */
	static RssDetailVO getTags(String rssId) {
		RssDetailVO tags = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_TAGS, new String[]{rssId});
			while (cursor.moveToNext()) {
				if (tags == null) {
					tags = new RssDetailVO();
				}
				String field = cursor.getString(0);
				String tag = cursor.getString(1);
				if ("title".equals(field)) {
					tags.setTitle(tag);
				} else if ("description".equals(field)) {
					tags.setDescription(tag);
				} else if ("description_type".equals(field)) {
					tags.setDescription_type(tag);
				} else if ("web_link".equals(field)) {
					tags.setWeb_link(tag);
				} else if ("img".equals(field)) {
					tags.setImg(tag);
				} else if ("added_date".equals(field)) {
					tags.setAdded_date(tag);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return tags;
	}
}
