package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stands in for Google Maps' CameraUpdateFactory (play-services-maps; Maps only works through
 * Google Play services on a device). Fitting bounds works out the zoom in the Web Mercator
 * projection of 256 dp tiles, as the real map does; bounds that do not fit the map after the
 * padding throw, as they do on a device.
 */
public final class CameraUpdateFactory {
    private static final double TILE_DP = 256.0;
    private static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(latLng, camera.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((camera, width, height, density) -> new CameraPosition(latLng, zoom));
    }

    /** Fits the bounds into the map's own size, less padding px on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((camera, width, height, density) -> fit(bounds, width, height, padding, density));
    }

    /** Fits the bounds into a map of width x height px, less padding px on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((camera, mapWidth, mapHeight, density) -> fit(bounds, width, height, padding, density));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double widthDp = (width - 2.0 * padding) / density;
        double heightDp = (height - 2.0 * padding) / density;
        if (widthDp <= 0 || heightDp <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int, int, int): "
                    + "View size is too small after padding is applied.");
        }
        double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude + 360.0) % 360.0;
        double latSpan = mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude);
        double zoom = MAX_ZOOM;
        if (lngSpan > 0) {
            zoom = Math.min(zoom, log2(widthDp * 360.0 / (TILE_DP * lngSpan)));
        }
        if (latSpan > 0) {
            zoom = Math.min(zoom, log2(heightDp * 2.0 * Math.PI / (TILE_DP * latSpan)));
        }
        return new CameraPosition(bounds.getCenter(), (float) zoom);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4.0 + Math.toRadians(latitude) / 2.0));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
