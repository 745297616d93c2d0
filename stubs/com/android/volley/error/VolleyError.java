// Stand-in for VolleyPlus (com.android.volley.error; not served by any registry here).
package com.android.volley.error;

/** Failure of an image request: an HTTP status other than 2xx, an I/O error or undecodable data. */
public class VolleyError extends Exception {

    public VolleyError() {
    }

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
    }
}
