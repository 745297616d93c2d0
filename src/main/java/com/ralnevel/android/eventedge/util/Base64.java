package com.ralnevel.android.eventedge.util;

/**
 * Base64 encoding, without line breaks.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
