/*
 * Holds the app's service URLs and applies the server configuration saved in shared preferences.
 * loadURLs parses the saved JSON. From its "ee" section it sets the base URL and the app-wide
 * flags: encryption, login type, single-event mode, the current event and the app colour. It also
 * stores the sync interval, the access code and the login texts. Its "analytics" section builds
 * the analytics endpoints. serviceUrl and any other use of EE_BASE_URL depend on loadURLs having
 * run first.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtil {

    /**
     * Stays null until loadURLs finds a non-empty "ee" section; it is then set from that section's
     * "url".
     */
    public static String EE_BASE_URL = null;
    /**
     * Relative paths, unlike the absolute URLs further down.
     */
    public static final String URL_WEBSERVICES = "webservices/post/index.php";
    public static final String URL_IMG_UPLOAD = "webservices/account/imageupload.php";
    public static String QUERY_LOG_COMPRESSED = "webservices/sync/";

    public static String CONFIG_URL;
    public static String TEMPERATURE_URL = "http://free.worldweatheronline.com/feed/weather.ashx";
    public static String FORGOT_PASSWORD_URL = "http://www.partner.example/users/forgotPassword";
    public static String SOCIAL_LOGIN_URL = "http://apitest.partner.example/social/linkAccount/";
    public static String SOCIAL_LOGOUT_URL = "http://apitest.partner.example/social/linkDisconnect/";
    public static String YELP_URL = "https://api.yelp.com/";

    /**
     * Remain null, and the app key stays empty, until a config with a non-empty "analytics"
     * section is loaded.
     */
    public static String ANALYTICS_REG_URL = null;
    public static String ANALYTICS_UPLOAD_URL = null;
    public static String ANALYTICS_VERIFY_KEY_URL = null;
    public static String ANALYTICS_APP_KEY = "";

    public static String RSS_THUMB_URL = "uploads/rss/Thumbs/";
    public static String STATIC_PAGE_URL = "http://www.vendor.example/devices/";

    public static String LIVE_FEATURE_URL = "new_ee/valid_live_session.php?agenda_id=";
    public static String LIVE_FEATURE_WEB_URL = "new_ee/live/device/access_code.php?agenda_id=";

    /** The outside service a setting names: on the app's server unless the setting is a full URL. */
    public static String serviceUrl(Context context, int setting) {
        String path = context.getString(setting);
        return path.startsWith("http://") || path.startsWith("https://") ? path : EE_BASE_URL + path;
    }

    /**
     * Returns true only when the saved config has a non-empty "ee" section; the static fields and
     * app state it sets persist beyond the call.
     */
    public static boolean loadURLs(Context context) {
        boolean initSuccess = false;
        try {
            // With no saved config the empty string is not valid JSON, so a JSONException is
            // thrown, caught below, and the method returns false.
            JSONObject configJsonObject = new JSONObject(SharedPreferenceUtil.getString("server-config-data", ""));

            if (configJsonObject.length() > 0) {
                JSONObject eeJsonObject = configJsonObject.optJSONObject("ee");

                if (eeJsonObject != null && eeJsonObject.length() > 0) {

                    EE_BASE_URL = eeJsonObject.optString("url");

                    if (EventEdgeApplication.isInDebug) {
                        System.out.println(">>>>CONFIG " + eeJsonObject.toString());
                    }

                    if (eeJsonObject.has("sync_interval")) {
                        // The interval is given in minutes and stored in milliseconds, so 15
                        // becomes 900000; the default of 15 applies only when the key is present
                        // but not numeric.
                        SharedPreferenceUtil.putValue("sync_interval", eeJsonObject.optLong("sync_interval", 15) * 60000);
                        SharedPreferenceUtil.save();
                    }

                    // A missing "encryption" value counts as "0".
                    EventEdgeApplication.encrptd = CommonUtil.toBoolean(eeJsonObject.optString("encryption", "0"));

                    initSuccess = true;

                    if (eeJsonObject.has("access_code")) {
                        // An empty access code does not overwrite one already stored.
                        if (!TextUtils.isEmpty(eeJsonObject.optString("access_code"))) {
                            SharedPreferenceUtil.putValue("access_code", eeJsonObject.optString("access_code"));
                            SharedPreferenceUtil.save();
                        }
                    }

                    // Only a login_type equal to the pre-login constant selects Pre; any other
                    // value, including a missing one, selects Post.
                    if (eeJsonObject.optString("login_type").equals(Constants.Api.SignUp.APP_LOGIN_PRE))
                        EventEdgeApplication.appLoginType = Constants.AppLoginType.Pre;
                    else
                        EventEdgeApplication.appLoginType = Constants.AppLoginType.Post;

                    if (eeJsonObject.has("event_id") || eeJsonObject.has("android_event_id")) {
                        EventEdgeApplication.singleEvent = true;

                        // "event_id" takes precedence, and "android_event_id" is used only when
                        // the first is empty or missing.
                        String currentEventId = eeJsonObject.optString("event_id");
                        if (TextUtils.isEmpty(currentEventId))
                            currentEventId = eeJsonObject.optString("android_event_id");

                        String oldEventId = SharedPreferenceUtil.getString("current_event_id", null);
                        // A changed event id logs the user out of the event list before the new
                        // event is set; on first run no old id is stored, so there is no logout.
                        if (oldEventId != null && !oldEventId.equals(currentEventId)) {
                            CommonsDAO.logoutFromEventList(context);
                        }
                        EventEdgeApplication.setCurrentEvent(currentEventId);
                    } else
                        EventEdgeApplication.singleEvent = false;

                    try {
                        // A missing or unparsable colour throws, which is caught here, so the
                        // previous appColor is kept.
                        EventListActivity.appColor = Color.parseColor(eeJsonObject.optString("app_color"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // These texts are stored under event id "-1" rather than under any specific
                    // event.
                    EventPreferenceUtil.savePreference("login_text", eeJsonObject.optString("login_text"), "-1");
                    EventPreferenceUtil.savePreference("pin_text", eeJsonObject.optString("pin_text"), "-1");
                }

                JSONObject analyticsJsonObject = configJsonObject.optJSONObject("analytics");
                if (analyticsJsonObject != null && analyticsJsonObject.length() > 0) {
                    String analyticsBaseURL = analyticsJsonObject.optString("url");
                    // Each endpoint is the analytics base URL followed by a path taken from a
                    // string resource.
                    ANALYTICS_REG_URL = analyticsBaseURL + context.getString(R.string.analytics_reg_url);
                    ANALYTICS_UPLOAD_URL = analyticsBaseURL + context.getString(R.string.analytics_upload_url);
                    ANALYTICS_VERIFY_KEY_URL = analyticsBaseURL+context.getString(R.string.analytics_verify_key_url);

                    String key = analyticsJsonObject.optString("app_key");
                    if (!TextUtils.isEmpty(key))
                        ANALYTICS_APP_KEY = analyticsJsonObject.optString("app_key");
                }

                // In debug builds this runs whenever the config is non-empty, even if the "ee"
                // section is absent.
                if (EventEdgeApplication.isInDebug)
                    EventEdgeApplication.registerToParseService(context);
            }
        } catch (JSONException ex) {
        }
        return initSuccess;
    }

}
