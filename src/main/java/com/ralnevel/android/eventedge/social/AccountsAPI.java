/*
 * Builds JSON request bodies for the event app's account, profile, chat, connection, device and
 * help calls, then either sends them over JSON-RPC 2.0 or hands them to QueueDAO for later
 * dispatch. Many requests start from getEERequestJSONObject, which adds the app version, device
 * key, app device id, event id and stored profile id when each is present. Callers then add their
 * own method-specific fields. Most direct calls go through getResponseFromWebservice, which never
 * returns null: an RPC error whose message is JSON becomes that JSON, and any other failure
 * becomes {"code": -1}. Request fields are read from static fields on EventEdgeApplication and
 * from stored preferences, so those must be set before requests are built.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Date;
import java.util.HashMap;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsAPI {

	/**
	 * @return a client for the main JSON-RPC URL. <br/>
	 *         pass the complete URL for any other JSON-RPC endpoint
	 */
	public static JSONRPCClient getJSONRPCClient() {
		// Every method here except imageUpload reaches the server through this default endpoint.
		return getJSONRPCClient(UrlUtil.EE_BASE_URL + "webservices/post/index.php");

	}

	/**
	 * A new client is built on every call, so the debug flag and the 15 second connection timeout
	 * always reflect the current application state.
	 */
	public static JSONRPCClient getJSONRPCClient(String url) {
		JSONRPCClient jsonrpcClient = JSONRPCClient.create(url, JSONRPCParams.Versions.VERSION_2);
		jsonrpcClient.setDebug(EventEdgeApplication.isInDebug);
		jsonrpcClient.setConnectionTimeout(15 * 1000);
		return jsonrpcClient;
	}

	/**
	 * Sends the caller's object to the remote manageProfile method as it is, with no base fields
	 * added.
	 */
	static JSONObject manageProfile(JSONObject obj) {
		return getResponseFromWebservice("manageProfile", obj);
	}

	/**
	 * event_id is sent only when non-empty, and resend adds resend_email "1". If a put fails, the
	 * stack trace is printed and the partly filled object is still sent.
	 */
	public static JSONObject signUp(String email, String eventId, boolean resend) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("email", email).put("app_version", EventEdgeApplication.versionName)
					.put("pkg_nm", EventEdgeApplication.PACKAGE_NAME);
			if (!TextUtils.isEmpty(eventId)) {
				obj.put("event_id", eventId);
			}

			if (resend) {
				obj.put("resend_email", "1");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("signUp", obj);
	}

	/**
	 * If the call throws and the exception message is JSON text such as {"code":3}, that parsed
	 * object is returned. If the message is not JSON, or the result is null or has empty text, the
	 * caller gets {"code":-1} instead, so callers can always read "code".
	 */
	public static JSONObject getResponseFromWebservice(String method, JSONObject obj) {
		JSONRPCClient jsonClient = AccountsAPI.getJSONRPCClient();
		JSONObject response = null;
		try {
			Object object = jsonClient.call(method, obj);
			if (object != null && !TextUtils.isEmpty(object.toString())) {
				response = (JSONObject) object;
			}
		} catch (JSONRPCException e1) {
			e1.printStackTrace();
			try {
				// Server-side errors arrive as the exception message, so they are parsed here to
				// give the caller the server's error body.
				response = new JSONObject(e1.getMessage());
			} catch (JSONException e) {
			}
		}

		if (response == null) {
			try {
				response = new JSONObject().put("code", -1);
			} catch (JSONException e) {
			}
		}
		return response;
	}

	/**
	 * Verifies the pin sent to the given email
	 * 
	 * @param eventId
	 *            only send when eventId is non empty
	 * @param deviceKey
	 *            only send if not empty
	 */

	public static JSONObject verifyPin(String email, String pin, String eventId, String deviceKey) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("email", email).put("pin", pin).put("pkg_nm", EventEdgeApplication.PACKAGE_NAME);
			if (!TextUtils.isEmpty(eventId)) {
				obj.put("event_id", eventId);
				// app_device_id is read from the stored preference for this event, so it is sent
				// only together with event_id.
				obj.put("app_device_id", EventPreferenceUtil.getPreference("app_device_id", eventId));
			}
			if (!TextUtils.isEmpty(deviceKey)) {
				obj.put("device_key", deviceKey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Pin verification is sent as the remote signIn method.
		return getResponseFromWebservice("signIn", obj);
	}

	public static JSONObject addEmail(String email) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("email", email).put("app_version", EventEdgeApplication.versionName)
					.put("pkg_nm", EventEdgeApplication.PACKAGE_NAME)
					.put("primary_email", EventPreferenceUtil.getPreference("user_email", "-1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("addEmail", obj);
	}

	public static JSONObject deleteEmail(String id) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id).put("app_version", EventEdgeApplication.versionName)
					.put("pkg_nm", EventEdgeApplication.PACKAGE_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("deleteEmail", obj);
	}

	public static JSONObject verifyNewEmailByPin(String email, String pin) {
		JSONObject obj = new JSONObject();

		try {
			// The pin goes under the key "code", and the device identity and event come from
			// application statics rather than from arguments.
			obj.put("email", email).put("app_version", EventEdgeApplication.versionName).put("code", pin)
					.put("device_key", EventEdgeApplication.DEVICE_KEY)
					.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID)
					.put("event_id", EventEdgeApplication.EVENT_ID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("verifyEmail", obj);
	}

	public static JSONObject getEmails() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("app_version", EventEdgeApplication.versionName)
					.put("pkg_nm", EventEdgeApplication.PACKAGE_NAME)
					.put("primary_email", EventPreferenceUtil.getPreference("user_email", "-1"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("getEmails", obj);
	}

	public static JSONObject getAdminFields(String accessToken) throws JSONRPCException {
		// The base object uses the current EventEdgeApplication.EVENT_ID, while the options marker
		// comes from the event-less getModified overload.
		JSONObject obj = getEERequestJSONObject();
		try {
			obj.put("access_token", accessToken).put("acnt_profile_admin_fields_options",
					CommonsDAO.getModified("acnt_profile_admin_fields_options"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("syncProfileFields", obj);
	}

	public static JSONObject syncAllProfile(final String eventId) throws JSONRPCException {
		// The same "profileid" preference is read again in getEERequestJSONObject, so both see the
		// same value.
		final String profileId = EventPreferenceUtil.getPreference("profileid", eventId);
		JSONObject obj = getEERequestJSONObject(eventId);
		try {
			// For each local table, the value CommonsDAO.getModified reports is sent under a key
			// the server recognises. Because the catch is broad, one failing put stops the chain,
			// and the request goes out without the later keys.
			obj.put("profile", CommonsDAO.getModified("acnt_profiles", eventId))
					.put("acnt_profile_admin_fields_options",
							CommonsDAO.getModified("acnt_profile_admin_fields_options", eventId))
					.put("contacts", CommonsDAO.getModified("acnt_profile_contacts", eventId))
					.put("admin_fields_data",
							CommonsDAO.getModified("acnt_profile_admin_fields_data", eventId))
					.put("acnt_profile_fields_settings",
							CommonsDAO.getModified("acnt_profile_fields_settings", eventId))
					.put("my_attendee_groups", CommonsDAO.getModified("my_attendee_groups", eventId));
			// Feature 41 gates the geofencing key. Its value is a stored string that falls back to
			// Constants.EMPTY_DATE_STR when nothing is stored.
			if (CommonsDAO.hasFeature(41)) {
				obj.put("event_geofencing_users",
						EventPreferenceUtil.getString("event_geofencing_users", eventId,
								Constants.EMPTY_DATE_STR));
			}
			// Chat messages are included only when feature 9 is on.
			if (CommonsDAO.hasFeature(9)) {
				obj.put("event_chat_messages",
						CommonsDAO.getModified("event_chat_messages", eventId));
			}
			if (!TextUtils.isEmpty(profileId)) {
				// profile_id overwrites the identical value already put by getEERequestJSONObject.
				// Permissions and private records go only when a profile id is stored.
				obj.put("profile_id", profileId).put("permissions",
						CommonsDAO.getModified("acnt_profile_permissions", eventId));
				obj.put("private_records", (CommonsDAO.getModified("app_user", eventId)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("syncAllProfileInfo", obj);
	}

	public static JSONObject syncMessages(String eventId) throws JSONRPCException {
		JSONObject obj = getEERequestJSONObject(eventId);
		try {
			// This reuses syncAllProfileInfo with a narrower body that holds only chat messages
			// and private records.
			obj.put("event_chat_messages", CommonsDAO.getModified("event_chat_messages", eventId))
					.put("private_records", (CommonsDAO.getModified("app_user", eventId)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("syncAllProfileInfo", obj);
	}

	static JSONObject syncPrivateRecords(String eventId) throws JSONRPCException {
		JSONObject obj = getEERequestJSONObject(eventId);
		try {
			// This is the narrowest use of syncAllProfileInfo: only private records on top of the
			// base fields.
			obj.put("private_records", (CommonsDAO.getModified("app_user", eventId)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("syncAllProfileInfo", obj);
	}

	/**
	 * Each key is put only when its value is non-empty, so the server sees a key missing rather
	 * than an empty string. For example, with no stored profile id the body has no profile_id at
	 * all.
	 */
	public static JSONObject getEERequestJSONObject(String eventId) {
		JSONObject obj = new JSONObject();

		try {
			if (!TextUtils.isEmpty(EventEdgeApplication.versionName))
				obj.put("app_version", EventEdgeApplication.versionName);

			if (!TextUtils.isEmpty(EventEdgeApplication.DEVICE_KEY))
				obj.put("device_key", EventEdgeApplication.DEVICE_KEY);

			if (!TextUtils.isEmpty(EventEdgeApplication.APP_DEVICE_ID))
				obj.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID);

			if (!TextUtils.isEmpty(eventId)) {
				obj.put("event_id", eventId);

			}

			String profielId = EventPreferenceUtil.getPreference("profileid", eventId);
			if (!TextUtils.isEmpty(profielId)) {
				obj.put("profile_id", profielId);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static JSONObject getEERequestJSONObject() {
		// Uses the event currently held in EventEdgeApplication.EVENT_ID.
		return getEERequestJSONObject(EventEdgeApplication.EVENT_ID);
	}

	public static JSONObject setPermission(String for_id, String permission_id, boolean setBlock) {
		JSONObject obj = getEERequestJSONObject();

		try {
			obj.put("for_profile_id", for_id).put("fk_permission_id", permission_id);
			// The boolean is sent as an integer: 1 blocks and 0 unblocks.
			if (setBlock) {
				obj.put("block", 1);
			} else {
				obj.put("block", 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("setPermission", obj);
	}

	/**
	 * Unlike most methods here, this posts to the separate image upload endpoint and lets
	 * JSONRPCException reach the caller. It returns the result's text, or "" when the result is
	 * null or empty.
	 */
	static String imageUpload(Context context, String pic, String profileId, String deviceKey) throws JSONRPCException {
		JSONObject obj = new JSONObject();
		String imageName = "";
		try {
			obj.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID)
					.put("event_id", EventEdgeApplication.EVENT_ID).put("device_key", deviceKey).put("pic", pic);
			if (!TextUtils.isEmpty(profileId)) {
				obj.put("profile_id", profileId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONRPCClient jsonClient = AccountsAPI
				.getJSONRPCClient(UrlUtil.EE_BASE_URL + "webservices/account/imageupload.php");
		Object object = jsonClient.call("imageUpload", obj);
		if (object != null && object.toString().length() > 0) {
			imageName = object.toString();
		}

		return imageName;
	}

	public static JSONObject registerDevice(Context context, String eventID, String email) {
		JSONObject reqObj = new JSONObject();

		try {
			// platform is fixed at "1", and os_version is the numeric API level. The push id comes
			// from the stored "userIdPush" string, defaulting to "".
			reqObj.put("event_id", eventID).put("app_version", EventEdgeApplication.versionName).put("platform", "1")
					.put("os_version", android.os.Build.VERSION.SDK_INT)
					.put("name", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
					.put("udid", DeviceUtil.getUDID(context))
					.put("apid", SharedPreferenceUtil.getString("userIdPush", ""));
			// Pre-login apps always send email, even if it is empty. Other login types send it
			// only when present.
			if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
				reqObj.put("email", email);
				reqObj.put("app_login", Constants.Api.SignUp.APP_LOGIN_PRE);
			} else {
				if (!TextUtils.isEmpty(email)) {
					reqObj.put("email", email);
				}
				reqObj.put("app_login", Constants.Api.SignUp.APP_LOGIN_POST);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("registerDeviceMultiple", reqObj);
	}

	public static String makeNewConnectionRequest(String myProfileId, String friendProfileId) {
		JSONObject reqObj = getEERequestJSONObject();
		try {
			// The request is not sent directly: it is queued for the acnt_my_connections table
			// under connectionRequest, with method "I". It always returns null.
			reqObj.put("my_profile_id", myProfileId).put("friend_profile_id", friendProfileId).put("method", "I");
		} catch (Exception e) {
			e.printStackTrace();
		}

		HashMap<String, String> map = new HashMap<String, String>();
		// The analytics event records the sender's profile id and is logged to both Flurry and
		// AnalyticsUtil.
		map.put("RequestDetail", myProfileId);
		FlurryAgent.logEvent("RequestNum", map);
		AnalyticsUtil.logEvent("RequestNum", map);
		QueueDAO.addToQueue(reqObj, "acnt_my_connections", "connectionRequest");
		return null;
	}

	public static JSONObject connectViaCode(String code, String method, String myProfileId) {
		// The body is built by getConnectViaCodeRequest and sent at once as connectionRequest,
		// with the caller choosing the method value.
		return getResponseFromWebservice("connectionRequest", getConnectViaCodeRequest(code, method, myProfileId));
	}

	public static JSONObject getConnectViaCodeRequest(String code, String method, String myProfileId) {
		JSONObject reqObj = getEERequestJSONObject();
		try {
			reqObj.put("code", code).put("my_profile_id", myProfileId).put("method", method);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reqObj;
	}

	public static JSONObject registerApID(String appId, String eventId) {
		JSONObject obj = getEERequestJSONObject(eventId);
		try {
			// Targets the given event instead of the current one, and adds the package name.
			obj.put("apid", appId).put("pkg_nm", EventEdgeApplication.PACKAGE_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return getResponseFromWebservice("registerAPID", obj);
	}

	public static JSONObject syncChatInfo(String myProfileId, String dateTime) {
		JSONObject reqObj = AccountsAPI.getEERequestJSONObject();
		try {
			// profile_id is overwritten with the given id, and "modified" carries the caller's
			// date string unchanged.
			reqObj.put("profile_id", myProfileId).put("modified", dateTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("syncChatInfo", reqObj);
	}

	public static JSONObject sendChat(String myProfileId, String toProfileId, String msgString) {
		JSONObject reqObj = AccountsAPI.getEERequestJSONObject();
		try {
			reqObj.put("profile_id", myProfileId).put("to_profile_id", toProfileId).put("msg", msgString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("sendChat", reqObj);
	}

	/**
	 * Updates the status of a connection
	 * 
	 * @param async
	 *            - if true, the request is added to the queue instead of
	 *            calling the webservice directly
	 */
	public static JSONObject updateConnectionStatus(String friendProfileId, String status, boolean async) {
		// Returns the server response only for a synchronous call made while
		// EventEdgeApplication.PROFILE_ID is set. It returns null when queued, when no profile id
		// is set, or after an exception.
		try {
			String myProfileId = EventEdgeApplication.PROFILE_ID;
			if (!TextUtils.isEmpty(myProfileId)) {
				JSONObject object = getEERequestJSONObject();
				object.put("friend_profile_id", friendProfileId).put("my_profile_id", myProfileId).put("status",
						status);

				if (!async) {
					return getResponseFromWebservice("connectionReply", object);
				} else {
					// Asynchronous replies are queued for the acnt_my_connections table under
					// connectionReply.
					QueueDAO.addToQueue(object, "acnt_my_connections", "connectionReply");
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static JSONObject getEvents() throws JSONRPCException {
		// The base object is not used because no event is chosen yet. Change dates for
		// event_master and event_error_messages are sent with the stored user email.
		JSONObject reqObj = new JSONObject();
		try {
			reqObj.put("app_version", EventEdgeApplication.versionName)
					.put("event_master", CommonsDAO.getChangeDate("event_master"))
					.put("email", EventPreferenceUtil.getPreference("user_email", "-1"))
					.put("event_error_messages", CommonsDAO.getChangeDate("event_error_messages"))
					.put("pkg_nm", EventEdgeApplication.PACKAGE_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResponseFromWebservice("getUpdatesBeforeAppStarts", reqObj);
	}

	public static void postFavorite(String fk_feature_id, String row_id, int status, String method) {
		JSONObject reqObj = getEERequestJSONObject();
		try {
			// Favorites are always queued, never sent directly. The table is event_favorites and
			// the remote method is supplied by the caller.
			reqObj.put("feature_id", fk_feature_id).put("row_id", row_id).put("fav_sts", status);
			QueueDAO.addToQueue(reqObj, "event_favorites", method);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static JSONObject registerSnowShoe(String showShoeId) {
		JSONObject obj = getEERequestJSONObject();
		try {
			// The id is sent under the key "snow_show_id".
			obj.put("snow_show_id", showShoeId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return getResponseFromWebservice("snowshowRegister", obj);
	}

	public static JSONObject postBeacons(String inRoomBeacon) throws JSONRPCException {
		// only posted when a profile id is known
		JSONObject jsonObj = null;
		try {
			String myProfileId = EventEdgeApplication.PROFILE_ID;
			if (!TextUtils.isEmpty(myProfileId)) {
				JSONObject object = new JSONObject();
				object.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID).put("event_id", EventEdgeApplication.EVENT_ID).put("app_version", EventEdgeApplication.versionName).put("device_key", EventEdgeApplication.DEVICE_KEY)
						.put("profile_id", EventEdgeApplication.PROFILE_ID)
						.put("beacon_id", inRoomBeacon).put("time", ScheduleDAO.getEventCurrentTime());

				// This calls the client directly rather than through getResponseFromWebservice.
				// Any failure is printed and null is returned, with no {"code":-1} fallback.
				jsonObj = (JSONObject) getJSONRPCClient().call("trackBeaconAttendee", object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	public static JSONObject postHelp(Context context, String name, String email, String phone, String desc,
			String appName, boolean includeOsVersion) {
		JSONObject obj = getEERequestJSONObject();
		try {
			// posted_date is the current device time formatted by DateUtil.getDBDate.
			obj.put("app", appName).put("email", email).put("name", name).put("message", desc).put("phone", phone)
					.put("posted_date", DateUtil.getDBDate(new Date()));
			// When requested, the body also gets the network type, platform "1" and the OS release
			// string such as "9".
			if (includeOsVersion) {
				obj.put("connection_type", NetworkUtil.getNetworkType(context));
				obj.put("platform", "1");
				obj.put("os_version", Build.VERSION.RELEASE + "");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return getResponseFromWebservice("postHelp", obj);
	}

	public static void addMessageReadRequestToQueue(String id) {
		// Nothing is queued unless a profile id is set. The read notice carries the server's
		// current time as post_time and is queued as notifyBeacon on event_chat_messages.
		if (!TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID)) {
			JSONObject object = getEERequestJSONObject();
			try {
				object.put("post_time", ScheduleDAO.getServerCurrentTime()).put("connection_id", id);
				QueueDAO.addToQueue(object, "event_chat_messages", "notifyBeacon");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
