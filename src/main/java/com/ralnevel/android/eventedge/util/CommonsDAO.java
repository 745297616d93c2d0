/*
 * Static SQLite helpers for the app's local database, scoped mostly by an event id (usually
 * EventEdgeApplication.EVENT_ID) and usually reached through DatabaseUtil.getDatabaseInstance().
 * Sync bookkeeping runs in a loop: getChangeDate finds a table's newest modified value,
 * updateLastModified stores it in last_sync_info, and getModified reads it back as that table's
 * watermark. Custom-field lookups come in pairs: getSmallLable and getLargeLabelInfo build a
 * parenthesised id list that getSmallValueInfo and getLargeValueInfo append to an IN clause.
 * logout and deleteUserData call into other DAOs to wipe one event's user data, while
 * logoutFromEventList deletes and reinitialises the whole database and the preference stores. Most
 * methods print exceptions and return a default rather than throw.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.IntentReceiver;
import com.ralnevel.android.eventedge.chat.ChatDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.dashboard.ModuleVO;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.schedule.CustomFieldVO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.travel.TravelDAO;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseConfig;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.storage.UserPreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonsDAO {

	public static final String SOURCE_ANDROID = "D";
	public static final String SOURCE_WEB = "A";

	private static final String HAS_SHARING = "SELECT has_sharing FROM event_home_page WHERE fk_feature_id = ? AND fk_event_id = ? ";

	/**
	 * Gathers the values of one record's small custom fields whose field type is one of the two
	 * listed type ids for the given feature. getSharingText binds feature id first and record id
	 * second.
	 */
	private static final String GET_CUSTOM_SHARING_TAG = "SELECT value FROM event_small_aux_data WHERE fk_small_field_id IN" +
			"(SELECT small_field_id FROM event_small_aux WHERE fk_field_type_id IN (23,17) AND fk_feature_id=?) AND fk_record_id=?";

	/**
	 * Counts menu rows whose status is 'A' or 'H', so a module with either status counts as
	 * present. hasFeatureOrExtra admits 'H' only when allowHidden is set.
	 */
	private static final String HAS_FEATURE = "SELECT COUNT(menu_id) FROM event_home_page WHERE fk_feature_id=? AND (status = 'A' OR status = 'H') AND fk_event_id=?";

	/**
	 * OR REPLACE lets a repeated sync overwrite a row that clashes on the table's unique key
	 * instead of failing the insert.
	 */
	private static final String INSERT_FAVORITES = "INSERT OR REPLACE INTO event_favorites (fk_feature_id,fk_row_id,modified,status, fk_event_id) values(?,?,?,?,?)";

	private static final String INSERT_ATTENDEE_GROUP = "INSERT OR REPLACE INTO my_attendee_groups(app_group_user_id,fk_group_id,fk_event_id,modified,status) values(?,?,?,?,?)";

	private static final String DELETE_FAVORITE = "DELETE FROM event_favorites WHERE fk_feature_id = ? AND fk_row_id = ? AND fk_event_id = ?";
	/**
	 * Unlike INSERT_FAVORITES, this leaves modified unbound. updateFavorites uses it for local
	 * toggles.
	 */
	private static final String INSERT_FAVORTIE_RECORD = "INSERT OR REPLACE INTO event_favorites (fk_feature_id,fk_row_id,status, fk_event_id) values(?,?,?, ?) ";

	/**
	 * Mutable statics filled by loadKeys. Each key keeps its previous value when its query finds
	 * no row.
	 */
	public static String FLURRY_API_KEY = ""; 
	public static String YELP_CONSUMER_KEY = ""; 
	public static String YELP_CONSUMER_SECRET_KEY = ""; 
	public static String YELP_TOKEN_KEY = ""; 
	public static String YELP_TOKEN_SECRET_KEY = "";

	private static final String GET_FLURRY_KEY = "SELECT setting_value FROM event_settings WHERE setting_name=? AND fk_event_id=? AND status='A'";
	private static final String GET_YELP_DATA="SELECT yelp_consumer_key, yelp_consumer_secret, yelp_token, yelp_token_secret FROM event_ag_masters WHERE event_ag_masters.fk_event_id = ?";

	/**
	 * Runs two independent queries. The inner try lets a failure in the settings lookup be logged
	 * without skipping the second query.
	 */
	public static void loadKeys(Context context) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_FLURRY_KEY, new String[] { "flurry_android_key" , EventEdgeApplication.EVENT_ID });
			try {
				if (cursor.moveToFirst()) {
					FLURRY_API_KEY = cursor.getString(cursor
							.getColumnIndex("setting_value"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the first cursor before the variable is reused, so only the second cursor
				// is left for the outer finally.
				DatabaseUtil.closeResource(null, cursor);
			}

			cursor = db.rawQuery(GET_YELP_DATA, new String[] { EventEdgeApplication.EVENT_ID });
			// Only the first matching row is read. Extra rows for the event are ignored.
			if (cursor.moveToFirst()) {
				YELP_CONSUMER_KEY = cursor.getString(cursor.getColumnIndex("yelp_consumer_key"));
				YELP_CONSUMER_SECRET_KEY = cursor.getString(cursor.getColumnIndex("yelp_consumer_secret"));
				YELP_TOKEN_KEY = cursor.getString(cursor.getColumnIndex("yelp_token"));
				YELP_TOKEN_SECRET_KEY = cursor.getString(cursor.getColumnIndex("yelp_token_secret"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
	}

	/**
	 * The table name is concatenated, not bound, because SQLite cannot bind identifiers, so
	 * callers must pass a real table name. MAX over zero rows returns one NULL row, so an empty
	 * table gives Constants.EMPTY_DATE_STR.
	 */
	public static String getChangeDate(String tableName){
		Cursor cursor = null;
		String dt = null;
		try{
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery("SELECT MAX(modified) FROM "
					+ tableName, null);
			if (cursor.moveToFirst()) {
				dt = cursor.getString(0);
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		if(TextUtils.isEmpty(dt)){
			dt = Constants.EMPTY_DATE_STR;
		}
		return dt;
	}

	/**
	 * Event-scoped variant. If the scoped query throws, for instance on a table without an
	 * fk_event_id column, it falls back to the newest modified value of the whole table.
	 */
	public static String getChangeDate(String tableName, String event_id) {
		Cursor cursor = null;
		String dt = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			try {
				cursor = db.rawQuery("SELECT MAX(modified) FROM " + tableName
						+ " WHERE fk_event_id=?", new String[] { event_id });
			} catch (Exception e) {
				cursor = db.rawQuery("SELECT MAX(modified) FROM " + tableName,
						null);
			}
			if (cursor.moveToFirst()) {
				dt = cursor.getString(0);
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		if(TextUtils.isEmpty(dt)){
			dt = Constants.EMPTY_DATE_STR;
		}
		return dt;
	}

	public static void updateLastModified(String tableName) {
		updateLastModified(tableName, EventEdgeApplication.EVENT_ID);
	}

	/**
	 * Stores the table's newest modified value for the event as its sync watermark. For a table
	 * with no rows for that event, getChangeDate yields Constants.EMPTY_DATE_STR, and that value
	 * is what gets stored.
	 */
	public static void updateLastModified(String tableName, String event_id) {

		SQLiteStatement stmt = null ;
		try {
			String dt = getChangeDate(tableName, event_id);
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String query = "INSERT OR REPLACE INTO last_sync_info (table_name, last_sync_date, fk_event_id) VALUES (?,?,?)";
			stmt = db.compileStatement(query);
			stmt.bindString(1, tableName);
			stmt.bindString(2, dt);
			stmt.bindString(3, event_id);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}
	
	/**
	 * Takes the caller's db instead of fetching one, so it can run on a handle the caller already
	 * holds. It is an UPDATE, so it changes nothing when the (table, event) row does not exist
	 * yet.
	 */
	public static void resetLastModified(String tableName, String event_id, SQLiteDatabase db) {
		
		SQLiteStatement stmt = null ;
		try {
			String dt = "0000-00-00 00:00:00";
			String query = "UPDATE last_sync_info SET last_sync_date='" + dt + "' WHERE table_name=? AND fk_event_id = ?";
			stmt = db.compileStatement(query);
			stmt.bindString(1, tableName);
			stmt.bindString(2, event_id);
			stmt.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	public static String getModified(String tableName) {
		return getModified(tableName, EventEdgeApplication.EVENT_ID);
	}

	/**
	 * Reads the stored watermark. A missing row, an empty value or the text "null" in any letter
	 * case all become Constants.EMPTY_DATE_STR.
	 */
	public static String getModified(String tableName, String event_id) {
		Cursor cursor = null;
		String dt = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db
					.rawQuery(
							"SELECT last_sync_date FROM last_sync_info WHERE table_name=? AND fk_event_id=?",
							new String[] { tableName, event_id });
			if (cursor.moveToFirst()) {
				dt = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		if (TextUtils.isEmpty(dt) || dt.equalsIgnoreCase("null")) {
			dt = Constants.EMPTY_DATE_STR;
		}
		return dt;
	}
	
	/**
	 * The watermark is recomputed after the delete. No rows remain for this event, so
	 * event_favorites' watermark becomes Constants.EMPTY_DATE_STR.
	 */
	public static void clearEventFavorites(String event_id) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("event_favorites", " fk_event_id = ? ",
					new String[] { event_id });
			updateLastModified("event_favorites", event_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * As with favourites, the watermark is recomputed after the delete and becomes
	 * Constants.EMPTY_DATE_STR for this event.
	 */
	public static void clearSurveyData(String event_id) {
		try{
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("event_survey_responses", "fk_event_id=?",new String[]{event_id});
			CommonsDAO.updateLastModified("event_survey_responses", event_id);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every watermark of the event, so getModified then returns Constants.EMPTY_DATE_STR for
	 * every table of that event.
	 */
	private static void clearLastSync(String event_id) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("last_sync_info", "fk_event_id=?",
					new String[] { event_id });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cache of module info keyed by feature id. getModuleVO calls DashBoardDAO.getModuleList()
	 * when the cache is null or lacks a feature.
	 */
	public static SparseArray<ModuleVO> allModuleInfo;
	
	/**
	 * Never returns null: a missing module or a null title both give "".
	 */
	public static String getModuleNameByFeature(int featureId) {
		String moduleName = null;
		ModuleVO moduleVo = getModuleVO(featureId);
		if(moduleVo != null) {
			moduleName = moduleVo.getListing_menu_title();
		}
		return moduleName == null ? "" : moduleName;
	}
	
	/**
	 * Loads lazily and reloads once on a cache miss. A feature still absent after the reload
	 * yields null.
	 */
	public static ModuleVO getModuleVO(int featureId) {
		ModuleVO moduleVO = null;
		if(CommonsDAO.allModuleInfo == null) {
			DashBoardDAO.getModuleList();
		}
		if(CommonsDAO.allModuleInfo != null) {
			moduleVO = CommonsDAO.allModuleInfo.get(featureId);
			if(moduleVO == null) {
				DashBoardDAO.getModuleList();
				moduleVO = CommonsDAO.allModuleInfo.get(featureId);
			} 
		}
		return moduleVO;
	}
	
	/**
	 * Falls back to defaultText when the module is unknown or its empty text is null or empty.
	 */
	public static String getModuleEmptyText(int featureId, String defaultText) {
		ModuleVO moduleVO = getModuleVO(featureId);
		String emptyText = defaultText;
		if(moduleVO != null) {
			emptyText = moduleVO.getEmptyText();
			if(TextUtils.isEmpty(emptyText)) {
				emptyText = defaultText;
			}
		} 
		return emptyText;
	}
	
	/**
	 * Returns false when no event is current, when no row comes back, or on a DbException. Only
	 * DbException is caught. COUNT always yields one row, so the loop returns on its first pass.
	 */
	public static boolean hasFeature(int featureId) {
		Cursor cursor = null;
		try {
			if(EventEdgeApplication.EVENT_ID != null){
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

				cursor = db.rawQuery(HAS_FEATURE, new String[] {
						String.valueOf(featureId),	EventEdgeApplication.EVENT_ID });
				while (cursor.moveToNext()) {
					return (cursor.getInt(0) > 0);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}

	/**
	 * Fragments to append to another query's FROM clause. Each adds two placeholders, feature id
	 * then event id, which the caller must bind in that order. The unqualified _id resolves to the
	 * outer query's row.
	 */
	public static final String JOIN_LARGE_AUX = " LEFT JOIN event_large_aux AS ela ON ela.fk_feature_id=? AND ela.fk_event_id=? AND ela.status = 'A' " +
			"LEFT JOIN event_large_aux_data AS elad ON elad.fk_record_id = _id AND elad.fk_large_field_id = ela.large_field_id AND elad.status= 'A' ";

	public static final String JOIN_SMALL_AUX = " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A' " +
			"LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ";

	/**
	 * Also matches extra modules of a feature. For featureId 5 it counts rows with fk_feature_id 5
	 * or between 5001 and 6000. featureId must stay below 2147484 so that featureId*1000 does not
	 * overflow int.
	 */
	public static boolean hasFeatureOrExtra(int featureId, String event_id, boolean allowHidden) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// extra modules of a feature use the ids featureId*1000+1 .. featureId*1000+1000
			int extraSlot = featureId * 1000;
			// When allowHidden is false the clause becomes "(status = 'A' OR 0)". OR 0 is never
			// true but keeps the parentheses balanced with the other branch.
			cursor = db.query("event_home_page", new String[] {"COUNT(menu_id)"}, "fk_event_id=? AND (fk_feature_id=? OR fk_feature_id BETWEEN ? AND ?)" + " AND (status = 'A'" + (allowHidden ? " OR status = 'H')" : " OR 0)"),
					new String[] {event_id, String.valueOf(featureId), String.valueOf(extraSlot + 1), String.valueOf(extraSlot + 1000)}, null, null, null);
			while (cursor.moveToNext()) {
				return (cursor.getInt(0) > 0);
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}
	
	/**
	 * Uses the current event and counts only status 'A' rows.
	 */
	public static boolean hasFeatureOrExtra(int featureId) {
		return hasFeatureOrExtra ( featureId, EventEdgeApplication.EVENT_ID, false );
	}

	private static final String INSERT_ERROR_CODE="INSERT OR REPLACE INTO event_error_messages (event_error_message_id,error_code,error_msg,modified,status) VALUES (?,?,?,?,?)";
	/**
	 * One compiled statement serves every element. All five slots are rebound on each pass, so no
	 * clearBindings is needed. optString turns a missing key into an empty string.
	 */
	public static void insertErrorCode(JSONArray eventArray){
		SQLiteStatement stmt = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			stmt = db.compileStatement(INSERT_ERROR_CODE);
			JSONObject obj;
			for (int i = 0; i < eventArray.length(); i++) {
				obj = eventArray.optJSONObject(i);
				stmt.bindString(1, obj.optString("event_error_message_id"));
				stmt.bindString(2, obj.optString("error_code"));
				stmt.bindString(3, obj.optString("error_msg"));
				stmt.bindString(4, obj.optString("modified"));
				stmt.bindString(5, obj.optString("status"));
				stmt.execute();
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	private static final String GET_ERROR = "SELECT error_msg FROM event_error_messages WHERE error_code = ? AND status = 'A' ";

	/**
	 * Returns the first active message for the code, or defaultMessage when there is no row or the
	 * query fails.
	 */
	public static String getErrorMessage ( String error_code, String defaultMessage ) {
		String error_msg = defaultMessage;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_ERROR, new String [] { error_code });
			if ( cursor.moveToFirst () ) {
				error_msg = cursor.getString ( 0 );
			}
		} catch (Exception e) {
			e.printStackTrace ();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return error_msg;
	}


	/**
	 * In single-event mode this wipes everything through logoutFromEventList. Otherwise it works
	 * per event: it drops that event's push tag and pending notification, deletes its user data,
	 * then clears the current event for login-required events or only PROFILE_ID otherwise.
	 */
	public static void logout(Activity context, String event_id, Constants.EventLoginType eventLoginType) {
		if(EventEdgeApplication.singleEvent) {
			logoutFromEventList(context);
		} else {
			OneSignalUtil.deleteTag(event_id);
			try {
				// A failure while cancelling is ignored so the rest of the logout still runs.
				NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); ;
				manager.cancel(IntentReceiver.getNotificationId(event_id));
			} catch (Exception e) {
			}
			deleteUserData(context, event_id ,eventLoginType);
			if(eventLoginType == Constants.EventLoginType.LoginRequired) {
				EventEdgeApplication.setCurrentEvent(null);
			} else {
				EventEdgeApplication.PROFILE_ID = null;
			}
		}
	}

	/**
	 * Event preferences and sync watermarks are cleared first. clearSurveyData and
	 * clearEventFavorites then write watermark rows back holding Constants.EMPTY_DATE_STR, which
	 * getModified reads the same way as a missing row.
	 */
	public static void deleteUserData(Context context, String event_id, Constants.EventLoginType eventLoginType) {
		EventPreferenceUtil.clear(event_id ,eventLoginType);
		clearLastSync(event_id);
		ScheduleDAO.clearMyScheduleData(context,event_id);
		clearSurveyData (event_id);
		ChatDAO.clearChatData(event_id);
		ChatDAO.markAllChatAsRead(event_id);
		clearConnections(event_id);
		clearAppuserData(event_id);
		GamificationDAO.clearCompletedTask(event_id);
		GamificationDAO.clearBonuses(event_id);
		clearEventFavorites ( event_id );
		TravelDAO.clearTravelData(event_id);
	}
	private static void clearConnections(String event_id) {
		try{
			SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			db.delete("acnt_my_connections", " fk_event_id = ? ", new String[]{event_id});
			db.delete("acnt_notifications", " fk_event_id = ? ", new String[]{event_id});
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing for a null context. Order matters: notifications, push tags and calendar
	 * entries are cleared while the old data still exists, then the database file is deleted
	 * before DatabaseUtil.init opens it again.
	 */
	public static void logoutFromEventList(final Context context) {
		if(context != null) {
			try {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancelAll();
			}catch (Exception e) {

			}
			OneSignalUtil.deleteAllTags();
			ScheduleDAO.clearDeviceCalendarEvents(context, null);
			DatabaseUtil.deleteDatabase();
			SharedPreferenceUtil.clear();
			UserPreferenceUtil.clear();
			// save() follows clear() so the cleared state is written before init() loads the
			// stores again.
			SharedPreferenceUtil.save();
			UserPreferenceUtil.save();
			SharedPreferenceUtil.init(context);
			UserPreferenceUtil.init(context);
			TwitterAuthActivity.logout();
			// Both DatabaseConfig callbacks are empty, so this reinitialisation runs no schema
			// code of its own.
			DatabaseUtil.init(context, context.getString(R.string.dbname),
					context.getResources().getInteger(R.integer.dbversion), new DatabaseConfig() {
						@Override
						public void onUpgrade(SQLiteDatabase db) throws Exception {

						}

						@Override
						public void onCreate(SQLiteDatabase db) throws Exception {

						}
					});
		}
	}


	/**
	 * Result of the label lookups. When the feature has no active fields, ids and list are both
	 * null. Otherwise ids holds the sort-ordered field ids as "(a,b,...)".
	 */
	public static class CustomFields {
		public String ids;
		public ArrayList<CustomFieldVO> list;
	}

	/**
	 * Ends with "IN " and expects a parenthesised id list to be appended, such as
	 * CustomFields.ids.
	 */
	private static final String GET_VALUE_INFO_S = "SELECT value ,fk_small_field_id FROM event_small_aux_data where status = 'A'   AND fk_record_id = ? AND fk_small_field_id IN  ";

	/**
	 * fieldsStr is appended unbound. With "(3,7)" the query ends "IN (3,7)". A null fieldsStr
	 * produces "IN null", the query fails, and the error is caught, leaving an empty map. The map
	 * is keyed by field id, and a later row with the same id overwrites an earlier one.
	 */
	public static HashMap<String, String> getSmallValueInfo(String id, String fieldsStr) {
		Cursor c1 = null;
		SQLiteDatabase db = null;
		HashMap<String,String> map = new HashMap<String,String>();
		try {
			db = DatabaseUtil.getDatabaseInstance();

			c1 = db.rawQuery(GET_VALUE_INFO_S +
					fieldsStr, new String[]{id});
			if (c1.moveToFirst()) {
				final int FIELD_VALUE = c1.getColumnIndex("value");
				for (int i = 0; i < c1.getCount(); i++) {
					map.put(c1.getString(c1.getColumnIndex("fk_small_field_id")), c1.getString(FIELD_VALUE));
					c1.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c1);
		}
		return map;
	}


	private static final String GET_LABEL_INFO_S = "SELECT field_name,small_field_id,fk_field_type_id,show_label,show_value FROM event_small_aux where status = 'A'  AND fk_feature_id = ?  AND fk_event_id = ?  ORDER BY sort_order";

	/**
	 * Builds the label list and the id string in one pass. Two active fields with ids 3 and 7 give
	 * ids "(3,7)" and a two-item list, both in sort_order.
	 */
	public static CustomFields getSmallLable(int featureId) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		StringBuffer sb = null;
		ArrayList<CustomFieldVO> list = null;
		CustomFields customFields=new CustomFields();
		try {
			db = DatabaseUtil.getDatabaseInstance();

			cursor = db.rawQuery(GET_LABEL_INFO_S, new String[]{featureId+"",EventEdgeApplication.EVENT_ID});
			if (cursor.moveToFirst()) {

				list = new ArrayList<CustomFieldVO>();

				final int FIELD_NAME = cursor.getColumnIndex("field_name");
				final int FIELD_SMALL_FIELDID = cursor.getColumnIndex("small_field_id");
				final int FIELD_TYPE_ID = cursor.getColumnIndex("fk_field_type_id");
				final int FIELD_SHOW_NAME = cursor.getColumnIndex("show_label");
				final int FIELD_SHOW_VALUE = cursor.getColumnIndex("show_value");
				sb = new StringBuffer();
				sb.append("(");
				for (int i = 0; i < cursor.getCount(); i++) {
					// A comma goes before every id except the first, so no trailing comma reaches
					// the IN clause.
					if(i!=0)
						sb.append(",");
					sb.append(cursor.getString(FIELD_SMALL_FIELDID));
					CustomFieldVO vo = new CustomFieldVO();
					vo.setField_name(cursor.getString(FIELD_NAME));
					vo.setSmall_field_id(cursor.getString(FIELD_SMALL_FIELDID));
					vo.setFk_field_type_id(cursor.getString(FIELD_TYPE_ID));
					vo.setShow_label(cursor.getString(FIELD_SHOW_NAME));
					vo.setShow_value(cursor.getString(FIELD_SHOW_VALUE));
					list.add(vo);
					cursor.moveToNext();
				}
				sb.append(")");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		customFields.list=list;
		if(sb!=null)
			customFields.ids=sb.toString();
		return customFields;
	}

	private static final String GET_VALUE_INFO_L = "SELECT value,fk_large_field_id FROM event_large_aux_data where status = 'A'   AND fk_record_id = ? AND  fk_large_field_id IN  ";


	/**
	 * Same pattern as getSmallValueInfo, for large fields. The id + "" conversion turns a null id
	 * into the text "null".
	 */
	public static HashMap<String, String> getLargeValueInfo(String id, String fieldID) {

		Cursor c1 = null;
		SQLiteDatabase db = null;
		HashMap<String,String> map = new HashMap<String,String>();
		try {
			db = DatabaseUtil.getDatabaseInstance();

			c1 = db.rawQuery(GET_VALUE_INFO_L
					+ fieldID, new String[]{id + ""});

            if (c1.moveToFirst()) {
                final int FIELD_VALUE = c1.getColumnIndex("value");
                for (int i = 0; i < c1.getCount(); i++) {
                    map.put(c1.getString(c1.getColumnIndex("fk_large_field_id")), c1.getString(FIELD_VALUE));
                    c1.moveToNext();
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c1);
		}
		return map;
	}

	private static final String GET_LABEL_INFO_L = "SELECT field_name,large_field_id ,show_label,show_value FROM event_large_aux where status = 'A'  AND fk_feature_id = ?  AND fk_event_id = ? ORDER BY sort_order";


	/**
	 * Large-field counterpart of getSmallLable. It has no field type column, so CustomFieldVO's
	 * type id stays unset.
	 */
	public static CustomFields getLargeLabelInfo(int featureId) {

		Cursor cursor = null;
		SQLiteDatabase db = null;
		StringBuffer sb = null;
		ArrayList<CustomFieldVO> list = null;
		CustomFields customFields=new CustomFields();
		try {
			db = DatabaseUtil.getDatabaseInstance();

			cursor = db.rawQuery(GET_LABEL_INFO_L, new String[]{featureId+"",EventEdgeApplication.EVENT_ID});
			if (cursor.moveToFirst()) {

				final int FIELD_NAME = cursor.getColumnIndex("field_name");
				final int FIELD_LARGE_FIELDID = cursor.getColumnIndex("large_field_id");
				final int FIELD_SHOW_NAME = cursor.getColumnIndex("show_label");
				final int FIELD_SHOW_VALUE = cursor.getColumnIndex("show_value");
				list = new ArrayList<CustomFieldVO>();
				sb = new StringBuffer();
				sb.append("(");
				for (int i = 0; i < cursor.getCount(); i++) {
					if(i!=0)
						sb.append(",");
					sb.append(cursor.getString(FIELD_LARGE_FIELDID));
					CustomFieldVO vo = new CustomFieldVO();
					vo.setField_name(cursor.getString(FIELD_NAME));
					vo.setLarge_field_id(cursor.getString(FIELD_LARGE_FIELDID));
					vo.setShow_label(cursor.getString(FIELD_SHOW_NAME));
					vo.setShow_value(cursor.getString(FIELD_SHOW_VALUE));
					list.add(vo);
					cursor.moveToNext();
				}
				sb.append(")");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		customFields.list=list;
		if(sb!=null)
			customFields.ids=sb.toString();
		return customFields;


	}
	private static final String INSERT_APP_USER_DATA="INSERT OR REPLACE INTO app_user (connection_id, record_id, feature_id, modified, status, fk_event_id) VALUES (?,?,?,?,?,?)";
	/**
	 * The inner try makes a failing element skip only that row, not the remaining ones. optInt
	 * gives 0 for a missing or non-numeric field.
	 */
	public static void insertAppUsersData(JSONArray connections, String event_id) {
		SQLiteStatement stmt = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			stmt = db.compileStatement(INSERT_APP_USER_DATA);
			JSONObject connectionData;
			for (int i = 0, size = connections.length(); i < size; i++) {
				try {
					connectionData = connections.optJSONObject(i);

					stmt.bindLong(1, connectionData.optInt("connection_id"));
					stmt.bindLong(2, connectionData.optInt("record_id"));
					stmt.bindLong(3, connectionData.optInt("feature_id"));
					stmt.bindString(4, connectionData.optString("modified"));
					stmt.bindString(5, connectionData.optString("status"));
					stmt.bindString(6, event_id);
					stmt.execute();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(stmt, null);
		}
	}

	public static void clearAppuserData (String event_id){
		try{
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.delete("app_user","fk_event_id=?",new String[]{event_id});
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Takes the event id from the "current_event_id" preference rather than EVENT_ID. It is true
	 * only when has_sharing is exactly 1.
	 */
	public static boolean isHasSharing(int featureId) {
		boolean hasSharing = false;
		Cursor cursor = null;
		try{
			SQLiteDatabase db  = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(HAS_SHARING, new String[] { featureId+"", SharedPreferenceUtil.getString("current_event_id",null) });
			if( cursor.moveToFirst() ) {
				hasSharing = cursor.getInt(0) == 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return hasSharing;
	}

	/**
	 * Each value gets a leading space. Values "#a" and "#b" plus a post term "#c" give " #a #b
	 * #c". With featureId 0 or less, only the post term is used.
	 */
	public static String getSharingText(int featureId, String recordId) {
		StringBuilder builder = null;
		if(featureId>0) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				cursor = db.rawQuery(GET_CUSTOM_SHARING_TAG, new String[]{String.valueOf(featureId), recordId});
				if (cursor.moveToFirst()) {
					builder = new StringBuilder();
					do {
						String text = cursor.getString(0);
						builder.append(" ").append(text);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(null, cursor);
			}
		}
		String text = "";

		// The post term is read only when hasFeature(14) reports that feature present for the
		// current event.
		if(CommonsDAO.hasFeature(14)){
			text = (SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID));
		}

		if(!TextUtils.isEmpty(text)) {
			if(builder == null) {
				builder = new StringBuilder();
			}
			builder.append(" ").append(text);
		}
		return builder != null ? builder.toString() : "";
	}

	public static boolean isProfileSearchable() {
		return EventSettings.getBoolean("searchable_for_profile", EventEdgeApplication.EVENT_ID);
	}

	public static boolean isSharingTypeCustom() {
		return SocialSettings.getBoolean("sharebox_type", EventEdgeApplication.EVENT_ID);
	}

	public static boolean isFeedAutoHideOnReport() {
		return EventSettings.getBoolean("auto_hide_reported_feed", EventEdgeApplication.EVENT_ID); }

	/**
	 * Requires the event setting named by key to be true. For "contact_swap", the user must also
	 * be logged in and acnt_preconnected must be false.
	 */
	public static boolean isSocialFeatureAvailale(String key) {
		boolean available = false;
		try {
			if(EventSettings.getBoolean(key, EventEdgeApplication.EVENT_ID)) {
				if(key.equals("contact_swap")) {
					available = EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)
							&& !EventSettings.getBoolean("acnt_preconnected",EventEdgeApplication.EVENT_ID);
				} else {
					available = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return available;
	}

	/**
	 * Null elements are skipped. The event id comes from each JSON object, not from the current
	 * event, so rows for several events can arrive in one batch.
	 */
	public static void saveFavorites(JSONArray favoritesArray) {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			statement = db
					.compileStatement(INSERT_FAVORITES);

			JSONObject favoritesObject;
			for (int i = 0; i < favoritesArray.length(); i++) {
				favoritesObject = favoritesArray.optJSONObject(i);
				if (favoritesObject != null) {
					statement.bindString(1, favoritesObject.optString("fk_feature_id"));
					statement.bindString(2, favoritesObject.optString("fk_row_id"));
					statement.bindString(3, favoritesObject.optString("modified"));
					statement.bindString(4, favoritesObject.optString("status"));
					statement.bindString(5, favoritesObject.optString("fk_event_id"));
					statement.execute();
					// Resets the slots so nothing bound for one element carries over to the next.
					statement.clearBindings();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Same batch pattern as saveFavorites. The event id comes from each element's fk_event_id.
	 */
	public static void saveAttendeeGroup(JSONArray attendeeGroupArray) {
		SQLiteStatement statement = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			statement = db
					.compileStatement(INSERT_ATTENDEE_GROUP);

			JSONObject attendeeGroupObject;
			for (int i = 0; i < attendeeGroupArray.length(); i++) {
				attendeeGroupObject = attendeeGroupArray.optJSONObject(i);
				if (attendeeGroupObject != null) {
					statement.bindString(1,	attendeeGroupObject.optString("app_group_user_id"));
					statement.bindString(2,	attendeeGroupObject.optString("fk_group_id"));
					statement.bindString(3,	attendeeGroupObject.optString("fk_event_id"));
					statement.bindString(4,	attendeeGroupObject.optString("modified"));
					statement.bindString(5,	attendeeGroupObject.optString("status"));
					statement.execute();
					statement.clearBindings();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(statement, null);
		}
	}

	/**
	 * Marking a favourite inserts an active row with modified unbound. Unmarking deletes the row
	 * for the current event rather than changing its status.
	 */
	public static void updateFavorites(String record_id, String module_id, boolean isFavorite) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			if(isFavorite) {
				db.execSQL(INSERT_FAVORTIE_RECORD, new String[] {module_id, record_id, "A", EventEdgeApplication.EVENT_ID});
			} else {
				db.execSQL(DELETE_FAVORITE, new String[] {module_id, record_id, EventEdgeApplication.EVENT_ID});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
