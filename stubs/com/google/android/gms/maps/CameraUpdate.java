package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stands in for Google Maps' CameraUpdate (play-services-maps; Maps only works through Google Play
 * services on a device): a move of the camera, made by CameraUpdateFactory and worked out against
 * the camera and the size of the map it is applied to.
 */
public final class CameraUpdate {
    interface Move {
        CameraPosition from(CameraPosition camera, int width, int height, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
