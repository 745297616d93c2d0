/*
 * Reads the dashboard bottom-bar banners for the current event from SQLite, keeping rows with
 * status 'A' whose start and end times span the event's current time, and maps each row into a
 * BottomBarVO.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class BottomBarDAO {

	/**
	 * The current time is bound twice, once per bound, so a row matches when start_time <= now <=
	 * end_time.
	 */
	private static String GET_ADBAR = "SELECT deep_link_id, row_id,fk_feature_id, img, start_time, end_time,link,main_type, row_type FROM "
			+ " event_deep_linking WHERE fk_event_id=? AND ?>=start_time AND ?<=end_time AND status='A' ";

	public static ArrayList<BottomBarVO> getBottomBarInfo() {
		Cursor cursor = null;
		ArrayList<BottomBarVO> adbarList = null;
		try {
			SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			String eventCurrentTime = ScheduleDAO.getEventCurrentTime();
			cursor = database.rawQuery(GET_ADBAR, new String[] {
					EventEdgeApplication.EVENT_ID, eventCurrentTime,
					eventCurrentTime });
			// The list stays null when no row matches or the query throws, so callers must check
			// for null as well as for emptiness.
			if (cursor.moveToFirst()) {
				int count = cursor.getCount();
				adbarList = new ArrayList<BottomBarVO>(count);
				cursor.moveToFirst();
				do {
					BottomBarVO vo = new BottomBarVO();
					vo.adbar_id = cursor.getInt(0);
					vo.raw_id = cursor.getInt(1);
					vo.feature_id = cursor.getInt(2);
					vo.img = cursor.getString(3);
					vo.start_time = cursor.getString(4);
					vo.end_time = cursor.getString(5);
					vo.link = cursor.getString(6);
					vo.main_type = cursor.getInt(7);
					vo.row_type = cursor.getString(8);
					adbarList.add(vo);
				} while (cursor.moveToNext());
			}
			return adbarList;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the cursor is passed for closing, on every path; the shared database instance
			// is not passed.
			DatabaseUtil.closeResource(null, cursor);
		}
		return adbarList;
	}

}
