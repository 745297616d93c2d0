package com.ralnevel.android.http;

import java.util.HashMap;

/**
 * An HTTP DELETE to run on a thread pool; the params go into the query string.
 */
public class HttpDeleteRequest extends HttpRequest {

    public HttpDeleteRequest(String url, HashMap<String, String> params, int action, HttpCallback callback) {
        super(url, params, action, callback, "DELETE");
    }
}
