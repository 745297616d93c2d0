/*
 * Reads exhibitor map data from the app's SQLite database through static methods: the active maps
 * of the current event for a feature, the active exhibitor coordinates on one map, and the
 * exhibitor behind one coordinate. Each method fills a constant query's ? placeholders with
 * positional arguments. On any exception it prints the stack trace and returns whatever result it
 * had built by then.
 */
package com.ralnevel.android.eventedge.exhibitormap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDAO;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorVO;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class ExhibitorMapDAO {

	
	/**
	 * getMapsList reads these columns by index: 0 id, 1 name, 2 image. Only maps with status 'A'
	 * are returned, ordered by sort_order.
	 */
	private static final String GET_MAPS="SELECT exhibitor_map_id, map_name, image_name FROM event_exhibitor_maps WHERE fk_event_id = ? AND fk_feature_id=? AND status='A' ORDER BY sort_order";
	/**
	 * The inner join keeps only coordinates whose exhibitor is active (status 'A').
	 */
	private static final String GET_MAP_COORDINATE="SELECT fk_exhibitor_id, coordinates, booth_name, coordinate_id FROM event_exhibitor_mapping_coordinates,event_exhibitors WHERE fk_exhibitor_map_id = ? AND exhibitor_id = fk_exhibitor_id AND event_exhibitors.status = 'A' ";
	/**
	 * The LEFT JOIN keeps the coordinate row even when no exhibitor matches or the exhibitor is
	 * deleted (status 'D'), and leaves exhibitor_id NULL in that row.
	 */
	private static final String GET_EXHIBITOR_DATA="SELECT exhibitor_id,coordinate_id FROM event_exhibitor_mapping_coordinates LEFT JOIN event_exhibitors ON exhibitor_id = fk_exhibitor_id AND event_exhibitors.status != 'D' WHERE coordinate_id = ?";
	
	/**
	 * 
	 * @description This method is used to get Exhibitor coordinate details of particular map
	 * @param mapID
	 */
	public static Cursor getMapCoordinate(int mapID){
		// The cursor is returned open, so the caller has to close it; the result is null if the
		// query threw.
		Cursor cursor=null;
		try {
			SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery(GET_MAP_COORDINATE, new String[]{mapID+""});
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * 
	 * @description This method is used to get Exhibitor details
	 * @param locationID
	 */
	public static ExhibitorVO getExhibitoprData(int locationID, int featureID){
		ExhibitorVO exhibitorVO =null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery(GET_EXHIBITOR_DATA, new String[]{String.valueOf(locationID)});
			// Only the first matching row is used; when there is no row the result stays null.
			if (cursor.moveToFirst()) {
				exhibitorVO = ExhibitorDAO.getExhibitorMAPVO(cursor.getLong(0), cursor.getLong(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return exhibitorVO;
	}
	
	/**
	 * 
	 * @description This method is used to get maps
	 */
	public static ArrayList<MapsVO> getMapsList(int faetureId){
		Cursor cursor =null;
		ArrayList<MapsVO> mapsVOs=null;
		try {
			SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			// Binds the application's event id and then the feature id, in the order of the two
			// placeholders.
			cursor=db.rawQuery(GET_MAPS, new String[]{EventEdgeApplication.EVENT_ID,String.valueOf(faetureId)});
			// The list is created only when a row exists, so when there are no maps the method
			// returns null rather than an empty list.
			if(cursor.moveToFirst()){
				mapsVOs=new ArrayList<MapsVO>();
				do {
					MapsVO mapsVO =new MapsVO();
					mapsVO.setId(cursor.getInt(0));
					mapsVO.setImage(cursor.getString(2));
					mapsVO.setName(cursor.getString(1));
					mapsVOs.add(mapsVO);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return mapsVOs;
	}
}
