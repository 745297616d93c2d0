/*
 * Keeps outgoing API requests in t_http_request_queue until DispatcherService sends them.
 * addToQueue stores a JSON payload with its table name, a timestamp and a method, then asks
 * DispatcherHelper to start sending. getQueuedData hands every row to the service, which deletes
 * each row through removeFromQueue once it has been handled.
 */
package com.ralnevel.android.eventedge.dispatcher;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.storage.DatabaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueDAO {

	private static String insertToDispatcher = "INSERT OR REPLACE INTO t_http_request_queue "
			+ "(data,table_name,rtime,method) VALUES (?,?,?,?)";

	private static String getqueueddata = "SELECT pk_id ,data, method FROM t_http_request_queue";

	private static String removeFromQueue = "DELETE FROM t_http_request_queue WHERE pk_id=?";

	private static String clearQueue = "DELETE FROM t_http_request_queue";

	/**
	 * Uses the dashboard activity instance as the context for starting the dispatcher.
	 */
	public static void addToQueue(JSONObject jsonObject, String tblName, String method) {
		addToQueue(jsonObject, tblName, DashBoardActivity.instance, method);
	}

	/**
	 * Returns null, not an empty array, when the table is empty or the read fails, so callers must
	 * check for null; because it is synchronized on the class, only one read runs at a time.
	 */
	public static synchronized JSONArray getQueuedData() {
		JSONArray array = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(getqueueddata, null);
			if (cursor.moveToFirst()) {
				array = new JSONArray();
				do {
					JSONObject objdata = new JSONObject();
					objdata.put("req_id", cursor.getString(0));
					objdata.put("data", cursor.getString(1));
					objdata.put("method", cursor.getString(2));
					array.put(objdata);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return array;
	}

	/**
	 * Returns false only when the delete throws; an id that no longer exists still gives true.
	 */
	public static boolean removeFromQueue(String req_id) {
		boolean isSucess = true;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.execSQL(removeFromQueue, new Object[] { req_id });
		} catch (Exception e) {
			e.printStackTrace();
			isSucess = false;
		}
		return isSucess;
	}

	public static void clearQueue() {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.execSQL(clearQueue);
		} catch (Exception e) {
		}
	}

	/**
	 * Posts the data to the Dispatcher queue.
	 * 
	 * @param jsonObject
	 *            : JSONObject to be queued
	 * @param tblName
	 *            : Table name stored with the queued data
	 * @param ctx
	 *            : Android context, used to start the dispatcher
	 * @param method
	 *            : API method to call when the data is sent
	 */
	public static void addToQueue(JSONObject jsonObject, String tblName, Context ctx, String method) {
		SQLiteStatement stmt = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			stmt = db.compileStatement(insertToDispatcher);
			// The JSON text is decoded again from its bytes as UTF-8 before it is bound.
			String enc_str = new String(jsonObject.toString().getBytes(),
					"UTF8");
			stmt.bindString(1, enc_str);
			stmt.bindString(2, tblName);
			// The enqueue time is stored as a decimal string of epoch milliseconds.
			stmt.bindString(3, "" + System.currentTimeMillis());
			stmt.bindString(4, method);
			stmt.execute();
			// A send is tried right after a successful insert; if the insert throws, no send is
			// started.
			DispatcherHelper.checkNow(ctx);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the compiled statement even when the insert fails.
			DatabaseUtil.closeResource(stmt, null);
		}
	}
}
