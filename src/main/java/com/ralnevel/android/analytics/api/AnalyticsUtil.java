/*
 * Collects named app events and posts them as JSON to an analytics server whose URLs come from
 * UrlUtil. init must succeed first: it checks the key and URLs, optionally has the server confirm
 * the key, registers the device, and only then stores key, event id and device id and sets
 * initialised. Until then logEvent and endSession return at once. Events gather in one shared
 * array under the class lock. The 50th event or endSession moves that array into an upload body,
 * starts a fresh array and posts the body on a new thread.
 */
package com.ralnevel.android.analytics.api;

import android.content.Context;
import android.os.Build;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.http.HttpURLConnectionUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The app's analytics client. init verifies the app key and registers the device with the
 * analytics server the config names; events logged during a session are collected and uploaded
 * when the session ends (or when many have gathered). Before init, logging does nothing.
 */
public class AnalyticsUtil {

    /**
     * Pending event count that triggers an upload without waiting for the session to end: the
     * append that brings the array to 50 sends all 50.
     */
    private static final int UPLOAD_BATCH = 50;

    private static String appKey;
    private static String eventId;
    private static String udid;
    private static boolean initialised;
    private static long sessionStart;
    /**
     * Events waiting for upload, each {name, ts in seconds, optional params}; guarded by the class
     * lock and replaced, not cleared, after each hand-off.
     */
    private static JSONArray events = new JSONArray();

    /**
     * Blocking (network): call it off the main thread.
     *
     * @param verifyKey whether to have the server confirm the app key first
     */
    public static void init(Context context, String key, boolean verifyKey, String event) throws AnalyticsException {
        if (key == null || key.length() == 0) {
            throw new AnalyticsException("No analytics app key");
        }
        if (UrlUtil.ANALYTICS_REG_URL == null || UrlUtil.ANALYTICS_UPLOAD_URL == null) {
            throw new AnalyticsException("No analytics server configured");
        }
        String deviceId = DeviceUtil.getUDID(context);
        try {
            JSONObject body = new JSONObject().put("app_key", key);
            // The same body object is reused, so registration sends app_key along with the fields
            // added below.
            if (verifyKey && !isOk(post(UrlUtil.ANALYTICS_VERIFY_KEY_URL, body))) {
                throw new AnalyticsException("Analytics app key refused");
            }
            body.put("event_id", event).put("udid", deviceId).put("platform", "android")
                    .put("os_version", String.valueOf(Build.VERSION.SDK_INT))
                    .put("app_version", EventEdgeApplication.versionName);
            if (!isOk(post(UrlUtil.ANALYTICS_REG_URL, body))) {
                throw new AnalyticsException("Analytics registration refused");
            }
        } catch (IOException e) {
            throw new AnalyticsException("Analytics server not reachable", e);
        } catch (JSONException e) {
            throw new AnalyticsException("Bad analytics reply", e);
        }
        // State is published only after both requests succeeded, so a failed init leaves logging
        // switched off; the lock matches the synchronized methods that read these fields.
        synchronized (AnalyticsUtil.class) {
            appKey = key;
            eventId = event;
            udid = deviceId;
            initialised = true;
        }
    }

    public static synchronized void startSession(Context context) {
        sessionStart = System.currentTimeMillis();
    }

    /** Ends the session and uploads its events in the background. */
    public static synchronized void endSession(Context context) {
        if (!initialised) {
            return;
        }
        uploadInBackground(true);
        // Zero marks no open session; an endSession without an earlier startSession reports start
        // 0.
        sessionStart = 0;
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static synchronized void logEvent(String name, Map<String, String> params) {
        if (!initialised) {
            return;
        }
        try {
            JSONObject event = new JSONObject().put("name", name).put("ts", System.currentTimeMillis() / 1000);
            if (params != null) {
                event.put("params", new JSONObject(params));
            }
            events.put(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (events.length() >= UPLOAD_BATCH) {
            uploadInBackground(false);
        }
    }

    /** Hands the collected events to a background upload; they are dropped if it fails. */
    private static void uploadInBackground(boolean sessionEnded) {
        final JSONObject body = new JSONObject();
        try {
            body.put("app_key", appKey).put("event_id", eventId).put("udid", udid).put("events", events);
            if (sessionEnded) {
                // Session times go out in seconds, e.g. a start of 90500 ms is sent as 90.
                body.put("session", new JSONObject().put("start", sessionStart / 1000)
                        .put("end", System.currentTimeMillis() / 1000));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Replacing rather than clearing matters: body still refers to the old array, which the
        // thread below serialises later.
        events = new JSONArray();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    post(UrlUtil.ANALYTICS_UPLOAD_URL, body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static boolean isOk(String reply) {
        try {
            // optInt gives 0 for a missing code, so a reply without code 200, or one that is not
            // JSON, counts as refused.
            return new JSONObject(reply).optInt("code") == 200;
        } catch (JSONException e) {
            return false;
        }
    }

    private static String post(String url, JSONObject body) throws IOException {
        HttpURLConnection connection = HttpURLConnectionUtility.createConnection(new URL(url));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Status 400 and above is read from the error stream so the server's reply still
            // reaches isOk; a null stream yields an empty string.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
