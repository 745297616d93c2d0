// Stand-in for android-json-rpc (org.alexd.jsonrpc; not served by any registry here).
// A JSON-RPC client over HTTP POST (HttpURLConnection, org.json): sends
// {"id":n,"method":m,"params":[...],"jsonrpc":"2.0"} and returns the reply's "result";
// an "error" member in the reply is thrown as a JSONRPCException carrying its JSON text.
package org.alexd.jsonrpc;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class JSONRPCClient {

    private static final String TAG = "JSONRPCClient";
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final String mUri;
    private final JSONRPCParams.Versions mVersion;
    private boolean mDebug;
    private int mConnectionTimeout = 15000;
    private int mSoTimeout = 15000;

    protected JSONRPCClient(String uri, JSONRPCParams.Versions version) {
        mUri = uri;
        mVersion = version;
    }

    public static JSONRPCClient create(String uri, JSONRPCParams.Versions version) {
        return new JSONRPCClient(uri, version);
    }

    public static JSONRPCClient create(String uri) {
        return create(uri, JSONRPCParams.Versions.VERSION_1);
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public boolean isDebug() {
        return mDebug;
    }

    /** Milliseconds to wait for the connection. */
    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    /** Milliseconds to wait for data on the open connection. */
    public void setSoTimeout(int soTimeout) {
        mSoTimeout = soTimeout;
    }

    public int getSoTimeout() {
        return mSoTimeout;
    }

    /** Calls method with positional params; returns the result (null for a JSON null). */
    public Object call(String method, Object... params) throws JSONRPCException {
        JSONObject request = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            if (params != null) {
                for (Object param : params) {
                    array.put(param == null ? JSONObject.NULL : param);
                }
            }
            request.put("id", NEXT_ID.getAndIncrement());
            request.put("method", method);
            request.put("params", array);
            if (mVersion == JSONRPCParams.Versions.VERSION_2) {
                request.put("jsonrpc", "2.0");
            }
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON request", e);
        }
        JSONObject response = doRequest(request);
        Object error = response.opt("error");
        if (error != null && error != JSONObject.NULL) {
            throw new JSONRPCException(error.toString());
        }
        if (!response.has("result")) {
            throw new JSONRPCException("Invalid JSON-RPC response: no result");
        }
        Object result = response.opt("result");
        return result == JSONObject.NULL ? null : result;
    }

    private JSONObject doRequest(JSONObject request) throws JSONRPCException {
        String body = request.toString();
        if (mDebug) {
            Log.d(TAG, "Request: " + body);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUri).openConnection();
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mSoTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : read(in);
            if (mDebug) {
                Log.d(TAG, "Response (" + status + "): " + text);
            }
            if (status < 200 || status > 299) {
                throw new JSONRPCException("HTTP error " + status);
            }
            Object parsed = new JSONTokener(text).nextValue();
            if (!(parsed instanceof JSONObject)) {
                throw new JSONRPCException("Invalid JSON response");
            }
            return (JSONObject) parsed;
        } catch (IOException e) {
            throw new JSONRPCException("IO error", e);
        } catch (JSONException e) {
            throw new JSONRPCException("Invalid JSON response", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
