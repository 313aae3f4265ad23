package com.google.android.gms.maps.model;

/**
 * Stands in for Google Maps' BitmapDescriptor (play-services-maps; Maps only works through Google
 * Play services on a device): a marker's image, here the default pin in a hue.
 */
public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
