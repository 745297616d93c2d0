// Stand-in for Google Maps (com.google.android.gms.maps; the served play-services-maps 17+ is
// androidx-only and lacks getMap()). The map keeps its markers and camera,
// draws the markers on a blank background, and calls the listeners the way the real map does:
// a tap on a marker asks OnMarkerClickListener, and unless it consumes the tap, centres on the
// marker and opens its info window (from the InfoWindowAdapter); a tap on the info window calls
// OnInfoWindowClickListener; every camera move ends with OnCameraChangeListener.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings(this);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private int nextMarkerId;
    private Marker infoWindowMarker;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private boolean loaded;

    private MapSurface surface;

    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void showInfoWindow(Marker marker) {
            infoWindowMarker = marker;
            if (surface != null) {
                surface.showInfoWindow(marker);
            }
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                if (surface != null) {
                    surface.hideInfoWindow();
                }
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }

        @Override
        public void remove(Marker marker) {
            hideInfoWindow(marker);
            markers.remove(marker);
            invalidate();
        }

        @Override
        public void invalidate() {
            if (surface != null) {
                surface.invalidate();
            }
        }
    };

    GoogleMap() {
    }

    void attach(MapSurface mapSurface) {
        surface = mapSurface;
    }

    /** The surface has its size: the map is loaded. */
    void onSurfaceLaidOut() {
        // Loaded here means the first layout with a nonzero size, since there are no tiles to wait
        // for, as the real map does before calling OnMapLoadedCallback.
        if (!loaded) {
            loaded = true;
            final OnMapLoadedCallback callback = onMapLoadedCallback;
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMapLoaded();
                    }
                });
            }
            notifyCameraChange();
        }
    }

    void onUiSettingsChanged() {
        if (surface != null) {
            surface.updateControls();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (nextMarkerId++), options, markerHost);
        markers.add(marker);
        markerHost.invalidate();
        return marker;
    }

    /** Markers in drawing order (last on top). */
    List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public void clear() {
        if (infoWindowMarker != null) {
            markerHost.hideInfoWindow(infoWindowMarker);
        }
        markers.clear();
        markerHost.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera));
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps straight to the new camera with no animation, unlike the real map, which moves the
        // camera over time.
        moveCamera(update);
    }

    void setCamera(CameraPosition position) {
        // Zoom is clamped to a fixed 2 to 21 everywhere, whereas the real map's limits vary with
        // map type and place.
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        if (surface != null) {
            surface.invalidate();
            surface.positionInfoWindow();
        }
        notifyCameraChange();
    }

    private void notifyCameraChange() {
        final OnCameraChangeListener listener = onCameraChangeListener;
        final CameraPosition position = camera;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(position);
                }
            });
        }
    }

    public Projection getProjection() {
        float density = surface != null ? surface.getResources().getDisplayMetrics().density : 1f;
        int width = surface != null ? surface.getWidth() : 0;
        int height = surface != null ? surface.getHeight() : 0;
        return new Projection(camera, width, height, density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        // Only stored: every type draws the same blank grid, while the real map changes its tiles.
        mapType = type;
        markerHost.invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: no location dot is drawn and no location permission is checked, while the
        // real map throws without one.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    /** A tap on the marker (from the surface, or a test through the marker's screen point). */
    void onMarkerTapped(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            markerHost.showInfoWindow(marker);
            setCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
        }
    }

    void onInfoWindowTapped(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    void onMapTapped(Point point) {
        if (infoWindowMarker != null) {
            markerHost.hideInfoWindow(infoWindowMarker);
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(getProjection().fromScreenLocation(point));
        }
    }
}
