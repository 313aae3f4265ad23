package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

/**
 * Stands in for the Places SDK's PlaceSelectionListener (com.google.android.libraries.places;
 * Places only works through Google Play services on a device): told of the place the user picked
 * in an autocomplete widget, or of the error that stopped the search.
 */
public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
