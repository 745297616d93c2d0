package com.ralnevel.android.eventedge.venuemaps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.Loader;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Venues of the current event with their maps (event_venues) and the locations of a venue
 * (event_venue_locations joined to event_locations).
 */
class VenueMapsDAO {

	private static final String GET_VENUES = "SELECT venue_id, venue_name, venue_map FROM event_venues "
			+ "WHERE fk_event_id = ? AND status = 'A' ORDER BY sort_order, venue_name";
	private static final String GET_LOCATIONS = "SELECT location_id AS _id, location_id, location_name "
			+ "FROM event_locations, event_venue_locations WHERE fk_location_id = location_id AND fk_venue_id = ? "
			+ "AND status = 'A' ORDER BY location_name";

	/**
	 * The active venues in display order; empty when there are none or the query fails.
	 */
	static ArrayList<VenueMapsVO> getVenueMapsData() {
		ArrayList<VenueMapsVO> list = new ArrayList<VenueMapsVO>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_VENUES, new String[]{EventEdgeApplication.EVENT_ID});
			while (cursor.moveToNext()) {
				list.add(new VenueMapsVO(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
	}

	/**
	 * Loads the active locations of a venue (columns _id, location_id, location_name).
	 */
	static Loader<Cursor> getLocationData(Context context, String venueId) {
		return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_LOCATIONS, new String[]{venueId});
	}
}
