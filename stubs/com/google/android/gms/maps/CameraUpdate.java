// Stand-in for Google Maps (com.google.android.gms.maps; the served play-services-maps 17+ is
// androidx-only and lacks getMap()).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A change of the camera, applied to where it is now. */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current);
}
