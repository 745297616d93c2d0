package com.ralnevel.android.eventedge.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 1:1 chat store. chat_conversations holds every message of the current profile (read 1 = seen,
 * 0 = not yet seen; status 'P' = written here and not yet sent). chat_read keeps, per other
 * profile, the number of its messages not yet seen (column read), for the notification screens.
 * A syncChatInfo "conversations" element: pk_chat_id, from_profile_id, to_profile_id, msg,
 * modified, status ('D' removes the message). A sendChat reply: pk_chat_id, modified.
 */
public class ChatDAO {

	private static final String TITLE = "CASE WHEN LENGTH(IFNULL(p.first_name, '') || ' ' || IFNULL(p.last_name, '')) > 1 "
			+ "THEN TRIM(IFNULL(p.first_name, '') || ' ' || IFNULL(p.last_name, '')) ELSE p.nick_name END";

	/** One row per other profile: its newest message and the count of its unseen ones. */
	private static final String GET_CONVERSATIONS = "SELECT c.other AS _id, c.msg AS msg, c.modified AS modified, "
			+ "p.picture AS picture, " + TITLE + " AS title, c.cnt AS cnt, 0 AS is_admin_msg FROM ("
			+ "SELECT other, msg, MAX(modified) AS modified, SUM(CASE WHEN from_profile_id = other AND read = 0 THEN 1 ELSE 0 END) AS cnt "
			+ "FROM (SELECT CASE WHEN from_profile_id = ? THEN to_profile_id ELSE from_profile_id END AS other, "
			+ "from_profile_id, msg, modified, IFNULL(read, 0) AS read FROM chat_conversations "
			+ "WHERE fk_event_id = ? AND (from_profile_id = ? OR to_profile_id = ?)) GROUP BY other) c "
			+ "LEFT JOIN acnt_profiles p ON p.profile_id = c.other";

	private static final String SEARCH = " WHERE (p.first_name LIKE ? OR p.last_name LIKE ? OR p.nick_name LIKE ? OR c.msg LIKE ?)";

	/** The message board row: its newest visible message and its unread count. */
	private static final String GET_EVENT_MESSAGES = "SELECT * FROM (SELECT -1 AS _id, message_text AS msg, MAX(post_time) AS modified, "
			+ "NULL AS picture, NULL AS title, SUM(CASE WHEN read = 0 AND source NOT IN ('B','G') THEN 1 ELSE 0 END) AS cnt, "
			+ "1 AS is_admin_msg FROM event_chat_messages m WHERE m.fk_event_id = ? AND m.status = 'A' AND m.scheduled_on <= ? "
			+ "AND (m.is_private = 0 OR EXISTS (SELECT 1 FROM app_user a WHERE a.record_id = m.message_id "
			+ "AND a.status = 'A' AND a.feature_id = 9))) WHERE modified IS NOT NULL";

	private static final String GET_CHAT = "SELECT c.rowid AS _id, c.msg AS msg, c.modified AS modified, p.picture AS picture, "
			+ "c.read AS read, c.from_profile_id AS profile_id, c.status AS status FROM chat_conversations c "
			+ "LEFT JOIN acnt_profiles p ON p.profile_id = c.from_profile_id "
			+ "WHERE c.fk_event_id = ? AND ((c.from_profile_id = ? AND c.to_profile_id = ?) OR (c.from_profile_id = ? AND c.to_profile_id = ?)) "
			+ "ORDER BY c.modified, c.rowid";

	private static final String UNREAD_OF = "SELECT COUNT(*) FROM chat_conversations WHERE fk_event_id = ? AND to_profile_id = ? "
			+ "AND from_profile_id = ? AND read = 0";

	private static final String UNREAD_ALL = "SELECT COUNT(*) FROM chat_conversations WHERE fk_event_id = ? AND to_profile_id = ? "
			+ "AND read = 0";

	private static final String CLEAR_READ = "DELETE FROM chat_read WHERE fk_profile_id IN "
			+ "(SELECT from_profile_id FROM chat_conversations WHERE fk_event_id = ?)";

	private static final String FILL_READ = "INSERT INTO chat_read (fk_profile_id, read) SELECT from_profile_id, SUM(read = 0) "
			+ "FROM chat_conversations WHERE fk_event_id = ? AND to_profile_id = ? GROUP BY from_profile_id";

