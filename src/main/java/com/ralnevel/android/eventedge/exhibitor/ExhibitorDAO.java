/*
 * Reads exhibitor data from the local SQLite database: one exhibitor with its categories and booth
 * locations, the exhibitor's pair of texts, its materials, and a cursor loader for the grouped and
 * filterable exhibitor list. The detail methods run several queries one after another through a
 * single cursor variable, closing each cursor before reusing the variable, and the finally block
 * closes the last one. The list method joins SQL fragments into one statement and builds a
 * parallel argument list whose order must match the "?" placeholders in the final text. Every
 * method catches and prints exceptions, so callers get null or whatever was built before the
 * failure instead of an exception.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.materials.MaterialsVO;
import com.ralnevel.android.eventedge.schedule.LableValue;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so the queries and methods are used through the class itself.
 */
public class ExhibitorDAO {
    private static String GET_VIDEO_FOR_EXHIBITOR = "select video_id, video_screen, created from event_video_masters LEFT JOIN event_video_connection on event_video_connection.fk_feature_id = ?  AND video_id = event_video_connection.fk_video_id  where fk_exhibitor_id = ?";
    /**
     * getExhibitorVO reads columns by position: 0 is the id, 14 is featured, 15 is favorited and
     * 16 is the feature id. The category joins here have no feature or status filter, so an
     * exhibitor can produce one row per linked category, and only the first row is read. The
     * favorite must match the exhibitor's own feature id.
     */
    private static final String GET_EXHIBITOR_VO = "SELECT exhibitor_id AS _id, exhibitor_name, category_name, venue_name, exhibitor_location, exhibitor_phone, " +
            "exhibitor_email, exhibitor_website, exhibitor_text, exhibitor_logo, venue_id ,facebook_url,twitter_tag,linkedin_url, event_exhibitors.featured, " +
            "favorite_id IS NOT NULL AS favorited, event_exhibitors.fk_feature_id FROM event_exhibitors " +
            "LEFT JOIN event_venues ON (event_exhibitors.fk_venue_id=venue_id AND event_venues.status = 'A') " +
            "LEFT JOIN event_other_category_connection ON row_id = exhibitor_id  " +
            "LEFT JOIN event_other_categories ON fk_other_category_id = other_category_id  " +
            "LEFT JOIN event_favorites AS EF ON exhibitor_id = EF.fk_row_id AND EF.status = 'A' AND EF.fk_feature_id = event_exhibitors.fk_feature_id " +
            "WHERE _id = ? AND event_exhibitors.status = 'A' ORDER BY category_name";

    /**
     * Returns one row per mapping coordinate of the exhibitor, with columns in the order of the
     * Location constructor. Because the WHERE clause tests the status of the left-joined map,
     * coordinates with no active map are dropped.
     */
    private static final String GET_EXHIBITOR_LOCATIONS = "SELECT coordinate_id, booth_name, map_name, fk_exhibitor_map_id FROM event_exhibitor_mapping_coordinates "
            + "LEFT JOIN event_exhibitor_maps ON exhibitor_map_id = fk_exhibitor_map_id AND event_exhibitor_maps.status = 'A' WHERE fk_exhibitor_id=? "
            + "AND event_exhibitor_maps.status = 'A' ORDER BY booth_name ";

    /**
     * Four placeholders are bound in this order: the feature id for the connection, the feature id
     * for the category, the exhibitor id as row_id, and the event id.
     */
    private static final String GET_EXHIBITOR_CATEGORIES = "SELECT other_category_id, category_name "
            + " FROM event_other_categories eoc, event_other_category_connection eocc "
            + "WHERE eoc.other_category_id = eocc.fk_other_category_id AND eocc.fk_feature_id = ? "
            + "AND eoc.fk_feature_id = ? AND eoc.status = 'A' AND eocc.status = 'A' AND eocc.row_id = ? "
            + "AND eoc.fk_event_id = ? ORDER BY category_name";

