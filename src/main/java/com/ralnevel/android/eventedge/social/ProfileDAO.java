/*
 * Reads and writes locally stored profile data for the event app: basic profile rows, contacts,
 * per-event field settings, admin field options and values, permissions and connections. Every
 * member is static, and each database method gets the shared handle from
 * DatabaseUtil.getDatabaseInstance and closes its cursor or statement in a finally block through
 * DatabaseUtil.closeResource. Database calls sit inside try blocks that print any exception and
 * fall back to null, an empty result, false or no change. Methods about the current user read the
 * static EventEdgeApplication.PROFILE_ID and EVENT_ID, so saveLoggedInProfileIdForEvent, or
 * whatever else sets those fields, must run before them.
 */
package com.ralnevel.android.eventedge.social;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.MultiSelectSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProfileDAO {
	/**
	 * Unlike GET_FIELDS_VISIBILITY, this leaves out fields whose show_on_device is 'H', and it
	 * puts field_ref_id in column 0 and field_id in column 1; getFieldSettingsOrder reads them in
	 * that order.
	 */
	public static final String GET_FIELDS_ORDER = "SELECT field_ref_id,field_id,fk_field_type_id,only_for_admin FROM acnt_profile_fields_settings WHERE fk_event_id=? AND status = 'A' AND show_on_device != 'H' ORDER BY sort_order ";
		
	/**
	 * Keeps hidden fields and puts field_id in column 0, which getFieldSettings uses as the key of
	 * its result.
	 */
	public static final String GET_FIELDS_VISIBILITY = "SELECT field_id,field_ref_id,field_label,is_req,show_on_device,allow_add_more,min_values,sort_order,show_value,show_label,fk_field_type_id,only_for_admin " +
			"FROM acnt_profile_fields_settings WHERE fk_event_id=? AND status = 'A' ORDER BY sort_order ";
	
	private static final String GET_PROFILE = "SELECT salutation,first_name,last_name,nick_name,picture,birth_date,company,designation,website,searchable FROM acnt_profiles WHERE profile_id = ?";
	/**
	 * Has no ORDER BY so that getProfile can append an optional public filter before adding its
	 * own ordering.
	 */
	private static final String GET_CONTACTS = "SELECT fk_field_type_id,contact_type,value,public, contact_id FROM acnt_profile_contacts WHERE fk_profile_id = ? AND status='A' ";
	private static final String UPDATE_PROFILE_PICTURE = "UPDATE acnt_profiles SET picture = ? WHERE profile_id = ?";
	
	private static final String UPDATE_PROFILE_PERMISSION = "INSERT OR REPLACE INTO acnt_profile_permissions(fk_permission_id,from_profile_id,acnt_profile_permission_id,for_profile_id,status)VALUES (?,?,?,?,?) ";
	
	/**
	 * The LEFT JOIN keeps data rows that have no matching settings row; their label and show
	 * columns come back NULL, which toBoolean maps to false. sort_order is qualified with the data
	 * alias because the settings table also has a sort_order column.
	 */
	private static final String GET_ADMIN_FIELDS_DATA_1 = "SELECT data_id, value, public,fk_field_type_id,field_label,show_value,show_label,fk_field_id " +
			"FROM acnt_profile_admin_fields_data AS data " +
			"LEFT JOIN acnt_profile_fields_settings ON field_id = fk_field_id  " +
			"WHERE fk_profile_id=? AND fk_field_id=? ORDER BY data.sort_order";
	
	private static final String GET_ADMIN_OPTION_TEXT = "SELECT field_options_id,option_text FROM acnt_profile_admin_fields_options WHERE fk_admin_field_id= ? AND status='A' ORDER BY sort_order ";
	
	
	
	/**
	 * Binds every column it lists. Under SQLite's REPLACE, a conflicting row is deleted before the
	 * insert, so columns not listed here take their defaults instead of keeping old values. It is
	 * therefore used only for a profile without a row; a stored row is updated in place by
	 * UPDATE_BASIC_FEW_ROW, which numbers the same values in the same order.
	 */
	private static final String UPDATE_BASIC_FEW = "INSERT OR REPLACE INTO acnt_profiles (profile_id,salutation,first_name,last_name,nick_name,company,designation,searchable) VALUES (?,?,?,?,?,?,?,?)";
	/**
	 * The numbered parameters let this statement take the same bind positions as UPDATE_BASIC_FEW,
	 * with the profile id bound at 1 and used only in the WHERE clause.
	 */
	private static final String UPDATE_BASIC_FEW_ROW = "UPDATE acnt_profiles SET salutation = ?2, first_name = ?3, last_name = ?4, nick_name = ?5, company = ?6, designation = ?7, searchable = ?8 WHERE profile_id = ?1";
	private static final String HAS_PROFILE_ROW = "SELECT COUNT(*) FROM acnt_profiles WHERE profile_id = ?";
	private static final String GET_MY_PROFILE_STATUS = "SELECT status, lock_status FROM acnt_profiles WHERE profile_id = ?";
	/**
	 * In SQLite, concatenating with NULL yields NULL, so a row with first_name 'Ana' and a NULL
	 * last_name gives a NULL name, and getName then uses nick_name.
	 */
	private static final String GET_NAME = "SELECT first_name || ' '|| last_name AS name, nick_name FROM acnt_profiles WHERE profile_id = ?";
	private static final String GET_NICK_NAME = "SELECT first_name,last_name,nick_name FROM acnt_profiles WHERE profile_id = ?";
	private static final String GET_PIN = "SELECT pin FROM acnt_profiles WHERE profile_id = ?";
	
	private static final String IS_MY_PROFILE_SEARCHABLE = "SELECT searchable FROM acnt_profiles WHERE profile_id = ?";
	
	/**
	 * The first parameter belongs to the scalar subquery and the second to the outer query, so
	 * both take the same profile id. The subquery yields the value from the first row only, which
	 * is the most recently created contact with field type 3, or NULL when there is none.
	 */
	private static final String GET_PROFILE_FOR_HELP = "SELECT first_name,last_name, (SELECT value FROM acnt_profile_contacts WHERE fk_profile_id = ? " +
			"AND fk_field_type_id = 3 ORDER BY created DESC) AS phone FROM acnt_profiles WHERE profile_id = ?";
	
	private static final String GET_ADMIN_OPTION_TEXT_ALL = "SELECT option_text from acnt_profile_admin_fields_options where status='A' ORDER BY sort_order ";
	
	/**
	 * Under REPLACE, a conflicting row is deleted and re-inserted, so columns not listed here,
	 * such as fk_event_id, go back to their defaults; updateMyConnections sets the event again
	 * right after.
	 */
	private static final String INSERT_NEW_CONECTION_MANUALLY = "INSERT OR REPLACE into acnt_my_connections (fk_friend_id, status) values(?,?)";
	private static final String SET_CONECTION_EVENT = "UPDATE acnt_my_connections SET fk_event_id = ? WHERE fk_friend_id = ?";
	
	private static final String GET_PROFILE_HASHMAP  = "SELECT profile_id,first_name || ' '|| last_name AS name  FROM acnt_profiles WHERE fk_event_id =? ";
	
	/**
	 * Maps profile_id to "first last" for every profile stored under the current EVENT_ID. A
	 * profile_id that does not parse as an int throws, the exception is caught, and the map keeps
	 * only the rows read before it.
	 */
	public static HashMap<Integer,String> getProfileHashMap(){
		
		Cursor cursor=null;
		HashMap<Integer,String> hp=new HashMap<Integer,String>();
		try{

			SQLiteDatabase database=DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_PROFILE_HASHMAP,new String[]{EventEdgeApplication.EVENT_ID});
			if(cursor.moveToFirst()){
				do{
					hp.put(Integer.parseInt(cursor.getString(0)), cursor.getString(1));
				}while(cursor.moveToNext());
				
			}
		}
		
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return hp;
		
	}
	/**
	 * Returns null when no row exists for the current PROFILE_ID. Unlike getProfile, it does not
	 * load contacts.
	 */
	public static ProfileVO getBasicProfile(){
		
		ProfileVO vo=null;
		Cursor cursor=null;
	
		try {
			SQLiteDatabase database=DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_PROFILE, new String[]{EventEdgeApplication.PROFILE_ID});
			if(cursor.moveToFirst()){
				
				vo= new ProfileVO();
				 
				vo.setProfileId(EventEdgeApplication.PROFILE_ID);
				vo.setSalutation(cursor.getString(0));
				vo.setFirstName(cursor.getString(1));
				vo.setLastName(cursor.getString(2));
				vo.setNickName(cursor.getString(3));
				vo.setPicture(cursor.getString(4));
				vo.setBirthDate(cursor.getString(5));
				vo.setCompany(cursor.getString(6));
				vo.setDesignation(cursor.getString(7));
				vo.setWebsite(cursor.getString(8));
				vo.setSearchable(cursor.getString(9));
				
			}
		}
		
		catch(Exception e){
			e.printStackTrace();
		}
		
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return vo;
	}
	/**
	 * When no profile row exists, the object comes back empty. In org.json, putting a null value
	 * removes the key, so "phone" is missing when the subquery finds no contact.
	 */
	public static JSONObject getProfileForHelp(){
		
		Cursor cursor=null;
		JSONObject vo=new JSONObject();
		try{
			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
				cursor=database.rawQuery(GET_PROFILE_FOR_HELP,new String[]{EventEdgeApplication.PROFILE_ID,EventEdgeApplication.PROFILE_ID});
				if(cursor.moveToFirst()){
					vo.put("name",cursor.getString(0)+ " "+cursor.getString(1));
					vo.put("phone", cursor.getString(2));
				}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
	
		
		return vo;
	}
	/**
	 * Returns null when no profile row matches. Otherwise it runs a second query for active
	 * contacts, ordered by field type and then sort_order. If that query throws, the profile
	 * fields are still returned without a contacts list.
	 */
	public static ProfileVO getProfile(String profileID, boolean showPrivate){
		
		ProfileVO vo =null;
		Cursor cursor=null;
		try {
			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			StringBuffer query= new StringBuffer(GET_PROFILE);
			cursor=database.rawQuery(query.toString(), new String[]{profileID});
			if(cursor.moveToFirst()){
				vo= new ProfileVO();
				vo.setProfileId(profileID);
				
				vo.setSalutation(cursor.getString(0));
				vo.setFirstName(cursor.getString(1));
				vo.setLastName(cursor.getString(2));
				vo.setNickName(cursor.getString(3));
				vo.setPicture(cursor.getString(4));
				vo.setBirthDate(cursor.getString(5));
				vo.setCompany(cursor.getString(6));
				vo.setDesignation(cursor.getString(7));
				vo.setWebsite(cursor.getString(8));
				vo.setSearchable(cursor.getString(9));
				
				query= new StringBuffer(GET_CONTACTS);
				// Without showPrivate, only contacts whose public flag is 'Y' are loaded.
				if(!showPrivate){
					query.append(" AND public = 'Y'");
				}
				query.append(" ORDER BY fk_field_type_id, sort_order");
				// release the profile cursor before reusing the variable for the contacts query
				DatabaseUtil.closeResource(null, cursor);
				cursor = database.rawQuery(query.toString(), new String[]{profileID});
				ArrayList<ProfileContactVO> list=null;
				ProfileContactVO contactVO;
				if(cursor.moveToFirst()){
					list= new ArrayList<ProfileContactVO>();
					do{
						contactVO= new ProfileContactVO();
						contactVO.setFk_field_type_id(cursor.getString(0));
						contactVO.setContact_type(cursor.getString(1));
						contactVO.setValue(cursor.getString(2));
						contactVO.setIspublic(cursor.getString(3));
						contactVO.setContact_id(cursor.getString(4));
						list.add(contactVO);
						
					}while(cursor.moveToNext());
				}
				// Stays null, not empty, when the profile has no matching contacts.
				vo.setContactsList(list);
				
				
			}
			
		}
		
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return vo;
	}

	/**
	 * Does nothing when the object is null. Keys missing from the JSON go through optString, which
	 * returns an empty string, so bindString never gets null and stored text is replaced with "".
	 */
	public static void updateBasicFew(JSONObject basicFewObj){
		
		SQLiteDatabase database = null;
		SQLiteStatement sqliteStatment=null;
		try {
			database = DatabaseUtil.getDatabaseInstance();
			if(null != basicFewObj){
				// Counts existing rows for the id first and picks the in-place UPDATE when there
				// is at least one, otherwise the INSERT OR REPLACE. The binds below fit either
				// statement.
				sqliteStatment= database.compileStatement(DatabaseUtils.longForQuery(database, HAS_PROFILE_ROW,
						new String[]{basicFewObj.optString("profile_id")}) > 0 ? UPDATE_BASIC_FEW_ROW : UPDATE_BASIC_FEW);
				sqliteStatment.bindString(1, basicFewObj.optString("profile_id"));
				sqliteStatment.bindString(2, basicFewObj.optString("salut"));
				sqliteStatment.bindString(3, basicFewObj.optString("fname"));
				sqliteStatment.bindString(4, basicFewObj.optString("lname"));
				sqliteStatment.bindString(5, basicFewObj.optString("nname"));
				sqliteStatment.bindString(6, basicFewObj.optString("company"));
				sqliteStatment.bindString(7, basicFewObj.optString("title"));
				sqliteStatment.bindString(8, basicFewObj.optString("search"));
				sqliteStatment.execute();
			}
		}
		catch (Exception e) {
		e.printStackTrace();
		}
		finally {
			DatabaseUtil.closeResource(sqliteStatment, null);
		}
	}
	
	/**
	 * Skipped when no current profile id is set. It updates an existing row only, so if the
	 * current profile has no row, nothing is written.
	 */
	public static void updateMyProfilePicture(String picture_Name){
		SQLiteStatement sqLiteStatement=null;
		if(!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID)){
			try {
				sqLiteStatement=DatabaseUtil.getDatabaseInstance().compileStatement(UPDATE_PROFILE_PICTURE);
				sqLiteStatement.bindString(1, picture_Name);
				sqLiteStatement.bindString(2, EventEdgeApplication.PROFILE_ID);
				sqLiteStatement.execute();
			}
			
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				
				DatabaseUtil.closeResource(sqLiteStatement, null);
			}
		}
	}
	
	/**
	 * Both ints are bound as their decimal text, so permission 2 with status 1 are stored as "2"
	 * and "1". INSERT OR REPLACE overwrites any row that conflicts on a unique or primary key.
	 */
	public static void updateProfilePermision(String acnt_profile_permission_id, String from_profile_id,
			String for_profile_id, int permission_id, int status){
		SQLiteStatement sqLiteStatement=null;
		
		try {
			sqLiteStatement=DatabaseUtil.getDatabaseInstance().compileStatement(UPDATE_PROFILE_PERMISSION);
			sqLiteStatement.bindString(1, String.valueOf(permission_id));
			sqLiteStatement.bindString(2, from_profile_id);
			sqLiteStatement.bindString(3, acnt_profile_permission_id);
			sqLiteStatement.bindString(4, for_profile_id);		
			sqLiteStatement.bindString(5, status + "");
			sqLiteStatement.execute();
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			DatabaseUtil.closeResource(sqLiteStatement, null);
		}
		
	}

	/**
	 * An empty where clause adds no WHERE, so each delete removes every row of its table. The four
	 * deletes run separately, not in one transaction, so an exception stops the ones after it.
	 */
	public static void clearAllProfileData(){
		try{
			SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			db.delete("acnt_profiles", "", null);
			db.delete("acnt_profile_contacts", "", null);
			db.delete("acnt_profile_admin_fields", "", null);
			db.delete("acnt_profile_admin_fields_data", "", null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes only acnt_profiles rows for the given event; contacts and admin field data stay.
	 */
	public static void clearProfileData(String eventId){
		
		try{
			SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			db.delete("acnt_profiles","fk_event_id=?",new String[]{eventId});
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public static void clearCompletedTask(){
		
		try{
			SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			db.delete("gmfn_completed_tasks", "", null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * get my name
	 * @return
	 */
	public static String getMyName(){
		
		return getName(EventEdgeApplication.PROFILE_ID);
	}
	
	/**
	 * get name by profile
	 * 
	 * @param profile_id
	 * @return String
	 */
	public static String getName(String profile_id){
		Cursor cursor=null;
		String strName = "";
		try {
			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_NAME,new String[]{profile_id});
			if(cursor.moveToFirst()){
				strName = cursor.getString(0);
				// A name made only of the separating space trims to empty and also falls back to
				// nick_name. Returns "" when no row matches, and nick_name may itself be null.
				if(strName != null && !TextUtils.isEmpty(strName.trim())){
					strName = strName.trim();
				}else{
					strName = cursor.getString(1);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return strName;
	}
	
	
	/**
	 * check whether the profile is deleted or locked
	 * @param profile_id
	 */
	public static boolean isMyProfileDeleted(String profile_id){
		Cursor cursor=null;
		try {
			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_MY_PROFILE_STATUS,new String[]{profile_id});
			if(cursor.moveToFirst()){
				String status = cursor.getString(0);
				String lockStatus = cursor.getString(1);
				if(!TextUtils.isEmpty(status) && status.equalsIgnoreCase("D")){
					return true;
				}else if(!TextUtils.isEmpty(lockStatus) && lockStatus.equalsIgnoreCase("L")){
					return true;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		return false;
	}
	
	
	/**
	 * get name by profile
	 * 
	 * @param profile_id
	 * @return String
	 */
	public static String getNickName(String profile_id){
		Cursor cursor=null;
		String strNickName = "";
		try {
			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_NICK_NAME,new String[]{profile_id});
			if(cursor.moveToFirst()){
				strNickName = cursor.getString(0);
				if(strNickName == null || TextUtils.isEmpty(strNickName.trim())){
					strNickName = cursor.getString(1);
					if(strNickName == null || TextUtils.isEmpty(strNickName.trim())){
						strNickName = cursor.getString(2);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return strNickName;
	}
	
	/**
	 * get my pin
	 * @return
	 */
	public static String getMyPin(){
		Cursor cursor=null;
		
		String strPin = null;
		try {
			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_PIN,new String[]{EventEdgeApplication.PROFILE_ID});
			if(cursor.moveToFirst()){
				strPin = cursor.getString(0);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return strPin;
	}
	
	/**
	 * add new connection manually
	 * @param status
	 * @param profileID
	 */
	public static void updateMyConnections( String status,String profileID) {
		HashMap<String, String> params=null;
		// For a confirmed connection ("C"), the same event name is logged twice to both analytics
		// services, first with the current user's id and then with the friend's. The map is
		// cleared and reused between the two.
		if (status.equals("C")) {
			params = new HashMap<String, String>();
			params.put("ConnectionDetail",EventEdgeApplication.PROFILE_ID);
			FlurryAgent.logEvent("ConnectionNum", params);
			AnalyticsUtil.logEvent("ConnectionNum", params);
			
			params.clear();
			
			params.put("ConnectionDetail",profileID);
			FlurryAgent.logEvent("ConnectionNum", params);
			AnalyticsUtil.logEvent("ConnectionNum", params);
		}

		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// The insert must come first so the row exists for the event update. It has to be
			// followed by the update because the replace resets fk_event_id.
			db.execSQL(INSERT_NEW_CONECTION_MANUALLY, new String[] { profileID,status});
			db.execSQL(SET_CONECTION_EVENT, new String[] { EventEdgeApplication.EVENT_ID, profileID });
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * parse response for qr code scan
	 * @param jsonObjectToPost
	 * @return profileID
	 */
	
	public static String parseQrConnectResponse(JSONObject jsonObjectToPost) {
		String fPID = null;
		// A method value of "I" skips all work and returns null. A missing friend_profile_id
		// returns null through the default passed to optString.
		if(!jsonObjectToPost.optString("method").equals("I")){
			fPID = jsonObjectToPost.optString("friend_profile_id", null);
			if(!TextUtils.isEmpty(fPID)){
				// Update connection 
				ProfileDAO.updateMyConnections("C",fPID);
				NotificationDAO.changeNotificationVisibility(fPID, "1");
			}
		}
		return fPID;
	}
	
	/**
	 * Sets the static profile id that later current-user queries read, and saves it as a
	 * preference keyed per event id.
	 */
	public static void saveLoggedInProfileIdForEvent(String loggedInProfileId, String eventID){
		EventEdgeApplication.PROFILE_ID=loggedInProfileId;
		EventPreferenceUtil.savePreference("profileid", loggedInProfileId, String.valueOf(eventID));
	}
	
	/**
	 * True only for a stored 'Y' or 'y'. A NULL searchable value makes equalsIgnoreCase throw on
	 * null; the exception is caught, so the result is false, the same as for a missing row.
	 */
	public static boolean isProfileSearchable(String profileId){
		
		Cursor cursor=null;
		try{
			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(IS_MY_PROFILE_SEARCHABLE, new String[]{profileId});
			if(cursor.moveToFirst()){
				if(cursor.getString(0).equalsIgnoreCase("Y")){
					return true;
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return  false;
	}
	
	/**
	 * Null, empty and any value other than "Y" or "y" all map to false.
	 */
	public static boolean toBoolean(String str){
		
		if(!TextUtils.isEmpty(str) && str.equalsIgnoreCase("Y")){
			return true;
		}
		return false;
	}
	
	/**
	 * Includes hidden fields and is keyed by field_id. A repeated field_id replaces the earlier
	 * entry, so the one later in sort order wins.
	 */
	public static SparseArray<FieldSettingVO> getFieldSettings(String eventId){
		Cursor cursor=null;
		SparseArray<FieldSettingVO> hs=new SparseArray<FieldSettingVO>();
		FieldSettingVO vo=null;
		try{

			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			
			cursor=database.rawQuery(GET_FIELDS_VISIBILITY,new String[]{eventId});
			if(cursor.moveToFirst()){
				
				do{
					vo= new FieldSettingVO();
					vo.setFieldId(cursor.getInt(0));
					vo.setFieldRefId(cursor.getInt(1));
					vo.setFieldLabel(cursor.getString(2));
					vo.setRequired(toBoolean(cursor.getString(3)));
					vo.setShowOnDevice(cursor.getString(4));
					vo.setAllowAddMore(toBoolean(cursor.getString(5)));
					vo.setMinAdd(cursor.getInt(6));
					vo.setSortOrder(cursor.getInt(7));
					// Column 9 is show_label and column 8 is show_value in GET_FIELDS_VISIBILITY,
					// so this order, though swapped, maps each column to its own setter.
					vo.setShowLabel(toBoolean(cursor.getString(9)));
					vo.setShowValue(toBoolean(cursor.getString(8)));
					vo.setFieldTypeId(cursor.getString(10));
					vo.setOnlyForAdmin(toBoolean(cursor.getString(11)));
					hs.put(cursor.getInt(0), vo);
				}while(cursor.moveToNext());
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			DatabaseUtil.closeResource(null, cursor);
		}
		return hs;
		
	}
	
	/**
	 * Returns option texts across all admin fields, not one field, in sort_order, and an empty
	 * list when there are none.
	 */
	public static ArrayList<String> getAllOptionText(){
		
		Cursor cursor=null;
		ArrayList<String> list=new ArrayList<String>();
		try{

			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			// the query has no placeholders, so no bind arguments are passed
			cursor=database.rawQuery(GET_ADMIN_OPTION_TEXT_ALL,null);
			if(cursor.moveToFirst()){
				
				do{
					list.add(cursor.getString(0));
				}while(cursor.moveToNext());
				
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
		
		
	}
	
	/**
	 * Returns only the visible active fields as a list in sort_order. Only the ids, type and admin
	 * flag are filled; the other settings stay at their defaults.
	 */
	public static ArrayList<FieldSettingVO> getFieldSettingsOrder(String eventId){
		Cursor cursor=null;
		ArrayList<FieldSettingVO> list=new ArrayList<FieldSettingVO>();
		FieldSettingVO vo=null;
		try{

			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_FIELDS_ORDER,new String[]{eventId});
			if(cursor.moveToFirst()){
				
				do{
					vo= new FieldSettingVO();
					vo.setFieldId(cursor.getInt(1));
					vo.setFieldRefId(cursor.getInt(0));
					vo.setFieldTypeId(cursor.getString(2));
					vo.setOnlyForAdmin(toBoolean(cursor.getString(3)));
					list.add(vo);
				}while(cursor.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			DatabaseUtil.closeResource(null, cursor);
		}
		return list;
		
		
	}
	
	/**
	 * Returns null when the field has no active options. Otherwise the array length is the row
	 * count, and each entry takes option_text as label and field_options_id as value.
	 */
	public static MultiSelectSpinner.LabelValue[] getOptionText(int fk_admin_fields){
		
		Cursor cursor=null;
		
		
		MultiSelectSpinner.LabelValue[] values = null;
	
		
		try{

			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_ADMIN_OPTION_TEXT,new String[]{String.valueOf(fk_admin_fields)});
			
			if(cursor.moveToFirst()){
				
				values=new MultiSelectSpinner.LabelValue[cursor.getCount()];
				cursor.moveToFirst();
				
				// The loop is bounded by the row count taken above, so each moveToNext stays
				// within the rows read.
				for (int i = 0; i < values.length; i++) {
					values[i] = new MultiSelectSpinner.LabelValue(cursor.getString(1), cursor.getString(0));
					cursor.moveToNext();
				}
				
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return values;
		
	}
	
	/**
	 * Slot 0 always holds the default option with value "-1", and the stored options shift up by
	 * one. For three options the array has four entries, with options at indexes 1 to 3.
	 */
	public static MultiSelectSpinner.LabelValue[] getOptionText(int fk_admin_fields, String defaultOption){
		
		Cursor cursor=null;
		MultiSelectSpinner.LabelValue[] values = null;
		try{
			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_ADMIN_OPTION_TEXT,new String[]{String.valueOf(fk_admin_fields)});
			if(cursor.moveToFirst()){
				values = new MultiSelectSpinner.LabelValue[cursor.getCount()+1];
				values[0] = new MultiSelectSpinner.LabelValue(defaultOption,"-1");
			
				cursor.moveToFirst();
				
				for (int i = 1; i < values.length; i++) {
					values[i] = new MultiSelectSpinner.LabelValue(cursor.getString(1), cursor.getString(0));
					cursor.moveToNext();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			DatabaseUtil.closeResource(null, cursor);
		}
		// When there are no rows or the query failed, the default option alone is returned, so
		// callers never get null.
		if(values == null){
			values = new MultiSelectSpinner.LabelValue[]{new MultiSelectSpinner.LabelValue(defaultOption,"-1")};
		}
		return values;
	}
	
	/**
	 * Returns null if the query throws, because the list is created only after rawQuery. Otherwise
	 * it returns a list, empty when there are no options, of maps with "label" set to the option
	 * text and "value" set to the option id.
	 */
	public static List<? extends Map<String,?>> getAdminFieldSpinnerOptions(String fk_admin_fields){
		Cursor cursor=null;
		List<HashMap<String,String>> options=null;
		try{

			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_ADMIN_OPTION_TEXT,new String[]{fk_admin_fields});
			
			options = new ArrayList<HashMap<String,String>>();
			
			if(cursor.moveToFirst()){
				
				do {
					HashMap<String,String> map= new HashMap<String, String>();
					map.put("label", cursor.getString(1));
					map.put("value", cursor.getString(0));
					options.add(map);
				} while (cursor.moveToNext());
				
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return options;
		
	}
	
	/**
	 * Returns null, not an empty list, when the profile has no data for the field. Rows keep the
	 * data table's sort_order, and a value can repeat for one field.
	 */
	public static ArrayList<AdminFieldsVO> getAdminFiledData(String profile_id,int field_id){
		
		Cursor cursor=null;
		ArrayList<AdminFieldsVO> admiArrayList=null;
		try{

			SQLiteDatabase database= DatabaseUtil.getDatabaseInstance();
			cursor=database.rawQuery(GET_ADMIN_FIELDS_DATA_1,new String[]{profile_id,String.valueOf(field_id)});
			if(cursor.moveToFirst()){
				admiArrayList=new 	ArrayList<AdminFieldsVO>(cursor.getCount());
				AdminFieldsVO adminFieldsVO=null;
				cursor.moveToFirst();
				do {
					adminFieldsVO=new AdminFieldsVO();
					adminFieldsVO.setData_id(cursor.getString(0));
					adminFieldsVO.setValue(cursor.getString(1));
					adminFieldsVO.setIsPublic(toBoolean(cursor.getString(2)));
					adminFieldsVO.setFkFieldTypeId(cursor.getString(3));
					adminFieldsVO.setLabel(cursor.getString(4));
					adminFieldsVO.setShowValue(toBoolean(cursor.getString(5)));
					adminFieldsVO.setShowLabel(toBoolean(cursor.getString(6)));
					adminFieldsVO.setFkfieldId(cursor.getInt(7));
					
					admiArrayList.add(adminFieldsVO);
				} while (cursor.moveToNext());
			
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			
			DatabaseUtil.closeResource(null, cursor);
		}
		
		return admiArrayList;
		
		
	}
}
