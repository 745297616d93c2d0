/*
 * Reads the current event's area guide data from the local SQLite database and turns the rows into
 * CategoryVO lists, LocationVO lists, a Location, a string map or a flag. Each static method gets
 * the database from DatabaseUtil, runs one rawQuery, copies the values it needs out of the cursor,
 * and releases the cursor in a finally block, so no cursor outlives a call. Most queries bind
 * EventEdgeApplication.EVENT_ID, so that value must be set before any call; getEventLocations and
 * getCategoryIdFromName take their key from the caller instead. Caught exceptions (DbException in
 * some methods, any Exception in others) are printed rather than thrown, and the caller gets an
 * empty list or map, null, "" or false. The ag_category_id values set on categories by
 * getCategoryList are the same ids that getEventLocations filters places by.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides methods to perform city guide related operations on database.
 */
class CityGuideDAO {

	/**category filter order by clause.*/
	private static final String CATEGORY_ORDER_BY = " ORDER BY category_type,sort_order, ag_category_name";
	/**sql query to get event geo coordinates.*/
	private static final String GET_CURRENT_LOCATION = "SELECT ag_standard_latitude, ag_standard_longitude FROM event_ag_masters WHERE fk_event_id = ?";
	
	/**sql query to get categories list.*/
	private static final String GET_CATEGORIES = "SELECT ag_category_id, event_other_categories.category_name AS ag_category_name, "
		+ "event_ag_yelp_category_masters.category_name AS yelp_category_name, category_type,event_other_categories.category_icon AS event_icon, "
		+ "event_ag_yelp_category_masters.category_icon AS yelp_icon, category_value "
		+ "FROM event_ag_categories LEFT JOIN event_ag_masters ON ag_id = event_ag_categories.fk_ag_id  "
		+ "LEFT JOIN event_ag_yelp_category_masters "
		+ "ON event_ag_categories.fk_yelp_category_master_id = event_ag_yelp_category_masters.yelp_category_master_id "
		+ "LEFT JOIN event_other_categories ON other_category_id = fk_other_category_id  "
		+ "AND event_other_categories.status = 'A' AND fk_feature_id =  10 "
		+ "WHERE  event_ag_masters.fk_event_id = ? AND event_ag_categories.status = 'A' "
		+ " AND (other_category_id IS NOT NULL OR yelp_category_master_id IS NOT NULL) ";

	/**sql query to get yelp category id.*/
	private static final String GET_CATEGORY_ID_FROM_NAME =
		"SELECT yelp_category_master_id FROM event_ag_yelp_category_masters WHERE category_name = ? AND status = 'A'";

	/**sql query to get the area guide city lat long, token and key. */
	private static final String GET_EVENT_INFO = "SELECT ag_standard_latitude, ag_standard_longitude, "
		+ "ag_standard_zoomlevel, yelp_consumer_key, yelp_consumer_secret, yelp_token, yelp_token_secret "
		+ "FROM " + "event_ag_masters WHERE status = 'A' "
		+ " AND event_ag_masters.fk_event_id = ?";

	/** yelp category only filter. */
	private static final String YELP_CATEGORY_ONLY = " AND category_type != 'C' ";
	
	/**SQL Query to get locations.*/
	private static final String GET_EVENT_LOCATIONS = "SELECT place_name, place_tagline, place_image, place_address, place_phone, "
		+ "place_description, place_latitude, place_longitude, place_city, place_state "
		+ "FROM event_ag_places, event_ag_category_places, event_ag_categories "
		+ "   WHERE event_ag_places.ag_place_id = event_ag_category_places.fk_ag_place_id "
		+ " AND event_ag_category_places.fk_ag_category_id = event_ag_categories.ag_category_id " 
		+ "AND event_ag_categories.ag_category_id = ? AND event_ag_places.status<>'I'";
	 
	/** sql query to get all event locations.*/
	private static final String GET_ALL_EVENT_LOCATION = "SELECT category_name, place_name, place_image, "
		  + "place_address, place_phone, place_description, "
		  + "place_latitude, place_longitude, place_city, place_state "
		  + "FROM event_ag_places, event_ag_category_places, "
		  + "event_ag_categories , event_other_categories , event_ag_masters "
		  + "WHERE event_ag_places.ag_place_id = event_ag_category_places.fk_ag_place_id "
		  + "AND event_ag_category_places.fk_ag_category_id = event_ag_categories.ag_category_id "
		  + "AND event_ag_categories.fk_other_category_id = event_other_categories.other_category_id "
		  + "AND event_ag_masters.fk_event_id = ? AND event_ag_categories.fk_ag_id = ag_id  "
		  + "AND event_ag_places.place_name LIKE ? AND event_ag_places.status<>'I'";
	
