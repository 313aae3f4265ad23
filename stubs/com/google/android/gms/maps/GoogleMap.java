package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for Google Maps' GoogleMap (play-services-maps; Maps only works through Google Play
 * services on a device). It keeps what a map holds: markers, polygons, the camera with its zoom
 * limits and target bounds, the padding, the UI settings and the listeners. A camera move of the
 * app tells the camera listeners at once (reason REASON_DEVELOPER_ANIMATION). Bounds are fitted
 * into the map view's size, or the screen's while the view has no size yet.
 * Not in the real API: getMarkers and getPolygons (what a device would draw), and the user's
 * gestures dragCameraTo and clickInfoWindow.
 */
public final class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final DisplayMetrics metrics;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f);
    private float minZoom = 2.0f;
    private float maxZoom = 21.0f;
    private LatLngBounds targetBounds;
    private final int[] padding = new int[4];
    private OnCameraIdleListener idleListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
        metrics = fragment.requireContext().getResources().getDisplayMetrics();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        maxZoom = Math.max(maxZoom, zoom);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        minZoom = Math.min(minZoom, zoom);
    }

    /** The camera's target stays inside the bounds (null lifts the limit). */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Stand-in only: the markers on the map, as a device would draw them. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Stand-in only: the polygons on the map, as a device would draw them. */
    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(polygons);
    }

    /** Stand-in only: the user drags the map until the camera points at target. */
    public void dragCameraTo(LatLng target) {
        if (uiSettings.isScrollGesturesEnabled()) {
            move(CameraUpdateFactory.newLatLng(target), OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    /** Stand-in only: the user taps the marker, which opens its info window, and then the window. */
    public void clickInfoWindow(Marker marker) {
        marker.showInfoWindow();
        if (marker.isInfoWindowShown() && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private void move(CameraUpdate update, int reason) {
        View view = fragment.getView();
        boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        int width = (laidOut ? view.getWidth() : metrics.widthPixels) - padding[0] - padding[2];
        int height = (laidOut ? view.getHeight() : metrics.heightPixels) - padding[1] - padding[3];
        CameraPosition next = update.move.from(camera, width, height, metrics.density);
        camera = new CameraPosition(clamp(next.target), Math.max(minZoom, Math.min(maxZoom, next.zoom)));
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
        if (moveListener != null) {
            moveListener.onCameraMove();
        }
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    private LatLng clamp(LatLng target) {
        if (targetBounds == null || targetBounds.contains(target)) {
            return target;
        }
        double latitude = Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, target.latitude));
        double longitude = target.longitude;
        if (!targetBounds.contains(new LatLng(latitude, longitude))) {
            double west = targetBounds.southwest.longitude;
            double east = targetBounds.northeast.longitude;
            longitude = (west - longitude + 360.0) % 360.0 < (longitude - east + 360.0) % 360.0 ? west : east;
        }
        return new LatLng(latitude, longitude);
    }
}