    /**
     * Same columns as GET_EXHIBITOR_VO plus booth_name at index 17 and other_category_id at index
     * 18. The coordinate join is keyed only on coordinate_id, not on the exhibitor. Rows are
     * ordered by category_name.
     */
    private static final String GET_EXHIBITOR_VO_INTRECTIVE_MAP = "SELECT exhibitor_id AS _id, exhibitor_name, category_name, venue_name, exhibitor_location, exhibitor_phone, " +
            "exhibitor_email, exhibitor_website, exhibitor_text, exhibitor_logo, venue_id ,facebook_url,twitter_tag,linkedin_url, event_exhibitors.featured, " +
            "favorite_id IS NOT NULL AS favorited, event_exhibitors.fk_feature_id ,emc.booth_name, other_category_id FROM event_exhibitors " +
            "LEFT JOIN event_venues ON (event_exhibitors.fk_venue_id=venue_id AND event_venues.status = 'A') " +
            "LEFT JOIN event_other_category_connection ON row_id = exhibitor_id AND event_other_category_connection.fk_feature_id = event_exhibitors.fk_feature_id AND event_other_category_connection.status = 'A' " +
            "LEFT JOIN event_other_categories ON fk_other_category_id = other_category_id AND event_other_categories.fk_feature_id = event_exhibitors.fk_feature_id AND event_other_categories.status = 'A' " +
            "LEFT JOIN event_favorites AS EF ON exhibitor_id = EF.fk_row_id AND EF.status = 'A' AND EF.fk_feature_id = event_exhibitors.fk_feature_id " +
            "LEFT JOIN event_exhibitor_mapping_coordinates emc ON coordinate_id = ?  " +
            "WHERE _id = ? AND event_exhibitors.status = 'A' ORDER BY category_name";
	
