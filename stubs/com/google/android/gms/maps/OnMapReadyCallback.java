// Stand-in for Google Maps (com.google.android.gms.maps; the served play-services-maps 17+ is
// androidx-only and lacks getMap()).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
