package com.google.android.gms.maps;

/**
 * Stands in for Google Maps' OnMapReadyCallback (play-services-maps; Maps only works through
 * Google Play services on a device).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
