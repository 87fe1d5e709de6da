// Stand-in for the maps GoogleMap: keeps its markers, circles, camera and listeners, routes marker
// clicks to them, and draws the markers and circles plainly (Web Mercator) on the fragment's view.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean idlePending;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMarkerDragListener markerDragListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private Location myLocation;

    GoogleMap(View view) {
        this.view = view;
    }

    // --- Web Mercator: world coordinates 0..1, x eastwards from 180W, y southwards from 85N ---
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double latitudeOf(double y) {
        return 90.0 - 360.0 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
    }

    static double longitudeOf(double x) {
        return x * 360.0 - 180.0;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** The view's size, or the screen's while the view is not laid out. */
    int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    // --- camera ---
    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * This stub jumps to the new position at once with one idle callback, where the real map
     * animates over time.
     */
    public void animateCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Moves at once, tells the move-started listener, and tells the idle listener on the main looper. */
    private void move(CameraUpdate update, int reason) {
        camera = update.apply(camera, this);
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
        view.invalidate();
        if (!idlePending) {
            idlePending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    idlePending = false;
                    if (idleListener != null) {
                        idleListener.onCameraIdle();
                    }
                }
            });
        }
    }

    /**
     * Ignored in this stub; the real map insets its controls by the padding and shifts the
     * camera's centre with it.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    // --- markers and circles ---
    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        view.invalidate();
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options);
        circles.add(c);
        view.invalidate();
        return c;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        view.invalidate();
    }

    /** Stand-in only: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Stand-in only: a tap on a marker. The click listener gets it; unless it returns true, the map
     * does what a map does by default: it moves the camera to the marker.
     */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        // The real map's default click also opens the marker's info window; this stub only centres
        // the camera on the marker.
        move(CameraUpdateFactory.newLatLng(marker.getPosition()), OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }

    /** Stand-in only: a tap on a marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Stand-in only: the user drags a draggable marker to a new position. */
    public void performMarkerDrag(Marker marker, LatLng to) {
        // A real drag reports onMarkerDrag many times while the finger moves; this stub sends
        // start, one drag and end back to back.
        if (!marker.isDraggable()) {
            return;
        }
        if (markerDragListener != null) {
            markerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(to);
        view.invalidate();
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    /** Stand-in only: a pan by the user; the camera moves by the given pixels. */
    public void performGesture(float dxPx, float dyPx) {
        final double scale = 256 * density() * Math.pow(2, camera.zoom);
        final LatLng t = camera.target;
        final LatLng to = new LatLng(latitudeOf(worldY(t.latitude) + dyPx / scale), longitudeOf(worldX(t.longitude) + dxPx / scale));
        move(CameraUpdateFactory.newLatLng(to), OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /** Stand-in only: a tap on the my-location button; unless the listener returns true, the camera goes to the fix. */
    public void performMyLocationButtonClick() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (myLocation != null) {
            move(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())),
                    OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
    }

    // --- my location ---
    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            activate();
        }
    }

    /**
     * This stub checks no location permission, where the real map throws SecurityException without
     * it. With no LocationSource set it shows no location dot, where the real map falls back to
     * its own location provider.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            activate();
        } else {
            locationSource.deactivate();
        }
    }

    private void activate() {
        locationSource.activate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                myLocation = location;
                view.invalidate();
            }
        });
    }

    // --- settings and listeners ---
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The map type and the traffic, indoor and buildings layers are all ignored here; draw paints
     * the same plain background for every setting.
     */
    public void setMapType(int type) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener l) {
        idleListener = l;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) {
        moveStartedListener = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        markerClickListener = l;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
        infoWindowClickListener = l;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) {
        myLocationButtonClickListener = l;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener l) {
        markerDragListener = l;
    }

    // --- drawing ---
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * This stub draws no map tiles, only a flat background with the circles, the markers and the
     * location dot on top.
     */
    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(225, 232, 220));
        double scale = 256 * density() * Math.pow(2, camera.zoom);
        double cx = worldX(camera.target.longitude), cy = worldY(camera.target.latitude);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density());
        paint.setColor(Color.DKGRAY);
        for (Circle c : circles) {
            float x = (float) (width() / 2.0 + (worldX(c.getCenter().longitude) - cx) * scale);
            float y = (float) (height() / 2.0 + (worldY(c.getCenter().latitude) - cy) * scale);
            // metres to world units at that latitude (earth circumference 40075 km)
            double r = c.getRadius() / (40075016.7 * Math.cos(Math.toRadians(c.getCenter().latitude))) * scale;
            canvas.drawCircle(x, y, (float) r, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : markers) {
            float x = (float) (width() / 2.0 + (worldX(m.getPosition().longitude) - cx) * scale);
            float y = (float) (height() / 2.0 + (worldY(m.getPosition().latitude) - cy) * scale);
            Bitmap b = m.getIcon() == null ? null : m.getIcon().getBitmap();
            if (b != null) {
                canvas.drawBitmap(b, x - b.getWidth() / 2f, y - b.getHeight(), null); // anchored bottom centre
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, 6 * density(), paint);
            }
        }
        if (myLocationEnabled && myLocation != null) {
            paint.setColor(Color.BLUE);
            canvas.drawCircle((float) (width() / 2.0 + (worldX(myLocation.getLongitude()) - cx) * scale),
                    (float) (height() / 2.0 + (worldY(myLocation.getLatitude()) - cy) * scale), 5 * density(), paint);
        }
    }
}
