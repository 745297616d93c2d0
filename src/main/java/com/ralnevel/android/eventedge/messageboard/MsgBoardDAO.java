package com.ralnevel.android.eventedge.messageboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQL and server sync for message-board rows in event_chat_messages.
 */
public class MsgBoardDAO {
    /**
     * Ends in WHERE so callers append conditions. DISTINCT drops duplicates produced when several
     * app_user rows match the join.
     */
    private static String GET_MESSAGE_LIST = "SELECT DISTINCT message_id AS _id, TRIM(nick_name) AS nick_name, post_time,TRIM(message_text) AS message_text,source,sync,read,img FROM event_chat_messages "
            + " LEFT JOIN app_user ON app_user.record_id = event_chat_messages.message_id AND app_user.status  = 'A'  AND app_user.feature_id = 9 " + " WHERE ";
    /**
     * Stored as user_id on every message posted from this device.
     */
    public static final String USER_ID = "3";

    /**
     * sync is fixed to 0 in the VALUES list, so there are nine placeholders and fk_event_id is the
     * ninth.
     */
    private static String INSERPOSTQUERY = "INSERT INTO event_chat_messages"
            + " ("
            + "message_id"
            + ","
            + "nick_name"
            + ","
            + "udid"
            + ","
            + "post_time"
            + ","
            + "message_text"
            + ","
            + "modified"
            + ","
            + "user_id"
            + ","
            + "source"
            + ","
            + "sync"
            + ", "
            + "fk_event_id"
            + ") values (?,?,?,?,?,?,?,?,0, ?)";

    /**
     * Only messages already scheduled are marked read; messages with a later scheduled_on stay
     * unread.
     */
    private static final String MARK_MESSAGE_AS_READ = "UPDATE event_chat_messages"
            + " set "
            + "read"
            + " = 1 WHERE "
            + "read"
            + " = 0 AND "
            + "fk_event_id" + "=? AND " + "scheduled_on" + " <= ?";

    /**
     * Uses the same filters as getMsgList, plus read = 0 and excluding sources B and G, so it can
     * be lower than the unread rows listed.
     */
    private static final String GET_UNREAD_COUNT = "SELECT COUNT(DISTINCT message_id) AS cnt FROM event_chat_messages "
            + " LEFT JOIN app_user ON app_user.record_id = event_chat_messages.message_id AND app_user.status  = 'A'  AND app_user.feature_id = 9 "
            + " WHERE event_chat_messages.fk_event_id"
            + " = ? AND read = 0 AND event_chat_messages.status"
            + " = 'A' AND source"
            + " NOT IN('B','G') AND scheduled_on <= ? "
            + " AND (app_user.connection_id IS NOT NULL OR is_private = 0) ";

    /**
     * Rows with status 'D' are never reactivated.
     */
    private static final String UPDATE_GEOFENCE_MESSAGE = "UPDATE event_chat_messages"
            + " SET status = 'A', " +
            "post_time = ?" +
            " WHERE message_id = ? AND " +
            "fk_event_id = ? AND status"
            + " != 'D'";


    private static final String MESSAGE_STATUS = " event_chat_messages.fk_event_id=? AND event_chat_messages.status = 'A' ";

    private static final String MESSAGE_SCHEDULE_ON = " AND scheduled_on <= ? ";

    private static final String MESSAGE_SEARCH_LIKE = " AND (message_text LIKE ? ) ";

    private static final String MESSAGE_ORDER_BY = " ORDER BY post_time DESC ";

    public static final String JOIN_MESSAGE_APP_USER = " LEFT JOIN app_user ON app_user.record_id = event_chat_messages.message_id" +
            " AND app_user.status  = 'A' " +
            " AND app_user.feature_id = 9 ";
    public static final String EVENT_MESSAGE_STATUS = " AND (app_user.connection_id IS NOT NULL OR is_private = 0) ";

    /**
     * To get Message list
     */
    public static SQLiteCursorLoader getMsgList(Context context, Bundle bundle) {
        String searchTxt = "";
        if (bundle != null && bundle.containsKey("key_search")) {
            searchTxt = bundle.getString("key_search");
        }

        // The append order must match strArgs: event id, then the optional search pattern, then
        // the current time.
        StringBuffer sql = new StringBuffer();
        sql.append(GET_MESSAGE_LIST)
                .append(MESSAGE_STATUS)
                .append(EVENT_MESSAGE_STATUS);

        String[] strArgs;
        if (!TextUtils.isEmpty(searchTxt)) {
            // Wraps the term for a substring match; any % or _ the user typed also act as
            // wildcards.
            searchTxt = "%" + searchTxt + "%";
            sql.append(MESSAGE_SEARCH_LIKE);
            strArgs = new String[]{EventEdgeApplication.EVENT_ID, searchTxt, ScheduleDAO.getEventCurrentTime()};
        } else {
            strArgs = new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime()};
        }

