package com.ralnevel.android.eventedge.util;

import android.graphics.Typeface;

import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.util.HashMap;

/**
 * Loads typefaces from the app's assets once and keeps them.
 */
public class FontManager {

    private static FontManager instance;

    private final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    public static synchronized FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /** The typeface of the asset file (path as given, else under fonts/). */
    public synchronized Typeface getFont(String assetPath) {
        Typeface typeface = fonts.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(EventEdgeApplication.context.getAssets(), assetPath);
            } catch (RuntimeException e) {
                typeface = Typeface.createFromAsset(EventEdgeApplication.context.getAssets(), "fonts/" + assetPath);
            }
            fonts.put(assetPath, typeface);
        }
        return typeface;
    }
}
