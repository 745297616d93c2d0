/*
 * Reads CMS section rows from the local SQLite database for the list screen, the single-entry
 * lookup and the check for child sections. Each query method takes the shared database from
 * DatabaseUtil, runs a parameterised raw query, maps columns by position into CMSVO and releases
 * the cursor in finally. Any exception is printed and swallowed, so callers get null or false
 * rather than an error.
 */
package com.ralnevel.android.eventedge.cms;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class CMSDAO {

	/**
	 * Counts active sections whose parent is the given section within one feature.
	 * getCMSsubCategory treats any count above zero as having children.
	 */
	private static final String GET_SUBCATEGORY = "SELECT COUNT(section_id) FROM cms_sections WHERE fk_section_id = ? AND status = 'A' AND fk_feature_id = ?";

	/**
	 * getList and getCMSVO read columns by index, so the order _id, icon_image, section_title,
	 * description, fk_section_type_id must stay fixed. The LEFT JOIN keeps sections that have no
	 * icon row, leaving icon_image null.
	 */
	public static String GET_ABOUT_LIST = "SELECT section_id as _id,icon_image,section_title, description , fk_section_type_id FROM cms_sections "
			+ "LEFT JOIN event_about_icons ON about_icon_id = fk_section_icon_id "
			+ "WHERE cms_sections.fk_event_id = ? AND fk_feature_id = ? AND cms_sections.status = 'A' AND fk_section_id = ? ORDER BY sort_order, section_title";
	public static String GET_CMS_VO =     "SELECT section_id as _id, icon_image, section_title, description , fk_section_type_id FROM cms_sections "
                                            + "LEFT JOIN event_about_icons ON about_icon_id = fk_section_icon_id "
                                            + "WHERE cms_sections.section_id = ? AND cms_sections.status = 'A' ";

	/**
	 * Returns null rather than an empty list when no row matches or the query throws. The event id
	 * comes from EventEdgeApplication.EVENT_ID, and rows are ordered by sort_order and then by
	 * title.
	 */
	public static ArrayList<CMSVO> getList(Context context,int featureId,String sectionId) {
		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<CMSVO> list = null;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			c = db.rawQuery(GET_ABOUT_LIST, new String[]{EventEdgeApplication.EVENT_ID,String.valueOf(featureId),sectionId});			
			if (c.moveToFirst()) {
				// The capacity matches the row count, so the list never grows while it is filled.
				list = new ArrayList<CMSVO>(c.getCount());
				c.moveToFirst();
				do {
					CMSVO vo = new CMSVO();
					vo.setAbout_section_id(c.getInt(0));
					vo.setImage_url(c.getString(1));
					vo.setAbout_title(c.getString(2));
					vo.setDescription(c.getString(3));
					vo.setAbout_type_id(c.getInt(4));
					list.add(vo);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			{
				// Passing null leaves the shared database open; only the cursor is released.
				DatabaseUtil.closeResource(null, c);
			}
		}
		return list;
	}



    /**
     * Looks up one active section by id, whatever its event or feature. Returns null when the
     * section is missing, inactive or the query fails.
     */
    public static CMSVO getCMSVO(String sectionId) {
        SQLiteDatabase db = null;
        Cursor c = null;
        CMSVO vo = null;
        try {
            db = DatabaseUtil.getDatabaseInstance();
            c = db.rawQuery(GET_CMS_VO, new String[]{sectionId});
            if (c.moveToFirst()) {
                c.moveToFirst();
                vo = new CMSVO();

                vo.setAbout_section_id(c.getInt(0));
                vo.setImage_url(c.getString(1));
                vo.setAbout_title(c.getString(2));
                vo.setDescription(c.getString(3));
                vo.setAbout_type_id(c.getInt(4));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            {
                DatabaseUtil.closeResource(null, c);
            }
        }
        return vo;
    }

	/**
	 * Example: if two active rows have fk_section_id 5 and fk_feature_id 24, the call with "5" and
	 * "24" returns true. It returns false for a zero count, an empty cursor or an exception.
	 */
	public static boolean getCMSsubCategory(String sectionId, String featuId) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			c = db.rawQuery(GET_SUBCATEGORY, new String[]{sectionId, featuId});			
			if (c.moveToFirst()) {
				int count = c.getInt(0);
				if(count > 0){
				    return true;
				}
				else 
					return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
		return false;
	}
}
