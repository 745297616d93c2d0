package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Screen sizes, unit conversion and the device id sent to the server.
 */
public class DeviceUtil {

    /** The ABIs the PDF viewer's native library is built for. */
    private static final List<String> PDF_ABIS = Arrays.asList("armeabi", "armeabi-v7a", "arm64-v8a", "x86", "x86_64");

    public static int convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The Android id, or a random id made once and kept in the preferences when there is none. */
    public static String getUDID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = SharedPreferenceUtil.getString("udid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                SharedPreferenceUtil.putValue("udid", id);
                SharedPreferenceUtil.save();
            }
        }
        return id;
    }

    /** Whether the device runs one of the ABIs the PDF viewer supports. */
    public static boolean checkABISupported() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (PDF_ABIS.contains(abi)) {
                return true;
            }
        }
        return false;
    }
}
