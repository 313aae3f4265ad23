package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stands in for Google Maps' Marker (play-services-maps; Maps only works through Google Play
 * services on a device): a pin on the map with its title, snippet and tag. As on a device, one
 * marker of a map shows its info window at a time.
 */
public final class Marker {
    private final List<Marker> mapMarkers;
    private LatLng position;
    private String title;
    private final String snippet;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; mapMarkers is the map's list of markers. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.mapMarkers = mapMarkers;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        for (Marker other : mapMarkers) {
            other.infoWindowShown = false;
        }
        infoWindowShown = mapMarkers.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        mapMarkers.remove(this);
        infoWindowShown = false;
    }
}
