package com.ralnevel.android.analytics.api;

/**
 * Analytics could not be set up (no key or URLs, key refused, server unreachable).
 */
public class AnalyticsException extends Exception {

    public AnalyticsException(String message) {
        super(message);
    }

    public AnalyticsException(String message, Throwable cause) {
        super(message, cause);
    }
}