	/** sql to get force location status. */
	private static final String FORCE_LOCATION = "SELECT force_location FROM event_ag_masters WHERE fk_event_id = ? AND status = 'A'";

	/**
	 * Returns list of categories.
	 *@param categoryType category type yelp/custom.
	 * @return list of categories.
	 */
	static ArrayList<CategoryVO> getCategoryList(Constants.AREA_GUIDE_CATEGORY categoryType) {
		// Result list, returned empty when the event has no active categories or the query throws
		// a DbException.
		final ArrayList<CategoryVO> categories = new ArrayList<CategoryVO>();

		Cursor cursor = null;
		try {
			final SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			// The query is built in a fixed order: base query, then the optional type filter, then
			// ORDER BY. The filter begins with AND, so it has to follow the WHERE clause and come
			// before the ORDER BY. With YELP_ONLY the query ends "... IS NOT NULL) AND
			// category_type != 'C' ORDER BY category_type,sort_order, ag_category_name".
			final StringBuilder query = new StringBuilder(GET_CATEGORIES);
		
			if (categoryType == Constants.AREA_GUIDE_CATEGORY.YELP_ONLY) {
				query.append(YELP_CATEGORY_ONLY);
			} 
			query.append(CATEGORY_ORDER_BY);

			// Binds the event id to the only placeholder, event_ag_masters.fk_event_id.
			cursor = database.rawQuery(query.toString(), new String[] { EventEdgeApplication.EVENT_ID });

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// In YELP_ONLY mode, any row whose type is "C" is passed over here as
						// well, so no custom category reaches the list.
						if (categoryType == Constants.AREA_GUIDE_CATEGORY.YELP_ONLY) {
							if (cursor.getString(cursor.getColumnIndex("category_type")).equals("C")) {
								continue;
							}
						}
						final CategoryVO category = new CategoryVO();
						category.setId(cursor.getInt(cursor.getColumnIndex("ag_category_id")));

						// The type decides which joined table supplies the name and icon. Type "C"
						// reads the event_other_categories aliases. Every other type reads the
						// yelp master aliases and also copies category_value.
						category.setCategoryType(cursor.getString(cursor.getColumnIndex("category_type")));
						if (category.getCategoryType().equals("C")) {
							category.setCategoryIconName(cursor.getString(cursor.getColumnIndex("event_icon")));
							category.setCategoryName(cursor.getString(cursor.getColumnIndex("ag_category_name")));
						} else {
							category.setCategoryIconName(cursor.getString(cursor.getColumnIndex("yelp_icon")));
							category.setCategoryName(cursor.getString(cursor.getColumnIndex("yelp_category_name")));
							category.setCategoryValue(cursor.getString(cursor.getColumnIndex("category_value")));
						}
						categories.add(category);
					} while (cursor.moveToNext());
				}
			}
		} catch (DbException exception) {
			exception.printStackTrace();
		} finally {
			// Only the cursor is handed to closeResource; null is passed in the first position.
			DatabaseUtil.closeResource(null, cursor);
		}
		return categories;
	}
	/**
	 * Return {@link Location}.
	 * @return {@link Location}.
	 */
	static Location getCurrentLocation() {
		// Stays null when there is no master row, when either coordinate is empty, or when
		// anything throws.
		Location userLocation = null;
		Cursor cursor = null;

		try {
			final SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			
			cursor = database.rawQuery(GET_CURRENT_LOCATION, new String[] { EventEdgeApplication.EVENT_ID });

			if (cursor.moveToFirst()) {
				// Both coordinates are read as text first, so a row with an empty latitude or
				// longitude yields null instead of a Location built from whatever getDouble
				// returns for that column.
				if (!TextUtils.isEmpty(cursor.getString(0)) && !TextUtils.isEmpty(cursor.getString(1))) {
					// The Location is built with an empty provider name; only its latitude and
					// longitude are set.
					userLocation = new Location("");
					userLocation.setLatitude(cursor.getDouble(0));
					userLocation.setLongitude(cursor.getDouble(1));
				}
			} 
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {			
			DatabaseUtil.closeResource(null, cursor);
		}
		return userLocation;
	}
	
	/**
	 * Returns category id given category name.<br>
	 * This method will be typically used to get the
	 * yelp category id of a given category name.
	 * @param categoryName category name.
	 * @return category id.
	 */
	static String getCategoryIdFromName(String categoryName) {
		Cursor cursor = null;
		// Returned as "" when no active yelp category has exactly this name, or when the lookup
		// throws.
		String categoryID = "";

		try {
			final SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			
			cursor = database.rawQuery(GET_CATEGORY_ID_FROM_NAME, new String[] { categoryName });
			// If several active rows share the name, only the id of the first row returned is
			// used.
			if (!cursor.moveToFirst()) {
				return categoryID;
			}
			categoryID = cursor.getString(0);
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return categoryID;
	}

	/**
	 * Returns the event's area guide coordinates, zoom level and yelp keys and tokens.
	 * @return map of the non-empty values.
	 */
	static HashMap<String, String> getEventLocationInfo() {
		Cursor cursor = null;
		// A key is added only when its column is non-empty, so callers must allow for missing
		// keys. For example, an empty ag_standard_zoomlevel leaves "ZOOM_LEVEL" out of the map.
		final HashMap<String, String> eventLocationInfo = new HashMap<String, String>();

		try {
			final SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			
			cursor = database.rawQuery(GET_EVENT_INFO, new String[] { EventEdgeApplication.EVENT_ID });

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Column names are mapped to different keys: the coordinates become
					// "event_latitude" and "event_longitude", the zoom level becomes "ZOOM_LEVEL",
					// and the yelp columns become "YELP_CONSUMER", "YELP_CONSUMER_SECRET",
					// "YELP_TOKEN" and "YELP_TOKEN_SECRET".
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ag_standard_latitude")))) {
						eventLocationInfo.put("event_latitude", cursor.getString(cursor.getColumnIndex("ag_standard_latitude")));
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ag_standard_longitude")))) {
						eventLocationInfo.put("event_longitude", cursor.getString(cursor.getColumnIndex("ag_standard_longitude")));
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("ag_standard_zoomlevel")))) {
						eventLocationInfo.put("ZOOM_LEVEL", cursor.getString(cursor.getColumnIndex("ag_standard_zoomlevel")));
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("yelp_consumer_key")))) {
						eventLocationInfo.put("YELP_CONSUMER", cursor.getString(cursor.getColumnIndex("yelp_consumer_key")));
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("yelp_consumer_secret")))) {
						eventLocationInfo.put("YELP_CONSUMER_SECRET", cursor.getString(cursor.getColumnIndex("yelp_consumer_secret")));
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("yelp_token")))) {
						eventLocationInfo.put("YELP_TOKEN", cursor.getString(cursor.getColumnIndex("yelp_token")));
					}
					if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("yelp_token_secret")))) {
						eventLocationInfo.put("YELP_TOKEN_SECRET", cursor.getString(cursor.getColumnIndex("yelp_token_secret")));
					}
				}
			}
		} catch (DbException exception) {
			exception.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return eventLocationInfo;
	}
	
	/**
	 * Returns list of event locations under a category.
	 * @param categoryID  category id 
	 * @return locations list.
	 */
	static ArrayList<LocationVO> getEventLocations(String categoryID) {
		final ArrayList<LocationVO> eventLocations = new ArrayList<LocationVO>();

		Cursor cursor = null;
		// A null category id skips the query entirely, and an empty list is returned.
		if (categoryID != null) {
			try {
				final SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();

				// Rows come from joining places to categories through event_ag_category_places.
				// Places with status 'I' are excluded.
				cursor = database.rawQuery(GET_EVENT_LOCATIONS, new String[] { categoryID });

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						LocationVO eventLocation;

						do {
							eventLocation = new LocationVO();

							eventLocation.setName(cursor.getString(cursor.getColumnIndex("place_name")));
							eventLocation.setPhotoURL(cursor.getString(cursor.getColumnIndex("place_image")));
							eventLocation.setAddress(cursor.getString(cursor.getColumnIndex("place_address")));

							// citystate is the city alone, or "city , state" when both are
							// present. A state without a city is dropped. City "Austin" with state
							// "TX" gives "Austin , TX"; an empty city with state "TX" gives "".
							StringBuilder citystate = new StringBuilder(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("place_city"))) ? "" : cursor.getString(cursor.getColumnIndex("place_city")));
							if (citystate.length() > 0) {
								String stateName = cursor.getString(cursor.getColumnIndex("place_state"));
								if (!TextUtils.isEmpty(stateName)) {
									citystate.append(" , ").append(stateName);

								}
							}
							eventLocation.setCitystate(citystate.toString());
							eventLocation.setPhone(cursor.getString(cursor.getColumnIndex("place_phone")));
							eventLocation.setSnippetText(cursor.getString(cursor.getColumnIndex("place_description")));
							eventLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("place_latitude")));
							eventLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("place_longitude")));
							// Unlike getAllEventLocations, this query also selects place_tagline,
							// so only these results carry a tagline.
							eventLocation.setTagline(cursor.getString(cursor.getColumnIndex("place_tagline")));

							// These places come from the local tables, so they are flagged as not
							// from Yelp.
							eventLocation.setInYelp(false);

							eventLocations.add(eventLocation);
						} while (cursor.moveToNext());
					}
				}
			} catch (DbException exception) {
				exception.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(null, cursor);
			}
		}

		return eventLocations;
	}

	/**
	 * Returns all the locations in the database for a given text.
	 * @param searchPlace search text
	 * @return list of locations
	 */
	static ArrayList<LocationVO> getAllEventLocations(String searchPlace) {
		Cursor cursor = null;
		// A null search becomes "", giving the pattern "%%". That matches every place name of the
		// event that is not null. A search of "cafe" binds "%cafe%".
		if (searchPlace == null) {
			searchPlace = "";
		}

		final ArrayList<LocationVO> locations = new ArrayList<LocationVO>();
		try {
			final SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			
			// The two placeholders are bound in order: the event id first, then the LIKE pattern.
			cursor = database.rawQuery(GET_ALL_EVENT_LOCATION, new String[] { EventEdgeApplication.EVENT_ID,
					"%" + searchPlace + "%" });

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					LocationVO eventLocation;

					do {
						eventLocation = new LocationVO();
						eventLocation.setName(cursor.getString(cursor.getColumnIndex("place_name")));
						eventLocation.setPhotoURL(cursor.getString(cursor.getColumnIndex("place_image")));
						eventLocation.setAddress(cursor.getString(cursor.getColumnIndex("place_address")));
						// Same city and state rule as in getEventLocations.
						StringBuilder citystate = new StringBuilder(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("place_city"))) ? "" : cursor.getString(cursor.getColumnIndex("place_city")));
						if (citystate.length() > 0) {
							String stateName = cursor.getString(cursor.getColumnIndex("place_state"));
							if (!TextUtils.isEmpty(stateName)) {
								citystate.append(" , ").append(stateName);
							}
						}
						eventLocation.setCitystate(citystate.toString());
						eventLocation.setPhone(cursor.getString(cursor.getColumnIndex("place_phone")));
						eventLocation.setSnippetText(cursor.getString(cursor.getColumnIndex("place_description")));
						eventLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("place_latitude")));
						eventLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("place_longitude")));
						eventLocation.setInYelp(false);
												
						// Each row carries exactly one category name. A place linked to two
						// categories comes back as two LocationVO entries, each holding one name.
						ArrayList<String> cats = new ArrayList<String>(); 
						cats.add(cursor.getString(cursor.getColumnIndex("category_name")));
						eventLocation.setCategories(cats);

						locations.add(eventLocation);
					} while (cursor.moveToNext());
				}
			}
		} catch (DbException exception) {
			exception.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return locations;
	}

	/**
	 * Returns flag specifying whether to always use device current location.<br>
	 * or else find out from the user if event has a set location or not.
	 * @return always use device location value.
	 */
	static boolean isForceLocation() {
		// The true default survives only when a row exists and its value is 1.
		boolean forceLocation = true;
		Cursor cursor = null;
		try {
			final SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
			
			cursor = database.rawQuery(FORCE_LOCATION, new String[] { EventEdgeApplication.EVENT_ID });

			// An event with no active master row is treated as not forcing the device location.
			if (!cursor.moveToFirst()) {
				return false;
			}

			int isForceLocation = cursor.getInt(0);
			// Only exactly 1 counts as true. The value 0, any other number such as 2, or a column
			// that getInt reads as something other than 1 all give false.
			if (isForceLocation != 1) {
				forceLocation = false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// Any exception also yields false, after the cursor is closed in the finally block.
			return false;
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return forceLocation;
	}

}
