package com.ralnevel.android.http;

/**
 * Receives the outcome of an HttpRequest, on the worker thread that ran it.
 */
public interface HttpCallback {

    /**
     * @param response the response body (also for an error status), or null when the request failed
     * @param action   the action code the request was created with
     */
    void onResponse(String response, int action);
}