        sql.append(MESSAGE_SCHEDULE_ON);
        sql.append(MESSAGE_ORDER_BY);

        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sql.toString(),
                strArgs);
    }

    public static boolean postMessage(MsgBoardListActivity context, String nName,
                                      String msgText) {
        boolean retVal = true;
        SQLiteStatement statement = null;
        long id = 0;
        String serverCurrentTime = "";
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            serverCurrentTime = ScheduleDAO.getServerCurrentTime();

            // Epoch seconds as a temporary id, e.g. 1500000000123 ms gives 1500000000. Two posts
            // within the same second get the same id.
            id = (System.currentTimeMillis() / 1000);
            statement = db.compileStatement(INSERPOSTQUERY);
            statement.bindLong(1, (id));
            statement.bindString(2, nName);
            statement.bindString(3, DeviceUtil.getUDID(context));
            statement.bindString(4, serverCurrentTime);
            statement.bindString(5, msgText);
            statement.bindString(6, serverCurrentTime);
            statement.bindString(7, USER_ID);
            statement.bindString(8, "D");
            statement.bindString(9, EventEdgeApplication.EVENT_ID);
            // The row is inserted with sync 0 before upload so it shows at once. After upload,
            // updateID swaps in the server id and sets sync to 1.
            statement.executeInsert();
            // call service to update

            try {
                JSONObject object = new JSONObject();
                object.put("msg_txt", msgText)
                        .put("nname", nName)
                        .put("pst_time", serverCurrentTime)
                        .put("source", "D")
                        .put("app_device_id", EventEdgeApplication.APP_DEVICE_ID)
                        .put("event_id", EventEdgeApplication.EVENT_ID)
                        .put("device_key", EventEdgeApplication.DEVICE_KEY)
                        .put("app_version", EventEdgeApplication.versionName)
                        .put("device_id", id + "");

                final JSONObject finalObject = object;
                final long finalId = id;

                // The upload runs on its own thread, so the return value reflects only the local
                // insert.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        uploadMessage(finalObject, context, "" + finalId);
                    }
                }).start();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (DbException e) {
            retVal = false;
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
        return retVal;
    }

    private static void uploadMessage(JSONObject object, MsgBoardListActivity context, String deviceId) {
        // The class lock serializes uploads, so concurrent posts reach the server and updateID one
        // at a time.
        synchronized (MsgBoardDAO.class) {
            try {

                if (object != null && object.length() > 0) {
                    Object obj = MsgBoardDAO.getJSONRPCClient().call("postMessage",
                            object);
                    // A null reply leaves the row at sync 0 with its local id.
                    if (obj != null) {
                        String serverId = obj.toString();
                        updateID(deviceId, serverId);
                        MsgBoardFragment.instance.refresh();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to create JSONRPCClient object
     *
     * @return JSONRPCClient mClient object
     */
    public static JSONRPCClient getJSONRPCClient() {
        String host = UrlUtil.EE_BASE_URL + "webservices/post/index.php";
        return getJSONRPCClient(host);
    }

    public static JSONRPCClient getJSONRPCClient(String host) {

        JSONRPCClient client = JSONRPCClient.create(host,
                JSONRPCParams.Versions.VERSION_2);
        client.setDebug(EventEdgeApplication.isInDebug);
        // 15000 ms, i.e. 15 seconds.
        client.setConnectionTimeout(15000);
        return client;
    }

    public static void updateID(String fromId, String toId) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            ContentValues values = new ContentValues();
            values.put("message_id", toId);
            values.put("sync", "1");

            // Matches on the temporary local id passed from postMessage.
            db.update("event_chat_messages", values, "message_id" + " = ?",
                    new String[]{fromId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void markMessageAsRead() {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            db.execSQL(
                    MARK_MESSAGE_AS_READ,
                    new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the query fails or returns no row.
     */
    public static int getUnreadCount(String eventId) {
        int count = 0;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_UNREAD_COUNT, new String[]{eventId, ScheduleDAO.getEventCurrentTime()});

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return count;
    }

    public static void updateGeofecneMessage(String messageId, String postTime) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Bind order follows the placeholders: post_time, message_id, fk_event_id.
            db.execSQL(UPDATE_GEOFENCE_MESSAGE, new String[]{postTime, messageId,
                    EventEdgeApplication.EVENT_ID});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void updateGeofecneMessage(JSONArray array) {
        if (array != null && array.length() > 0) {
            try {
                // The catch is outside the loop, so a null element throws and stops the remaining
                // updates. Missing fields are passed as empty strings by optString.
                for (int i = 0; i < array.length(); i++) {
                    MsgBoardDAO.updateGeofecneMessage(array.optJSONObject(i).optString("message_id"), array.optJSONObject(i).optString("post_time"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
