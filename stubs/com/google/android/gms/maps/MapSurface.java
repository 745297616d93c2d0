// Stand-in for Google Maps (com.google.android.gms.maps; the served play-services-maps 17+ is
// androidx-only and lacks getMap()). The view of a GoogleMap: a blank
// background with the markers as pins (or their icons), the info window of the chosen marker
// above it, optional zoom buttons; taps pick markers, drags pan the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

final class MapSurface extends FrameLayout {

    private final GoogleMap map;
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final float density;
    private final int touchSlop;
    private FrameLayout infoWindow;
    private Marker infoWindowMarker;
    private LinearLayout zoomControls;
    private float downX;
    private float downY;
    private boolean dragging;
    private CameraPosition dragStart;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        gridPaint.setColor(Color.rgb(0xD0, 0xCC, 0xC0));
        gridPaint.setStrokeWidth(1);
        map.attach(this);
        updateControls();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0) {
            positionInfoWindow();
            map.onSurfaceLaidOut();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A plain grid of 64 dp squares stands in for the map tiles the real view draws.
        float step = 64 * density;
        for (float x = 0; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (float y = 0; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
        Projection projection = map.getProjection();
        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon().getBitmap(getContext());
            if (icon != null) {
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
            } else {
                // The default marker is a circle on a short stem in the descriptor's hue, not the
                // real map's teardrop pin.
                pinPaint.setColor(Color.HSVToColor(new float[]{marker.getIcon().getHue(), 0.9f, 0.9f}));
                canvas.drawCircle(p.x, p.y - 12 * density, 8 * density, pinPaint);
                canvas.drawLine(p.x, p.y - 4 * density, p.x, p.y, pinPaint);
            }
        }
    }

    /** The marker drawn under (x, y), topmost first; null if none. */
    Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        List<Marker> markers = map.getMarkers();
        // Hit testing uses a fixed box around the point whatever the icon's size, where the real
        // map tests against the marker's image.
        float reach = 24 * density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            // a pin stands above its point
            if (Math.abs(x - p.x) <= reach && y <= p.y + reach / 2 && y >= p.y - 2 * reach) {
                return marker;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                dragStart = map.getCameraPosition();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Only a one-finger drag pans; pinch zoom, rotation, tilt and double-tap zoom,
                // which the real map handles, do nothing here.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    Projection start = new Projection(dragStart, getWidth(), getHeight(), density);
                    LatLng target = start.fromScreenLocation(
                            new Point((int) (getWidth() / 2f - dx), (int) (getHeight() / 2f - dy)));
                    map.setCamera(new CameraPosition(target, dragStart.zoom, dragStart.tilt, dragStart.bearing));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    Marker marker = markerAt(event.getX(), event.getY());
                    if (marker != null) {
                        map.onMarkerTapped(marker);
                    } else {
                        map.onMapTapped(new Point((int) event.getX(), (int) event.getY()));
                    }
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View content = null;
        boolean framed = true;
        if (adapter != null) {
            content = adapter.getInfoWindow(marker);
            if (content != null) {
                framed = false;
            } else {
                content = adapter.getInfoContents(marker);
            }
        }
        // With no title and no snippet this still shows an empty white box, whereas the real map
        // shows no default info window for such a marker.
        if (content == null) {
            TextView text = new TextView(getContext());
            StringBuilder sb = new StringBuilder();
            if (marker.getTitle() != null) {
                sb.append(marker.getTitle());
            }
            if (marker.getSnippet() != null) {
                sb.append(sb.length() > 0 ? "\n" : "").append(marker.getSnippet());
            }
            text.setText(sb);
            text.setTextColor(Color.BLACK);
            content = text;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        // the window is one picture to the user: any tap on it is a tap on the window
        infoWindow = new FrameLayout(getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        if (framed) {
            infoWindow.setBackground(new ColorDrawable(Color.WHITE));
            int pad = (int) (8 * density);
            infoWindow.setPadding(pad, pad, pad, pad);
        }
        infoWindow.addView(content);
        infoWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onInfoWindowTapped(marker);
            }
        });
        infoWindowMarker = marker;
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        positionInfoWindow();
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            infoWindow.removeAllViews();
            removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    /** Places the info window centred above its marker's pin. */
    void positionInfoWindow() {
        if (infoWindow == null || infoWindowMarker == null) {
            return;
        }
        final View window = infoWindow;
        final Marker marker = infoWindowMarker;
        window.post(new Runnable() {
            @Override
            public void run() {
                Point p = map.getProjection().toScreenLocation(marker.getPosition());
                window.setTranslationX(p.x - window.getWidth() / 2f);
                window.setTranslationY(p.y - 28 * density - window.getHeight());
            }
        });
    }

    void updateControls() {
        if (map.getUiSettings().isZoomControlsEnabled()) {
            if (zoomControls == null) {
                zoomControls = new LinearLayout(getContext());
                zoomControls.setOrientation(LinearLayout.VERTICAL);
                zoomControls.addView(zoomButton("+", 1));
                zoomControls.addView(zoomButton("-", -1));
                addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.END));
            }
        } else if (zoomControls != null) {
            removeView(zoomControls);
            zoomControls = null;
        }
    }

    private Button zoomButton(String label, final int amount) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.animateCamera(CameraUpdateFactory.zoomBy(amount));
            }
        });
        return button;
    }
}
