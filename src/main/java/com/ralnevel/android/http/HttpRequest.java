/*
 * Runs one HTTP request as a Runnable. run calls execute, which adds the params to the query
 * string, or form-encodes them into the body when sendsParamsInBody returns true, and opens the
 * connection through HttpURLConnectionUtility.createConnection. It then reads the whole reply as
 * UTF-8 and passes it with the action code to the callback. Subclasses pick the method through the
 * package-private constructor.
 */
package com.ralnevel.android.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP GET to run on a thread pool; the params go into the query string. The body is handed
 * to the callback, or null when the request fails.
 */
public class HttpRequest implements Runnable {

    protected final String url;
    protected final HashMap<String, String> params;
    protected final int action;
    protected final HttpCallback callback;
    private final String method;

    public HttpRequest(String url, HashMap<String, String> params, int action, HttpCallback callback) {
        this(url, params, action, callback, "GET");
    }

    HttpRequest(String url, HashMap<String, String> params, int action, HttpCallback callback, String method) {
        this.url = url;
        this.params = params;
        this.action = action;
        this.callback = callback;
        this.method = method;
    }

    @Override
    public void run() {
        // Stays null when execute throws, so the callback gets null for any failure and the body
        // text, possibly empty, otherwise.
        String response = null;
        try {
            response = execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callback != null) {
            callback.onResponse(response, action);
        }
    }

    /** Sends the request; the query string carries the params unless the body does. */
    protected String execute() throws Exception {
        String target = url;
        if (!sendsParamsInBody() && params != null && !params.isEmpty()) {
            target += (url.contains("?") ? "&" : "?") + encodeParams(params);
        }
        HttpURLConnection connection = HttpURLConnectionUtility.createConnection(new URL(target));
        connection.setRequestMethod(method);
        if (sendsParamsInBody()) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = (params != null ? encodeParams(params) : "").getBytes("UTF-8");
            // The length is the byte count of the UTF-8 encoding, not the string length, so it is
            // taken from the encoded array.
            connection.setFixedLengthStreamingMode(body.length);
            connection.getOutputStream().write(body);
            connection.getOutputStream().close();
        }
        int code = connection.getResponseCode();
        // A status of 400 or more is read from the error stream, so callers still get the server's
        // error text.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            // An empty string rather than null, so the callback can tell a reply with no body from
            // a failed request.
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    protected boolean sendsParamsInBody() {
        return false;
    }

    /**
     * Pairs come in HashMap iteration order, not insertion order; a null value is sent empty, so
     * {a: null} gives "a=".
     */
    static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
