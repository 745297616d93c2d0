/*
 * Loads the current event's home-page modules from event_home_page into two shared static
 * collections, and answers whether a feature is visible for that event. Both queries are keyed by
 * EventEdgeApplication.EVENT_ID, so that value must be set before either method is called.
 */
package com.ralnevel.android.eventedge.dashboard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class DashBoardDAO {
	
	/**
	 * Rows with status 'I' are dropped, and NULL is kept by its own branch because a NULL status
	 * fails the <> test; sort_order sets the order of the icon list.
	 */
	private static String GET_MODULE_LIST = "SELECT menu_id, fk_feature_id, menu_name, listing_menu_title, icon, empty_text, status "
			+ "FROM event_home_page WHERE "
			+ "fk_event_id = ? AND (status<>'I' or status IS NULL) ORDER BY sort_order";
	/**
	 * NOT IN also gives NULL for a NULL status, hence the IS NULL branch; unlike the module list,
	 * hidden ('H') rows are excluded here too.
	 */
	private static String GET_VISIBLE_MODULE = "SELECT status FROM event_home_page WHERE "
			+ "fk_event_id = ? AND fk_feature_id = ? AND "
			+ "(status NOT IN ('I','H') OR status IS NULL)";

	/**
	 * Every non-inactive module goes into the feature-keyed map, but only non-hidden ones go into
	 * the icon list; for statuses A, H and NULL the map gets three entries and the icon list two.
	 */
	public static void getModuleList() {
		ModuleVO moduleVO;
		ArrayList<ModuleVO> dashboradIconlist = new ArrayList<ModuleVO>();
		SparseArray<ModuleVO> allActiveModuleList = new SparseArray<ModuleVO>();
		Cursor c = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String eventID = EventEdgeApplication.EVENT_ID;
			c = db.rawQuery(GET_MODULE_LIST, new String[] { eventID });
			if (c.moveToFirst()) {
				do {
					moduleVO = new ModuleVO();
					moduleVO.setMenu_id(c.getString(0));
					moduleVO.setFk_feature_id(c.getInt(1));
					moduleVO.setMenu_name(c.getString(2));
					moduleVO.setListing_menu_title(c.getString(3));
					moduleVO.setIcon(c.getString(4));
					moduleVO.setEmptyText(c.getString(5));
					// A repeated feature id replaces the earlier module, so the row with the later
					// sort_order wins.
					allActiveModuleList.put(c.getInt(1), moduleVO);
					if (!"H".equalsIgnoreCase(c.getString(6))) {
						dashboradIconlist.add(moduleVO);
					}
				} while (c.moveToNext());
				// The shared collections are replaced only when at least one row came back; an
				// empty result leaves the previous ones in place.
				if (CommonsDAO.allModuleInfo != null){
					CommonsDAO.allModuleInfo.clear();
					CommonsDAO.allModuleInfo = null;
				}
				if (DashBoardActivity.iconList != null){
					DashBoardActivity.iconList.clear();
					DashBoardActivity.iconList = null;
				}
				CommonsDAO.allModuleInfo = allActiveModuleList;
				DashBoardActivity.iconList = dashboradIconlist;
			}
		} catch (Exception e) {
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
	}

	public static boolean hasFeature(final int featureId, final boolean allowIfHidden) {
		boolean isFeatureAvailableInEvent = false;
		Cursor c = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String eventID = EventEdgeApplication.EVENT_ID;
			c = db.rawQuery(GET_VISIBLE_MODULE, new String[] {eventID, 
					String.valueOf(featureId)});
			int count = c.getCount();
			if (count > 0) {
				isFeatureAvailableInEvent = true;
			}
		} catch (Exception e) {
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
		return isFeatureAvailableInEvent;
	}
}
