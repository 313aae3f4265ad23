/*
 * Turns a typed name into a short pick list. The editor action starts search, which asks the
 * geocoder for at most five matches, by callback from Android 13 on and by a blocking call below
 * it. show filters the matches by the bounds and fills found and the adapter's rows in the same
 * order. pick turns the chosen Address into a Place for the listener, and fail empties the list
 * and reports a network error. Text and bounds can be set before the view exists; the text reaches
 * the field when it is created.
 */
package net.valdeza.turunjoukkoliikenne.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.helper.ColorResolver;
import app.helper.KeyboardHelper;
import net.payiq.korsisaari.R;

/**
 * The search field over the trip wizards' maps. The user types an address or a place's name and
 * searches; the places the device's geocoder finds for it, those inside the bounds when bounds are
 * set, are listed below, and the one picked reaches the listener as a Place. A geocoder that
 * cannot be reached reaches it as onError(NETWORK_ERROR).
 */
public class CustomSupportPlaceAutocompleteFragment extends Fragment {
    /**
     * Limit passed to the geocoder; after the bounds filter, fewer rows may show.
     */
    private static final int MAX_RESULTS = 5;

    /**
     * Filled in step with the adapter's rows, so row n of the list is found.get(n), which the
     * click listener relies on.
     */
    private final List<Address> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText input;
    private ListView results;
    private LatLngBounds bounds;
    private PlaceSelectionListener listener;
    /**
     * Kept so that text set before onCreateView reaches the field once it exists.
     */
    private String text = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_place_autocomplete, container, false);
        input = view.findViewById(R.id.place_search_input);
        input.setText(text);
        input.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            // Searches on the keyboard's search action or on Enter's key-up, so one hardware key
            // press searches once rather than on both down and up.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter && event.getAction() == KeyEvent.ACTION_UP) {
                search(input.getText().toString().trim());
            }
            // Both Enter events are consumed, so the field does not handle the key itself.
            return actionId == EditorInfo.IME_ACTION_SEARCH || enter;
        });
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        results = view.findViewById(R.id.place_search_results);
        results.setAdapter(adapter);
        results.setOnItemClickListener((parent, row, position, id) -> pick(found.get(position)));
        return view;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public void setText(String text) {
        this.text = text;
        if (input != null) {
            input.setText(text);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(String name) {
        // An empty query clears the list without calling the geocoder.
        if (name.isEmpty()) {
            show(new ArrayList<>());
            return;
        }
        Geocoder geocoder = ColorResolver.getGeocoder(requireContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // the geocoder answers on a thread of its own
            Handler main = new Handler(Looper.getMainLooper());
            geocoder.getFromLocationName(name, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    // Posted to the main looper because show changes the adapter and the list
                    // view.
                    main.post(() -> show(addresses));
                }

                @Override
                public void onError(String message) {
                    main.post(() -> fail(message));
                }
            });
        } else {
            try {
                // Below Android 13 this call blocks the calling thread until the geocoder answers;
                // an IOException goes to fail.
                show(geocoder.getFromLocationName(name, MAX_RESULTS));
            } catch (IOException e) {
                fail(e.getMessage());
            }
        }
    }

    private void show(List<Address> addresses) {
        found.clear();
        adapter.clear();
        for (Address address : addresses) {
            // With no bounds every address is kept; otherwise only those whose point lies inside,
            // so a match just outside the area is dropped and never listed.
            if (bounds == null || bounds.contains(new LatLng(address.getLatitude(), address.getLongitude()))) {
                found.add(address);
                adapter.add(address.getAddressLine(0));
            }
        }
        // Hidden when nothing is left, including when the filter removed every match.
        results.setVisibility(found.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void fail(String message) {
        show(new ArrayList<>());
        if (listener != null) {
            listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, message));
        }
    }

    private void pick(Address address) {
        // The feature name, such as a place's name, is preferred for the field; the first address
        // line is the fallback and is always the Place's address.
        String name = address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
        setText(name);
        // Emptying the list after the pick also hides it.
        show(new ArrayList<>());
        KeyboardHelper.hideKeyboard(requireActivity(), input);
        if (listener != null) {
            listener.onPlaceSelected(Place.builder().setName(name).setAddress(address.getAddressLine(0))
                    .setLatLng(new LatLng(address.getLatitude(), address.getLongitude())).build());
        }
    }
}
