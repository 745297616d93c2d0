package com.ralnevel.android.eventedge.coachmark;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * The coach-mark (app guide) images of the current event, from event_coach_marks.
 */
public class CoachMarkDAO {

	private static final String GET_IMAGES = "SELECT image FROM event_coach_marks WHERE fk_event_id = ? "
			+ "AND status = 'A' AND image IS NOT NULL AND image <> '' ORDER BY sort_order";

	/**
	 * The image file names in display order; empty when there are none or the query fails.
	 */
	public static ArrayList<String> getCoachMarkImages() {
		ArrayList<String> images = new ArrayList<String>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_IMAGES, new String[]{EventEdgeApplication.EVENT_ID});
			while (cursor.moveToNext()) {
				images.add(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return images;
	}

	public static boolean hasCoachMarkImages() {
		return !getCoachMarkImages().isEmpty();
	}
}