	/**
	 * Stores the messages of a syncChatInfo reply: known ones (by pk_chat_id) are updated, new ones
	 * added; a message of mine that was sent from this device replaces nothing twice, as its row got
	 * its pk_chat_id from the sendChat reply.
	 *
	 * @param updateUnreadCount
	 *            true: new messages of others count as unseen and each sender's newest one becomes
	 *            its chat notification; false (first download): they count as seen
	 */
	public static void insertConversations(JSONArray conversations, boolean updateUnreadCount) {
		String eventId = EventEdgeApplication.EVENT_ID;
		String me = EventEdgeApplication.PROFILE_ID;
		SQLiteDatabase db = null;
		LinkedHashMap<String, String> newMessages = new LinkedHashMap<String, String>();
		try {
			db = DatabaseUtil.getDatabaseInstance();
			db.beginTransaction();
			for (int i = 0; i < conversations.length(); i++) {
				JSONObject obj = conversations.optJSONObject(i);
				if (obj == null)
					continue;
				String chatId = obj.optString("pk_chat_id");
				String[] key = new String[] { chatId, eventId };
				if ("D".equals(obj.optString("status"))) {
					db.delete("chat_conversations", "pk_chat_id = ? AND fk_event_id = ?", key);
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("from_profile_id", obj.optString("from_profile_id"));
				values.put("to_profile_id", obj.optString("to_profile_id"));
				values.put("msg", obj.optString("msg"));
				values.put("modified", obj.optString("modified"));
				values.put("status", obj.optString("status", "A"));
				if (db.update("chat_conversations", values, "pk_chat_id = ? AND fk_event_id = ?", key) == 0) {
					boolean mine = obj.optString("from_profile_id").equals(me);
					values.put("pk_chat_id", chatId);
					values.put("fk_event_id", eventId);
					values.put("read", (mine || !updateUnreadCount) ? 1 : 0);
					db.insert("chat_conversations", null, values);
					if (!mine && updateUnreadCount)
						newMessages.put(obj.optString("from_profile_id"), obj.optString("msg"));
				}
			}
			refreshReadCounts(db, eventId, me);
			for (Map.Entry<String, String> entry : newMessages.entrySet()) {
				NotificationDAO.changeNotificationVisibility(entry.getKey(), String.valueOf(2));
				NotificationDAO.addNewChatNotification(entry.getKey(), entry.getValue());
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && db.inTransaction())
				db.endTransaction();
		}
	}

	/**
	 * Gives the pending row written at l_ts the server's id and time once sendChat accepted it.
	 */
	public static void updateConversations(JSONObject reply, String l_ts) {
		try {
			ContentValues values = new ContentValues();
			values.put("status", "A");
			values.put("read", 1);
			String chatId = reply.optString("pk_chat_id");
			if (!TextUtils.isEmpty(chatId))
				values.put("pk_chat_id", chatId);
			String modified = reply.optString("modified");
			if (!TextUtils.isEmpty(modified))
				values.put("modified", modified);
			DatabaseUtil.getDatabaseInstance().update("chat_conversations", values, "l_ts = ? AND status = 'P'",
					new String[] { l_ts });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The recent conversations of the current profile, newest first, headed by the message board
	 * row when the event has that module. The bundle may hold a search text under
	 * RecentListFragment.KEY_SEARCH (name or message).
	 */
	public static Loader<Cursor> getConversationsList(Context context, Bundle bundle) {
		String me = EventEdgeApplication.PROFILE_ID;
		String eventId = EventEdgeApplication.EVENT_ID;
		ArrayList<String> args = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		if (CommonsDAO.hasFeature(9)) {
			sql.append(GET_EVENT_MESSAGES).append(" UNION ALL ");
			args.add(eventId);
			args.add(ScheduleDAO.getEventCurrentTime());
		}
		sql.append(GET_CONVERSATIONS);
		args.add(me);
		args.add(eventId);
		args.add(me);
		args.add(me);
		String search = bundle == null ? null : bundle.getString(RecentListFragment.KEY_SEARCH);
		if (!TextUtils.isEmpty(search)) {
			sql.append(SEARCH);
			String like = "%" + search + "%";
			for (int i = 0; i < 4; i++)
				args.add(like);
		}
		sql.append(" ORDER BY is_admin_msg DESC, modified DESC");
		return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sql.toString(),
				args.toArray(new String[args.size()]));
	}

	/**
	 * The messages between the current profile and the attendee, oldest first.
	 */
	public static Loader<Cursor> getChatConversationsList(Context context, String attendeeId) {
		String me = EventEdgeApplication.PROFILE_ID;
		return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_CHAT,
				new String[] { EventEdgeApplication.EVENT_ID, me, attendeeId, attendeeId, me });
	}

	/** Unseen messages from all attendees in the current event. */
	public static int getUnreadCount() {
		return count(UNREAD_ALL, new String[] { EventEdgeApplication.EVENT_ID, EventEdgeApplication.PROFILE_ID });
	}

	/** Unseen messages from the attendee. */
	public static int getUnreadCount(String attendeeId) {
		return count(UNREAD_OF,
				new String[] { EventEdgeApplication.EVENT_ID, EventEdgeApplication.PROFILE_ID, attendeeId });
	}

	public static void markChatAsRead(String attendeeId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			ContentValues values = new ContentValues();
			values.put("read", 1);
			db.update("chat_conversations", values, "fk_event_id = ? AND from_profile_id = ? AND read = 0",
					new String[] { EventEdgeApplication.EVENT_ID, attendeeId });
			db.delete("chat_read", "fk_profile_id = ?", new String[] { attendeeId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks every chat of the event as seen, also for attendees whose messages are already gone.
	 */
	public static void markAllChatAsRead(String eventId) {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			ContentValues values = new ContentValues();
			values.put("read", 1);
			db.update("chat_conversations", values, "fk_event_id = ?", new String[] { eventId });
			db.execSQL(CLEAR_READ, new String[] { eventId });
			db.execSQL("DELETE FROM chat_read WHERE fk_profile_id IN (SELECT profile_id FROM acnt_profiles WHERE fk_event_id = ?)",
					new String[] { eventId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearChatData(String eventId) {
		try {
			DatabaseUtil.getDatabaseInstance().delete("chat_conversations", "fk_event_id = ?", new String[] { eventId });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void refreshReadCounts(SQLiteDatabase db, String eventId, String me) {
		db.execSQL(CLEAR_READ, new String[] { eventId });
		db.execSQL(FILL_READ, new String[] { eventId, me });
	}

	private static int count(String sql, String[] args) {
		Cursor cursor = null;
		try {
			cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, args);
			if (cursor.moveToFirst())
				return cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return 0;
	}
}
