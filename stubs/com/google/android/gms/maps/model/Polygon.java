package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stands in for Google Maps' Polygon (play-services-maps; Maps only works through Google Play
 * services on a device): a polygon drawn on the map.
 */
public final class Polygon {
    private final PolygonOptions options;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public List<List<LatLng>> getHoles() {
        return options.getHoles();
    }

    public int getFillColor() {
        return options.getFillColor();
    }
}
