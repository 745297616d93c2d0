/*
 * Stores and reads the current event's notifications in SQLite. The add methods insert contact
 * request, team join request and chat rows into one table, each packing its own data into the
 * title and title2 columns. getNotificatins builds a loader whose query joins those rows with
 * active profiles and unread chat counts for the list, limited to the types whose features are on.
 * The delete methods remove rows by id, by action id and type, or by title2 and type, and
 * getNotificationCount sums pending requests and unread chat senders. Every method catches its own
 * exceptions, prints them and returns null, 0 or nothing.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.Date;

public class NotificationDAO {

	// #1 is replaced by the comma-separated list of enabled notification types
	private static final String GET_NOTIFICATION = "SELECT id AS _id, CASE WHEN LENGTH(first_name || ' ' || last_name) > 1 THEN first_name || ' ' || last_name ELSE nick_name END AS main_title, "
			+ "CASE WHEN (designation != '' AND company != '') THEN designation  || ', ' || company WHEN designation = '' THEN company WHEN company = '' THEN designation ELSE ''END AS sub_title, "
			+ "action_id, type, picture AS icon, title, title2, chat_read.read AS msg_count FROM acnt_notifications JOIN acnt_profiles ON action_id = profile_id AND acnt_profiles.status = 'A'"
			+ "LEFT JOIN chat_read ON action_id = fk_profile_id "
			+ "WHERE acnt_notifications.fk_event_id=? AND type IN (#1) ORDER BY timestamp DESC";

	/**
	 * Columns come back as first name, last name, nick name, company, designation, the order
	 * addNewContactRequestNotification reads by index 0 to 4.
	 */
	private static final String GET_PROFILE_INFO = "SELECT first_name,last_name,nick_name,company,designation FROM acnt_profiles WHERE profile_id = ?";
	/**
	 * Counts contact and team join requests (types 1 and 3) for the event, then adds one for each
	 * active profile whose chat_read value is above 0, not the sum of those values. Example: two
	 * contact requests, one team request and chat_read values 4, 0 and 1 give 3 + 2 = 5.
	 */
	private static final String GET_NOTIFICATION_COUNT = "SELECT COUNT(id) + (SELECT ifnull(SUM(ifnull(read, 0)>0),0) FROM chat_read " +
			"JOIN acnt_profiles ON profile_id = fk_profile_id WHERE fk_event_id=? AND acnt_profiles.status = 'A') AS msg_count " +
			"FROM acnt_notifications an WHERE an.fk_event_id=? AND (an.type=1 OR an.type=3) ";

	private static final String GET_NOTIFICATION_DETAIL = "SELECT id,title,title2,action_id,type FROM acnt_notifications WHERE id = ?";

	/**
	 * Codes stored in the type column; the adapter compares against these constants and the count
	 * query uses the literals 1 and 3.
	 */
	static final int NEW_CONTACT_REQUEST = 1;
	static final int CHAT_MSG = 2;
	public static final int TEAM_JOIN_REQUEST = 3;

	/**
	 * With OR REPLACE, a row that conflicts with a unique constraint of the table is replaced
	 * instead of failing the insert.
	 */
	private static final String INSERT_NOTIFICATION = "INSERT OR REPLACE INTO acnt_notifications(title,title2,type,action_id,timestamp,fk_event_id) VALUES(?,?,?,?,?,?)";

	/**
	 * All three statements delete rows outright; callers pick one by which key they hold.
	 */
	private static final String CHANGE_VISIBILITY = "DELETE FROM acnt_notifications WHERE id  = ?";
	private static final String CHANGE_VISIBILITY2 = "DELETE FROM acnt_notifications WHERE action_id = ? AND type = ?";
	private static final String CHANGE_VISIBILITY_EXTRA2 ="DELETE FROM acnt_notifications WHERE title2 = ? AND type = ?";

	/**
	 * Builds the IN list from enabled features in the order chat, contact, team, so all three on
	 * gives "2,1,3" and only contact on gives "1", then substitutes it for #1. The query makes
	 * main_title from first and last name, falling back to the nick name when both are empty, and
	 * sub_title from designation and company. It keeps only notifications whose action id is an
	 * active profile, returns the newest first and exposes chat_read as msg_count through a left
	 * join, so rows without one still appear. The event id is the only bound parameter.
	 */
	public static SQLiteCursorLoader getNotificatins(Context context) {
		SQLiteCursorLoader sqLiteCursorLoader = null;
		try {
			StringBuffer strBuffer = new StringBuffer();

			if ((CommonsDAO.hasFeature(28))) {
				strBuffer.append(String.valueOf(CHAT_MSG));
			}
			if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
				if (strBuffer.length() > 0)
					strBuffer.append(",");
				strBuffer.append(String.valueOf(NEW_CONTACT_REQUEST));
			}
			if ((CommonsDAO.hasFeature(31))) {
				if (strBuffer.length() > 0)
					strBuffer.append(",");
				strBuffer.append(String.valueOf(TEAM_JOIN_REQUEST));
			}


			String query = GET_NOTIFICATION.replaceAll("#1",
					strBuffer.toString());

			sqLiteCursorLoader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
					query, new String[] { EventEdgeApplication.EVENT_ID });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sqLiteCursorLoader;
	}

	/**
	 * Returns 0 when the query fails or yields no row; the event id is bound twice, once for the
	 * subquery and once for the outer query.
	 */
	public static int getNotificationCount() {
		int notificationCount = 0;

		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			cursor = db.rawQuery(
					GET_NOTIFICATION_COUNT,
					new String[] { EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID });

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					notificationCount = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return notificationCount;
	}

	/**
	 * Deletes one notification by its row id.
	 */
	public static void changeNotificationVisibility(String id) {

		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			db.execSQL(CHANGE_VISIBILITY, new String[] { id });

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Deletes every notification of the given type for one action id, e.g. all chat rows for a
	 * sender, since chat rows store the profile id as their action id.
	 */
	public static void changeNotificationVisibility(String actionId, String type) {

		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			db.execSQL(CHANGE_VISIBILITY2, new String[] { actionId, type });

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Matches on title2, which holds the request id for team join rows and the sender's profile id
	 * for chat rows.
	 */
	public static void changeNotificationVisibilityByExtra2(String extra2,int type) {

		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			db.execSQL(CHANGE_VISIBILITY_EXTRA2, new String[] { extra2, String.valueOf(type) });

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Looks up the profile to store a formatted title and a company, designation subtitle.
	 * Example: first "Ana", last null, company "Acme", designation "Chef" gives the name "Ana"
	 * after trimming and the subtitle "Acme, Chef". When first and last are both empty the nick
	 * name is used; with no profile row both stay empty, and the row is still inserted.
	 */
	public static void addNewContactRequestNotification(String profileId,boolean updateNotificationCount) {

		Cursor cursor = null;
		SQLiteStatement insertStatement = null;
		try {

			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			cursor = db.rawQuery(GET_PROFILE_INFO, new String[] { profileId });

			StringBuilder stringBuilder = new StringBuilder();

			String fullName = "";

			if (cursor.moveToFirst()) {

				fullName = (cursor.isNull(0) ? "" : cursor.getString(0)) + " " + (cursor.isNull(1) ? "" : cursor.getString(1));

				fullName = fullName.trim();

				if (TextUtils.isEmpty(fullName)) {
					fullName = cursor.getString(2);
				}

				stringBuilder.append(cursor.isNull(3) ? "" : cursor.getString(3));

				if (stringBuilder.length() > 0) {
					stringBuilder.append(", ");
				}

				stringBuilder.append(cursor.isNull(4) ? "" : cursor.getString(4));
			}

			insertStatement = db.compileStatement(INSERT_NOTIFICATION);
			// Title is the formatted contact request text rather than the bare name, title2 the
			// subtitle, and the action id the profile id, which the list query joins on.
			insertStatement.bindString(1, EventEdgeApplication.context.getString(R.string.notification_new_contact, fullName));
			insertStatement.bindString(2, stringBuilder.toString());
			insertStatement.bindLong(3, NEW_CONTACT_REQUEST);
			insertStatement.bindString(4, profileId);
			insertStatement.bindString(5, DateUtil.getDBDate(new Date()));
			insertStatement.bindString(6, EventEdgeApplication.EVENT_ID);

			insertStatement.execute();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(insertStatement, cursor);
		}

	}

	/**
	 * Stores the team name as title and the request id as title2; the adapter shows the title
	 * column as the team name, and changeNotificationVisibilityByExtra2 can delete by the request
	 * id.
	 */
	public static void addTeamRequestNotification(String profileId, String teamName, String requestId, boolean updateNotificationCount) {

		Cursor cursor = null;

		SQLiteStatement insertStatement = null;
		try {

			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			insertStatement = db.compileStatement(INSERT_NOTIFICATION);
			insertStatement.bindString(1, teamName);
			insertStatement.bindString(2, requestId);
			insertStatement.bindLong(3, TEAM_JOIN_REQUEST);
			insertStatement.bindString(4, profileId);
			insertStatement.bindString(5, DateUtil.getDBDate(new Date()));
			insertStatement.bindString(6, EventEdgeApplication.EVENT_ID);

			insertStatement.execute();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(insertStatement, cursor);
		}
	}

	/**
	 * Stores the message text as title and the sender's profile id as both title2 and action id,
	 * so the row can be deleted by either key and joins to the sender's profile in the list query.
	 */
	public static void addNewChatNotification(String profileId,String messageText) {

		Cursor cursor = null;
		SQLiteStatement insertStatement = null;
		try {

			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			insertStatement = db.compileStatement(INSERT_NOTIFICATION);
			insertStatement.bindString(1, messageText);
			insertStatement.bindString(2, profileId);
			insertStatement.bindLong(3, CHAT_MSG);
			insertStatement.bindString(4, profileId);
			insertStatement.bindString(5, DateUtil.getDBDate(new Date()));
			insertStatement.bindString(6, EventEdgeApplication.EVENT_ID);

			insertStatement.execute();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(insertStatement, cursor);
		}

	}

	/**
	 * Returns null when no row has that id or the query fails; otherwise title and title2 land in
	 * extra1 and extra2.
	 */
	public static NotificationVO getNotification(String id) {

		NotificationVO notificationVO = null;

		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

			cursor = db.rawQuery(
					GET_NOTIFICATION_DETAIL,
					new String[] { id });

			if (cursor.moveToFirst()) {
				notificationVO = new NotificationVO();
				notificationVO.id = cursor.getString(0);
				notificationVO.extra1 = cursor.getString(1);
				notificationVO.extra2 = cursor.getString(2);
				notificationVO.actionId = cursor.getString(3);
				notificationVO.type = cursor.getInt(4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}

		return notificationVO;
	}

	/**
	 * Plain holder for one notification row; type is 0 until filled.
	 */
	public static class NotificationVO {
		public String id = null;
		public String extra1 = null;
		public String extra2 = null;
		public String actionId = null;
		public int type = 0;
	}
}
