/*
 * Reads the active beacons of the current event from the local database in two steps. The list
 * query gives each beacon's major number and distance band for ranging, and the detail query by
 * beacon id gives its messages and target once that beacon fires. Both open a cursor on the shared
 * database instance, print and swallow any exception, and close the cursor in finally, so callers
 * get an empty map or null instead of an error. Status 'A' filters out inactive rows in both
 * queries.
 */
package com.ralnevel.android.eventedge.beacon;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

/**
 * The beacons of the current event, from event_beacons.
 */
public class BeaconDAO {

	private static final String GET_BEACONS = "SELECT beacon_id, major, min_distance, max_distance FROM event_beacons "
			+ "WHERE fk_event_id = ? AND status = 'A'";
	private static final String GET_BEACON_DETAIL = "SELECT beacon_id, enter_message, exit_message, nav_type, fk_feature_id, row_id "
			+ "FROM event_beacons WHERE beacon_id = ? AND status = 'A'";

	/**
	 * The event's beacons keyed by major number; empty when there are none or the query fails.
	 */
	public static SparseArray<MyBeacon> getMyBeaconList() {
		SparseArray<MyBeacon> beacons = new SparseArray<MyBeacon>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_BEACONS, new String[]{EventEdgeApplication.EVENT_ID});
			while (cursor.moveToNext()) {
				MyBeacon beacon = new MyBeacon();
				beacon.id = cursor.getInt(0);
				beacon.major = cursor.getInt(1);
				beacon.minDistance = cursor.getDouble(2);
				beacon.maxDistance = cursor.getDouble(3);
				// SparseArray.put replaces an existing key, so if two active beacons share a major
				// number, the row read later wins and lookups by major find only that one.
				beacons.put(beacon.major, beacon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Passing null for the database closes only the cursor; the shared database instance
			// stays open.
			DatabaseUtil.closeResource(null, cursor);
		}
		return beacons;
	}

	/**
	 * The messages and target of one beacon; null when it is unknown or inactive.
	 */
	public static BeaconDetail getMyBeaconDetail(int beaconId) {
		BeaconDetail detail = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// rawQuery takes only string bind arguments, so the int id is converted here.
			cursor = db.rawQuery(GET_BEACON_DETAIL, new String[]{String.valueOf(beaconId)});
			// Only the first matching row is read; when no row matches, detail stays null.
			if (cursor.moveToFirst()) {
				detail = new BeaconDetail();
				detail.id = cursor.getInt(0);
				detail.enterMessage = cursor.getString(1);
				detail.exitMessage = cursor.getString(2);
				detail.nav_type = cursor.getInt(3);
				detail.featureId = cursor.getInt(4);
				detail.rowId = cursor.getInt(5);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return detail;
	}
}