	/**
	 * Builds the VO from the first matching row, then replaces the cursor to load categories with
	 * GET_EXHIBITOR_CATEGORIES, then loads booth locations. Featured is true only when column 14
	 * is exactly "Y"; favorited goes through CommonUtil.toBoolean. If no active exhibitor matches,
	 * null is returned.
	 */
	public static ExhibitorVO getExhibitorVO(long exhibitorId) {
		Cursor c = null;
		ExhibitorVO vo = null;
        ArrayList<LableValue> arrCategoryNames = new ArrayList<>();
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            c = db.rawQuery(GET_EXHIBITOR_VO, new String[]{String.valueOf(exhibitorId)});

			if (c.moveToFirst()) {
				vo = new ExhibitorVO(c.getLong(0), c.getString(1), c.getString(2), c
						.getString(3), c.getString(4), c.getString(5),
						c.getString(6), c.getString(7), c.getString(8), c
								.getString(9), c.getString(10),c.getString(11),c.getString(12),c.getString(13) , "Y".equals(c.getString(14)), CommonUtil.toBoolean(c.getString(15)));
                // The category query below binds this feature id twice, so it has to be set first.
                vo.setFeatureId(c.getInt(16));

                    // The finally block closes only the cursor that c holds at the end, so each
                    // earlier cursor must be closed before c is reassigned.
                    c.close();
                    c = db.rawQuery(GET_EXHIBITOR_CATEGORIES,
                            new String[]{"" + vo.getFeatureId(), "" + vo.getFeatureId(), String.valueOf(exhibitorId), EventEdgeApplication.EVENT_ID});
                    // On a fresh cursor, moveToNext moves to the first row, so the do-while visits
                    // each row exactly once.
                    if (c.moveToNext()) {
                        do {
                            String catId = c.getString(0);
                            String catName = c.getString(1);
                            if (!TextUtils.isEmpty(catId) && !TextUtils.isEmpty(catName)) {
                                // LableValue takes the name first and the id second.
                                arrCategoryNames.add(new LableValue(catName, catId));
                            }
                        } while (c.moveToNext());
                    }
			}
            // Set even when no categories were found, which leaves the VO with an empty list.
            vo.seCategories(arrCategoryNames);
            c.close();
			c = db.rawQuery(GET_EXHIBITOR_LOCATIONS,
					new String[] { String.valueOf(exhibitorId) });
			// setLocations is called only when at least one location row exists.
			if (c.moveToFirst()) {
				ArrayList<ExhibitorVO.Location> locations = new ArrayList<ExhibitorVO.Location>(c
						.getCount());
				vo.setLocations(locations);
				do {
					locations.add(new ExhibitorVO.Location(c.getString(0), c.getString(1),
							c.getString(2), c.getString(3)));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the cursor is passed to closeResource; the first argument is null.
			DatabaseUtil.closeResource(null, c);
		}
		return vo;
	}

    /**
     * Works like getExhibitorVO, but for a tapped map coordinate. coordinateId chooses the booth
     * name in column 17, and categories come from this query's own rows rather than from a second
     * query. Example: an exhibitor in "Food" and "Retail" yields two rows ordered Food then
     * Retail, and the VO receives both pairs in that order.
     */
    public static ExhibitorVO getExhibitorMAPVO(long exhibitorId, long coordinateId) {
        Cursor c = null;
        ExhibitorVO vo = null;
        ArrayList<LableValue> arrCategoryNames = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Arguments follow placeholder order: the coordinate's "ON coordinate_id = ?" comes
            // before "WHERE _id = ?".
            c = db.rawQuery(GET_EXHIBITOR_VO_INTRECTIVE_MAP, new String[]{String.valueOf(coordinateId), String.valueOf(exhibitorId)});

            if (c.moveToFirst()) {
                vo = new ExhibitorVO(c.getLong(0), c.getString(1), c.getString(2), c
                        .getString(3), c.getString(4), c.getString(5),
                        c.getString(6), c.getString(7), c.getString(8), c
                        .getString(9), c.getString(10), c.getString(11), c.getString(12), c.getString(13), "Y".equals(c.getString(14)), CommonUtil.toBoolean(c.getString(15)));
                vo.setFeatureId(c.getInt(16));
                // The booth name is taken from the first row only.
                vo.setLocationBoothName(c.getString(17));

                // Looked up by name; in this projection they resolve to positions 2 and 18.
                int index = c.getColumnIndex("category_name");
                int idIndex = c.getColumnIndex("other_category_id");
                // Pairs each category name with its other_category_id. Rows without an active
                // category have neither and are skipped.
                String catId = c.getString(idIndex);
                String catName = c.getString(index);
                if (!TextUtils.isEmpty(catId) && !TextUtils.isEmpty(catName)) {
                    arrCategoryNames.add(new LableValue(catName, catId));
                }
                // The first row was handled above, so this loop covers the second row onward.
                if (c.moveToNext())
                    do {
                        catId = c.getString(idIndex);
                        catName = c.getString(index);
                        if (!TextUtils.isEmpty(catId) && !TextUtils.isEmpty(catName)) {
                            arrCategoryNames.add(new LableValue(catName, catId));
                        }
                    } while (c.moveToNext());
            }
            vo.seCategories(arrCategoryNames);
            c.close();
            // Locations are loaded independently of coordinateId, so every active booth of the
            // exhibitor is listed, not just the tapped one.
            c = db.rawQuery(GET_EXHIBITOR_LOCATIONS,
                    new String[]{String.valueOf(exhibitorId)});
            if (c.moveToFirst()) {
                ArrayList<ExhibitorVO.Location> locations = new ArrayList<ExhibitorVO.Location>(c
                        .getCount());
                vo.setLocations(locations);
                do {
                    locations.add(new ExhibitorVO.Location(c.getString(0), c.getString(1),
                            c.getString(2), c.getString(3)));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return vo;
    }

	/**
	 * The subquery supplies the exhibitor's fk_exhibitor_text_id. A NULL status is treated the
	 * same as active.
	 */
	private static final String GET_EXHIBITOR_TEXTS = "SELECT exhibitor_text, exhibitor_text_2 FROM event_exhibitor_texts WHERE (status ='A' or status IS NULL) AND exhibitor_text_id ="
			+ "(SELECT fk_exhibitor_text_id FROM event_exhibitors WHERE exhibitor_id = ?)";

	/**
	 * Returns an array with one slot per query column, two here. The slots stay null when no text
	 * row matches. The array is empty if the query itself fails.
	 */
	public static String[] getInfo(long exhibitorId) {
		Cursor c = null;
		String[] info = new String[0];
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			c = db.rawQuery(GET_EXHIBITOR_TEXTS,
					new String[] { "" + exhibitorId });
			// The column count is known even when the cursor has no rows, so the array size does
			// not depend on a match.
			info = new String[c.getColumnCount()];
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					info[i] = c.getString(i);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
		return info;
	}

	// "#" is replaced with the column the list is grouped by
	private static final String GET_EXHIBITORS_CATEGORY = "SELECT DISTINCT exhibitor_id AS _id, exhibitor_name, exhibitor_logo, "
            + "venue_name||' - ' ||exhibitor_location AS location, "
			+ "venue_name, exhibitor_location, category_name,  upper(#)"
			+ " AS groupby , featured, favorite_id IS NOT NULL AS favorited,category_color_code,em.map_name ||' - '||emc.booth_name AS location_map FROM event_exhibitors ";

    /**
     * Two placeholders, both bound to the feature id: one for the category connection and one for
     * favorites. The em and emc aliases used in both projections come from JOIN_EXHIBITOR_MAP,
     * which must be appended after this fragment.
     */
    private static final String GET_EXHIBITORS3 = " LEFT JOIN event_venues ON (event_exhibitors.fk_venue_id=venue_id AND event_venues.status = 'A') " +
            "LEFT JOIN event_other_category_connection ON event_other_category_connection.fk_feature_id = ?  AND row_id = exhibitor_id " +
            " LEFT JOIN event_other_categories ON (fk_other_category_id = other_category_id AND event_other_categories.status = 'A')" +
            " LEFT JOIN event_favorites ON exhibitor_id = fk_row_id AND event_favorites.status = 'A' AND event_favorites.fk_feature_id =  ? " +
            " ";
	/**
	 * groupby is the upper-cased first character of the trimmed name, for example " acme" becomes
	 * "A". Unlike the category projection, this one has no category_color_code column.
	 */
	private static final String GET_EXHIBITORS_NAME = "SELECT DISTINCT exhibitor_id AS _id, exhibitor_name, exhibitor_logo, "
            + "venue_name||' - ' ||exhibitor_location AS location, "
            + "venue_name, exhibitor_location, category_name, "
			+ "upper(substr(TRIM(#),1,1)) AS groupby , featured, favorite_id IS NOT NULL AS favorited,em.map_name ||' - '||emc.booth_name AS location_map "
			+ "FROM event_exhibitors";

	/**
	 * Binds the feature id, then the event id. LENGTH(groupby) > 0 drops rows whose grouping value
	 * is NULL or empty, such as exhibitors with no category in category mode, because LENGTH(NULL)
	 * is NULL.
	 */
	private static final String FOR_CATEGORIES = " WHERE event_exhibitors.fk_feature_id= ? AND event_exhibitors.fk_event_id = ? AND event_exhibitors.status='A' AND LENGTH(groupby) > 0 ";

	/**
	 * Binds the event id before the feature id, the reverse of FOR_CATEGORIES.
	 */
	private static final String FOR_NAME = " WHERE event_exhibitors.fk_event_id = ? AND event_exhibitors.fk_feature_id= ? AND event_exhibitors.status='A' AND LENGTH(groupby) > 0  ";

	/**
	 * Eight placeholders, each bound to the same wrapped search term. location and location_map
	 * are aliases from the projection, and esad and elad come from the aux joins appended in
	 * getExhibitorListNew.
	 */
	private static final String EXHIBITOR_SEARCH = " AND (exhibitor_name LIKE ? OR exhibitor_text LIKE ? " +
            "OR category_name LIKE ? OR location LIKE ? OR exhibitor_location LIKE ? OR location_map LIKE ? OR esad.value LIKE ? OR elad.value LIKE ?) ";

    /**
     * Joins at most one coordinate per exhibitor: the active one with the lowest coordinate_id.
     * Its single placeholder is the feature id that the map must belong to.
     */
    public static final String JOIN_EXHIBITOR_MAP = " LEFT JOIN event_exhibitor_mapping_coordinates emc ON coordinate_id = (SELECT MIN(emc_min.coordinate_id) FROM event_exhibitor_mapping_coordinates emc_min WHERE emc_min.fk_exhibitor_id = event_exhibitors.exhibitor_id  AND emc_min.status = 'A'   )  " +
            "LEFT JOIN event_exhibitor_maps em ON exhibitor_map_id = fk_exhibitor_map_id AND em.status = 'A' AND em.fk_feature_id = ?  ";

    /**
     * Used only in name mode; it folds the rows produced by several categories or aux values into
     * one row per exhibitor.
     */
    private static final String FOR_NAME_GROUP_BY = " GROUP BY exhibitor_id ";

    private static final String EXHIBITOR_ORDER_BY_NAME = " ORDER BY exhibitor_name COLLATE NOCASE,category_name ASC ";

	/**
	 * Category mode sorts by category first so that rows sharing a groupby value stay together.
	 */
	private static final String EXHIBITOR_ORDER_BY_CATEGORY = " ORDER BY category_name COLLATE NOCASE, exhibitor_name COLLATE NOCASE ";

    /**
     * featured is stored as 'Y'.
     */
    private static final String GET_FEATURED_EXHIBITOR = " AND featured = 'Y' ";

	/**
	 * favorited is the projection's alias and equals 1 when an active favorite row exists.
	 */
	private static final String GET_FAVORTIED_EXHIBITOR = " AND favorited = 1 ";

	

	/**
	 * Reads these bundle keys: sort_mode (1 groups by category, anything else by name),
	 * extra_list_tab, search and extra_feature_id. Returns a loader that has not run yet, or null
	 * when the bundle is null or building the query fails.
	 */
	public static SQLiteCursorLoader getExhibitorListNew(Context ctx,
			Bundle dataBundle) {
        String selectionArgs[] = null;
        StringBuffer query;

        // Used as the feature id unless the bundle supplies extra_feature_id.
        String moduleID = String.valueOf(8);
		try {
			if (dataBundle != null) {
				String search = null;
				final int sortMode = dataBundle.getInt("sort_mode");
				final Constants.ListTab listTab = (Constants.ListTab) dataBundle
						.getSerializable("extra_list_tab");
				search = dataBundle.getString("search");

				if (!TextUtils.isEmpty(search)) {
					// Wraps the term for a substring LIKE match, so "bio" becomes "%bio%". Any %
					// or _ typed by the user also acts as a wildcard.
					search = "%" + search + "%";
				}

                if (dataBundle != null && dataBundle.containsKey("extra_feature_id")) {
                    moduleID = String.valueOf(dataBundle.getInt("extra_feature_id"));
                }

                // Arguments are appended in the order their placeholders appear in the final SQL.
                // Without a search there are 2 + 1 + 4 + 2 = 9; a search adds 8 more, for 17.
                ArrayList<String> argumentsList = new ArrayList<>();
				if (sortMode == 1) {
                    String temp = GET_EXHIBITORS_CATEGORY + GET_EXHIBITORS3;
                    argumentsList.add(moduleID);
                    argumentsList.add(moduleID);
					// Every "#" is replaced, and the projection contains only one.
					String projectionCategory = temp.replace("#",
							"category_name");
					query = new StringBuffer(projectionCategory);
                    // Its placeholder follows the two from GET_EXHIBITORS3, which is why this
                    // third feature id is added here.
                    query.append(JOIN_EXHIBITOR_MAP);
                    argumentsList.add(moduleID);
                    // The two aux joins together bind feature, event, feature, event, and these
                    // four are added after both joins are appended.
                    query.append(" LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ");
                    query.append(" LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id=? AND ela.fk_event_id=? AND ela.status = 'A' LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = ela.large_field_id AND elad.status= 'A' ");
                    argumentsList.add(moduleID);
                    argumentsList.add(EventEdgeApplication.EVENT_ID);
                    argumentsList.add(moduleID);
                    argumentsList.add(EventEdgeApplication.EVENT_ID);
					// FOR_CATEGORIES binds the feature id, then the event id.
					query.append(FOR_CATEGORIES);
                    argumentsList.add(moduleID);
                    argumentsList.add(EventEdgeApplication.EVENT_ID);
					if (!TextUtils.isEmpty(search)) {
						query.append(EXHIBITOR_SEARCH);
						argumentsList.add(search);
						argumentsList.add(search);
						argumentsList.add(search);
						argumentsList.add(search);
						argumentsList.add(search);
                        argumentsList.add(search);
                        argumentsList.add(search);
                        argumentsList.add(search);
					}
					// These filters contain no placeholders; any other tab adds no filter.
					if (listTab == Constants.ListTab.Featured) {
						query.append(GET_FEATURED_EXHIBITOR);
					} else if (listTab == Constants.ListTab.Favorited) {
						query.append(GET_FAVORTIED_EXHIBITOR);
					}
				} else {

                    String temp = GET_EXHIBITORS_NAME + GET_EXHIBITORS3;
                    argumentsList.add(moduleID);
                    argumentsList.add(moduleID);
					String projectionName = temp.replace("#",
							"exhibitor_name");
					query = new StringBuffer(projectionName);
                    query.append(JOIN_EXHIBITOR_MAP);
                    argumentsList.add(moduleID);
                    query.append(" LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ");
                    query.append(" LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id=? AND ela.fk_event_id=? AND ela.status = 'A' LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = ela.large_field_id AND elad.status= 'A' ");
                    argumentsList.add(moduleID);
                    argumentsList.add(EventEdgeApplication.EVENT_ID);
                    argumentsList.add(moduleID);
                    argumentsList.add(EventEdgeApplication.EVENT_ID);
					// FOR_NAME binds the event id first, so the two arguments are added in reverse
					// compared with category mode.
					query.append(FOR_NAME);
                    argumentsList.add(EventEdgeApplication.EVENT_ID);
                    argumentsList.add(moduleID);
					if (!TextUtils.isEmpty(search)) {
						query.append(EXHIBITOR_SEARCH);
						argumentsList.add(search);
						argumentsList.add(search);
						argumentsList.add(search);
						argumentsList.add(search);
						argumentsList.add(search);
                        argumentsList.add(search);
                        argumentsList.add(search);
                        argumentsList.add(search);

					}
					if (listTab == Constants.ListTab.Featured) {
						query.append(GET_FEATURED_EXHIBITOR);
					} else if (listTab == Constants.ListTab.Favorited) {
						query.append(GET_FAVORTIED_EXHIBITOR);
					}
                    // Only name mode groups. Category mode relies on DISTINCT, so an exhibitor
                    // with two categories appears once under each category.
                    query.append(FOR_NAME_GROUP_BY);
				}

				if (sortMode == 1) {
                    query.append(EXHIBITOR_ORDER_BY_CATEGORY);
				} else {
                    query.append(EXHIBITOR_ORDER_BY_NAME);
				}

                selectionArgs = argumentsList.toArray(new String[argumentsList.size()]);
				// The loader runs the query later through the shared open helper with these
				// arguments.
				return new SQLiteCursorLoader(ctx,
						DatabaseUtil.getmOpenHelper(), query.toString(),
                        selectionArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

	/**
	 * Returns null, not an empty list, when there are no rows. The status test in WHERE also drops
	 * links with no material row, because NULL <> 'I' is not true. GROUP BY collapses duplicate
	 * links to one row per material, ordered by title.
	 */
	public static List<MaterialsVO> getMaterialsForExhibitor(String exhibitorId) {
		Cursor c = null;
		List<MaterialsVO> vo = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			String query="SELECT material_id,title,description,file,type,event_materials.modified " +
					"FROM event_exhibitor_materials " +
					"LEFT JOIN event_materials on fk_material_id = material_id " +
					"where fk_exhibitor_id = ? AND event_materials.status<> 'I' " +
					"GROUP BY material_id ORDER BY title";

			 c = db.rawQuery(query, new String[] {exhibitorId});
			if (c.moveToFirst()) {
				final int materialCount = c.getCount();
				vo = new ArrayList<MaterialsVO>(materialCount);
				// Loops getCount times and advances after each row; the last moveToNext just moves
				// past the end.
				for (int i = 0; i < materialCount; ++i) {
					MaterialsVO m = new MaterialsVO();
					m.setMaterial_id(c.getLong(0));
					m.setTitle(c.getString(1));
					m.setDescription(c.getString(2));
					m.setFile(c.getString(3));
					m.setType(c.getString(4));
					m.setModified(c.getString(5));
					vo.add(m);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);
		}
		return vo;
	}

	
	
}
