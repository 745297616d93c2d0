// Stand-in for Google Maps (com.google.android.gms.maps; the served play-services-maps 17+ is
// androidx-only and lacks getMap()).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** A marker image: a bitmap, a drawable resource, or the default pin in a hue. */
public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;
    final float hue;
    private Bitmap decoded;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The image to draw, or null for the default pin. */
    public Bitmap getBitmap(Context context) {
        if (bitmap != null) {
            return bitmap;
        }
        if (resourceId != 0 && decoded == null) {
            decoded = BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
        if (decoded != null) {
            return decoded;
        }
        return null;
    }

    public float getHue() {
        return hue;
    }
}
