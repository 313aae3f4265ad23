package com.google.android.gms.maps.model;

/**
 * Stands in for Google Maps' BitmapDescriptorFactory (play-services-maps; Maps only works through
 * Google Play services on a device): the default marker pin in a hue of 0..360 degrees.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue >= 360) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(hue);
    }
}
