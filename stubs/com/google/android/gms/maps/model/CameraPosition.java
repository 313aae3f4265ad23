package com.google.android.gms.maps.model;

/**
 * Stands in for Google Maps' CameraPosition (play-services-maps; Maps only works through Google
 * Play services on a device): where the map's camera points and its zoom.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
