/*
 * Reads attendee and connection data for the current event from the local SQLite database. Three
 * small lookups each run one parameterised query on the shared database instance, read only the
 * first row, close the cursor in finally, and fall back to null or false when no row matches or an
 * exception is caught. The two list builders assemble a SELECT from the fixed fragments below,
 * based on the Bundle's sort flag, search text and id lists, then hand the SQL and its positional
 * arguments to a SQLiteCursorLoader. Per-event settings choose between the all and active-only
 * status filters and, for contacts, whether to require a connection.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.Collections;

public class ProfileListsDAO {

	private static final String GET_MY_CONECTION_STATUS = "SELECT status from acnt_my_connections where fk_friend_id= ?";
	private static final String GET_MY_CONECTION_RESPONSE_NEEDED = "SELECT response_needed from acnt_my_connections where fk_friend_id= ?";
	
	/**
	 * Values 0 to 3 are read from the Bundle key sortFlag and pick both the group_by expression
	 * and the ORDER BY columns in each list builder.
	 */
	public static final int FIRST_NAME = 0;
	public static final int LAST_NAME = 1;
	private static final int JOB_TITLE = 2;
	private static final int COMPANY = 3;

	/**
	 * Both fragments follow a WHERE clause, so they start with AND; the active-only form also
	 * drops status R.
	 */
	private static final String SELECT_ACTIVE_ONLY = "AND ap.status NOT IN ('D', 'I', 'R') ";
	private static final String SELECT_ALL = "AND ap.status NOT IN ('D', 'I') ";

	/**
	 * Any matching row with status 1 counts as a hit; the selected id itself is never read.
	 */
	private static final String GET_ATTENDEE_PERMISSION_STATUS = "SELECT acnt_profile_permission_id from acnt_profile_permissions where from_profile_id= ?  AND for_profile_id=? AND fk_permission_id = ? AND status = 1 ";
	
	/**
	 * The select list ends with an open comma, so exactly one group_by expression and then
	 * GET_FIELD_STATUS must follow; _id is the column name Android's CursorAdapter expects.
	 */
	private static final String GET_ATTENDEES_LIST = "SELECT profile_id AS _id ,"
			+ "salutation,first_name,last_name,nick_name,picture,company,designation ,";
	
	private static final String GET_ATTENDEES_SEARCH = "AND (first_name LIKE ? OR last_name LIKE ? OR company LIKE ? OR designation LIKE ? OR nick_name LIKE ?) ";

	/**
	 * The second placeholder here is the current user's profile id. If either name is NULL, the
	 * concatenation is NULL and the row is dropped too.
	 */
	private static final String GET_ATTENDEES_LINE_JOIN_CONTACT = " FROM acnt_profiles ap "
			+ "  LEFT JOIN acnt_my_connections ON profile_id = fk_friend_id "
			+ "  WHERE ap.fk_event_id=? AND group_by IS NOT NULL AND searchable = 'Y' AND first_name || last_name != '' AND profile_id!= ?  ";

	private static final String GET_ATTENDEES_LINE_JOIN_ALL = " FROM acnt_profiles ap "
			+ " LEFT JOIN acnt_my_connections ON profile_id = fk_friend_id "
			+ "  WHERE ap.fk_event_id=? AND group_by IS NOT NULL AND searchable = 'Y' AND first_name || last_name != '' ";

	/**
	 * This placeholder is expanded to one per comma-separated id in except_profiles, bound right
	 * after the event id.
	 */
	private static final String EXCEPT_PROFILES = " AND profile_id NOT IN ( ? ) ";

	private static final String GET_CONNECTED_ATTENDEE = " AND acnt_my_connections.status='C' ";

	/**
	 * Rows with a blank designation all share one fixed key, which sorts after the single-letter
	 * groups under NOCASE because a shorter prefix orders first.
	 */
	private static final String GET_GROUPBY_TYPE = "CASE WHEN length(ifnull(designation,'')) > 0 THEN upper(substr(TRIM(designation),1,1)) ELSE 'ZZZ9-$' END AS group_by ";

	private static final String GET_FIELD_STATUS = ",acnt_my_connections.status as mstatus, response_needed ";

	private static final String GET_GROUPBY_FNAME = " upper(substr(TRIM(first_name),1,1)) AS group_by  ";
	private static final String GET_GROUPBY_LNAME = " upper(substr(TRIM(last_name),1,1)) AS group_by  ";

	private static final String GET_GROUPBY_COMPANY = " CASE WHEN length(ifnull(company,'')) > 0 THEN upper(substr(TRIM(company),1,1)) ELSE 'ZZZ9-$' END AS group_by ";

	/**
	 * Grouping on _id collapses duplicate profiles that the LEFT JOIN can produce when several
	 * connection rows point at one friend.
	 */
	private static final String ORDER_BY = " group by _id,group_by ORDER BY ";
	
	/**
	 * When the event is preconnected, every profile reports C without touching the database.
	 * Otherwise the result is the stored status, or null if there is no row or the query fails.
	 */
	public static String getConnectionStatus(String profileId) {
		String status = null;
		if (EventSettings.getBoolean("acnt_preconnected",
				EventEdgeApplication.EVENT_ID)) {
			status = "C";
		} else {
			
			Cursor mCursor = null;
			try {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				mCursor = db.rawQuery(GET_MY_CONECTION_STATUS,
						new String[] { profileId });
				if (mCursor.moveToFirst()) {
					status = mCursor.getString(0);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(null, mCursor);
			}
		}
		return status;
	}

	/**
	 * Only an integer value of exactly 1 gives true; a missing row, NULL or any other number gives
	 * false.
	 */
	static boolean getConnectionResponseNeeded(String profileId) {
		boolean responseNeeded = false;
		Cursor mCursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			mCursor = db.rawQuery(GET_MY_CONECTION_RESPONSE_NEEDED,
					new String[] { profileId });
			if (mCursor.moveToFirst()) {
				responseNeeded = mCursor.getInt(0) == 1 ? true : false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return responseNeeded;
	}

	/**
	 * Checks whether the logged-in profile has an active entry for this permission against the
	 * attendee.
	 */
	public static boolean checkAttendeeBlocked(String attendeeID,
			String permissionID) {
		boolean isAttendeeBlocked = false;
		Cursor mCursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			String userId = EventEdgeApplication.PROFILE_ID;
			mCursor = db.rawQuery(GET_ATTENDEE_PERMISSION_STATUS,
					new String[] { userId, attendeeID, permissionID });
			if (mCursor.moveToFirst()) {
				isAttendeeBlocked = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return isAttendeeBlocked;
	}

	/**
	 * Builds the attendee list loader, with last name as the default sort. Returns null if any
	 * step throws.
	 */
	public static SQLiteCursorLoader getAttendeesListCursor(Context context,
			Bundle bundle) {
		SQLiteCursorLoader loader = null;
		try {
			String searchtext = null, except_profiles = null;
			int sort_flag = LAST_NAME;
			StringBuilder profile_ids = new StringBuilder();
			if (bundle != null) {
				if (bundle.containsKey("searchtext")
						&& !TextUtils
								.isEmpty(bundle.getString("searchtext"))) {
					// Wrapping the text in % makes the LIKE filter a substring match.
					searchtext = "%" + bundle.getString("searchtext") + "%";
				}
				if (bundle.containsKey("sortFlag")) {
					sort_flag = bundle.getInt("sortFlag");
				}
				if (bundle.containsKey("except_profiles")) {
					except_profiles = bundle.getString("except_profiles");
				}
				if (bundle.containsKey("added_profiles")) {
					ArrayList<Integer> profile_igs = bundle.getIntegerArrayList("added_profiles");
					if (profile_igs != null && profile_igs.size() > 0) {
						for (int i = 0; i < profile_igs.size(); i++) {
							// Ids are joined with ", ", for example [3,4] gives "3, 4". Selected
							// ids are added after a plain comma, so [3,4] plus [7] becomes "3,
							// 4,7".
							profile_ids.append(profile_igs.get(i));
							if (i != profile_igs.size() - 1) {
								profile_ids.append(", ");
							}
						}
					}
				}
				if (bundle.containsKey("selected_profiles")) {
					ArrayList<Integer> profile_igs = bundle.getIntegerArrayList("selected_profiles");
					if (profile_igs != null && profile_igs.size() > 0) {
						if (profile_ids.length() > 0) {
							profile_ids.append(",");
						}
						for (int i = 0; i < profile_igs.size(); i++) {
							profile_ids.append(profile_igs.get(i));
							if (i != profile_igs.size() - 1) {
								profile_ids.append(", ");
							}
						}
					}
				}
				
			}
			StringBuilder query = new StringBuilder(GET_ATTENDEES_LIST);
			String order_by = "";
			// A flag outside 0 to 3 leaves order_by empty and adds no group_by column.
			switch (sort_flag) {
			case FIRST_NAME:
				order_by = "first_name COLLATE NOCASE, last_name COLLATE NOCASE";
				query.append(GET_GROUPBY_FNAME);
				break;
			case LAST_NAME:
				order_by = "last_name COLLATE NOCASE, first_name COLLATE NOCASE";
				query.append(GET_GROUPBY_LNAME);
				break;
			case JOB_TITLE:
				order_by = "group_by COLLATE NOCASE, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
				query.append(GET_GROUPBY_TYPE);
				break;
			case COMPANY:
				order_by = "group_by COLLATE NOCASE, company COLLATE NOCASE, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
				query.append(GET_GROUPBY_COMPANY);
				break;
			}

			// Arguments must follow the order of ? in the built SQL: the event id, then the
			// optional exclusion values, then five search patterns. The fragments chosen in between
			// have no placeholders.
			final ArrayList<String> argList = new ArrayList<String>();

			// This must come right after the group_by expression to close the select list before
			// the FROM clause.
			query.append(GET_FIELD_STATUS);

			query.append(GET_ATTENDEES_LINE_JOIN_ALL);
			argList.add(EventEdgeApplication.EVENT_ID);

			// For example, "12, 15" splits into "12" and " 15". The fragment becomes NOT IN ( ?,?
			// ), and the trimmed values 12 and 15 are bound after the event id.
			if (!TextUtils.isEmpty(except_profiles)) {
				String[] except_ids = except_profiles.split(",");
				query.append(EXCEPT_PROFILES.replace("?",
						TextUtils.join(",", Collections.nCopies(except_ids.length, "?"))));
				for (String except_id : except_ids) {
					argList.add(except_id.trim());
				}
			}

			if (EventSettings.getBoolean("show_profile_before_login",
					EventEdgeApplication.EVENT_ID)) {
				query.append(SELECT_ALL);
			} else {
				query.append(SELECT_ACTIVE_ONLY);
			}
			// The five copies match the five LIKE placeholders and come after any exclusion
			// values.
			if (!TextUtils.isEmpty(searchtext)) {
				query.append(GET_ATTENDEES_SEARCH);
				argList.add(searchtext);
				argList.add(searchtext);
				argList.add(searchtext);
				argList.add(searchtext);
				argList.add(searchtext);
			}
			if (profile_ids.length() > 0) {
				// The values are Integers taken from the Bundle, so they are inlined without
				// placeholders.
				query.append("AND _id IN (").append(profile_ids.toString()).append(") ");
			}
			query.append(ORDER_BY).append(order_by);
			// The list is copied into an array in order, because the loader takes a String array.
			String[] selectionArgs = new String[argList.size()];
			for (int i = 0; i < argList.size(); i++) {
				selectionArgs[i] = argList.get(i);
			}
			loader = new SQLiteCursorLoader(context,
					DatabaseUtil.getmOpenHelper(),
					query.toString(),
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loader;
	}

	/**
	 * Same construction as the attendee list, but it defaults to first-name order, omits the
	 * caller's own profile, and ignores the id lists. Returns null on failure.
	 */
	static SQLiteCursorLoader getContactListCursor(Context context,
			Bundle bundle) {
		try {
			String searchtext = null;
			int sort_flag = FIRST_NAME;
			if (bundle != null) {
				if (bundle.containsKey("searchtext")
						&& !TextUtils
								.isEmpty(bundle.getString("searchtext"))) {
					searchtext = "%" + bundle.getString("searchtext") + "%";
				}
				if (bundle.containsKey("sortFlag")) {
					sort_flag = bundle.getInt("sortFlag");
				}
			}
			String[] selectionArgs = null;
			StringBuilder query = new StringBuilder(GET_ATTENDEES_LIST);
			String order_by = "";
			switch (sort_flag) {
			case FIRST_NAME:
				order_by = "first_name COLLATE NOCASE";
				query.append(GET_GROUPBY_FNAME);
				break;
			case LAST_NAME:
				order_by = "last_name COLLATE NOCASE";
				query.append(GET_GROUPBY_LNAME);
				break;
			case JOB_TITLE:
				order_by = "group_by COLLATE NOCASE,last_name COLLATE NOCASE";
				query.append(GET_GROUPBY_TYPE);
				break;
			case COMPANY:
				order_by = "group_by COLLATE NOCASE,company COLLATE NOCASE,last_name COLLATE NOCASE";
				query.append(GET_GROUPBY_COMPANY);
				break;
			}
			query.append(GET_FIELD_STATUS);

			query.append(GET_ATTENDEES_LINE_JOIN_CONTACT);
			// Without the preconnected setting only connected attendees are contacts
			if (TextUtils.isEmpty(EventSettings.getString(
					"acnt_preconnected", EventEdgeApplication.EVENT_ID))
					|| !EventSettings.getBoolean(
							"acnt_preconnected",
							EventEdgeApplication.EVENT_ID)) {
				query.append(GET_CONNECTED_ATTENDEE);
			}
			if (EventSettings.getBoolean("show_profile_before_login",
					EventEdgeApplication.EVENT_ID)) {
				query.append(SELECT_ALL);
			} else {
				query.append(SELECT_ACTIVE_ONLY);
			}
			if (!TextUtils.isEmpty(searchtext)) {
				query.append(GET_ATTENDEES_SEARCH);
				// The argument order is event id, own profile id, then five search patterns,
				// matching the join fragment followed by GET_ATTENDEES_SEARCH.
				selectionArgs = new String[] { EventEdgeApplication.EVENT_ID,
						EventEdgeApplication.PROFILE_ID, searchtext, searchtext,
						searchtext, searchtext, searchtext };
			} else {
				selectionArgs = new String[] { EventEdgeApplication.EVENT_ID,
						EventEdgeApplication.PROFILE_ID };
			}
			query.append(ORDER_BY).append(order_by);
			return new SQLiteCursorLoader(context,
					DatabaseUtil.getmOpenHelper(),
					query.toString(),
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
