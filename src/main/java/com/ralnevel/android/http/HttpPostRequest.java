package com.ralnevel.android.http;

import java.util.HashMap;

/**
 * An HTTP POST to run on a thread pool; the params are sent form-encoded in the body.
 */
public class HttpPostRequest extends HttpRequest {

    public HttpPostRequest(String url, HashMap<String, String> params, int action, HttpCallback callback) {
        super(url, params, action, callback, "POST");
    }

    @Override
    protected boolean sendsParamsInBody() {
        return true;
    }
}
