/*
 * Lets the user pick one address from a supplied list, shown both as autocomplete suggestions and
 * as map markers, and hands the pick to a listener when the select button is pressed. newInstance
 * stores the bounds, a preselected address and the list. onCreateView wires the text field and
 * button and requests the map. Its callback, onMapReady, replays the stored bounds and map data,
 * adds one marker per address with the Address as its tag, and fits the camera. A suggestion pick,
 * an info window click or onAddressesChanged each update selectedAddress. setBounds and setMapData
 * can be called before the map exists and then only store their value.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.helper.ColorResolver;
import app.helper.GeoJsonHelper;
import app.helper.KeyboardHelper;

import java.util.ArrayList;

import callback.AddressCallback;

import net.payiq.korsisaari.R;

import org.json.JSONObject;

public class BusStopSelectFragment extends Fragment implements AddressCallback {

    // Map
    private GoogleMap googleMap = null;
    private SupportMapFragment mapFragment = null;
    private LatLngBounds bounds;
    private JSONObject mapData;
    /**
     * Holds one marker per entry of addresses, in list order, filled in onMapReady. zoomToMarkers
     * fits the camera to these, and onSuggestionPicked searches them by tag.
     */
    private final ArrayList<Marker> markers;
    /**
     * Set before the polygon is drawn, so the area is drawn at most once, even if the drawing call
     * throws.
     */
    boolean mapDataApplied;

    private ArrayList<Address> addresses;
    private Address initialAddress;
    /**
     * The address the select button hands to the listener.
     */
    private Address selectedAddress;
    /**
     * While this is non-null, setBounds stores new bounds but no longer moves the camera.
     */
    private Marker selectedMarker;

    private AppCompatButton selectButton;
    private AutoCompleteTextView locationInput;

    private final String title;
    private final int markerColor;
    /**
     * True from onMapReady until onDetach. setBounds, setMapData and onResume touch the map only
     * while it is set.
     */
    private boolean mapReady;
    private BusStopSelectListener listener;

    /**
     * title is left null here and nothing assigns it, so the marker added in onAddressesChanged
     * has no title.
     */
    public BusStopSelectFragment() {
        mapReady = false;
        title = null;
        markerColor = R.color.green;
        selectedMarker = null;
        bounds = null;
        mapData = null;
        markers = new ArrayList<>();
        mapDataApplied = false;
    }

    public interface BusStopSelectListener {
        void onAddressChosen(Address address);
    }

    /**
     * A null addresses list means no suggestion adapter and no markers. A null initialAddress
     * makes onMapReady select the first address.
     */
    public static BusStopSelectFragment newInstance(LatLngBounds bounds, Address initialAddress, ArrayList<Address> addresses) {

        BusStopSelectFragment fragment = new BusStopSelectFragment();
        fragment.bounds = bounds;
        fragment.initialAddress = initialAddress;
        fragment.addresses = addresses;
        return fragment;
    }

    /**
     * Names are in the same order as addresses, so an index here is an index there. With duplicate
     * names, indexOf in onSuggestionPicked always resolves to the first one. A null list gives an
     * empty result.
     */
    private ArrayList<String> addressNames() {
        ArrayList<String> list = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                list.add(address.getFeatureName());
            }
        }
        return list;
    }

    private void onEditClicked(View view) {
        locationInput.showDropDown();
    }

    private void onEditFocusChanged(View view, boolean focus) {
        if (focus) {
            locationInput.showDropDown();
        }
    }

    /**
     * The picked suggestion is looked up by its name, as typing filters the list and shifts the
     * positions; addressNames lists the addresses in order. A name that is not found is ignored.
     * The matching marker is found through the Address stored on it in onMapReady.
     */
    private void onSuggestionPicked(AdapterView<?> parent, View view, int position, long id) {
        position = addressNames().indexOf(parent.getItemAtPosition(position));
        if (position < 0 || position >= addresses.size()) {
            return;
        }
        selectedAddress = addresses.get(position);
        for (Marker marker: markers) {
            if (marker.getTag().equals(selectedAddress)) {
                selectedMarker = marker;
                marker.showInfoWindow();
                break;
            }
        }
        // Fits the camera to all markers, not just the selected one. The chosen marker is marked
        // only by its open info window.
        zoomToMarkers(true);
        KeyboardHelper.hideKeyboard(this.getActivity(), view);
        selectButton.setEnabled(true);
    }

    /**
     * getInfoWindow always returns a view, so the map draws that view as the whole window. Both
     * views are reused for every marker.
     */
    class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoContents(Marker marker) {
            fillInfoWindow(marker, contentsView);
            return contentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            fillInfoWindow(marker, windowView);
            return windowView;
        }

        private void fillInfoWindow(Marker marker, View view) {
            Address address = (Address) marker.getTag();
            String title = marker.getTitle();
            TextView titleView = view.findViewById(R.id.title);
            titleView.setText(title);
            String snippet = marker.getSnippet();
            TextView snippetView = view.findViewById(R.id.snippet);
            snippetView.setText(snippet);
        }
        /**
         * Inflated when the adapter is built in onMapReady, which needs the fragment to still be
         * attached for getLayoutInflater.
         */
        private final View windowView = getLayoutInflater().inflate(R.layout.map_bus_info_window, null);
        private final View contentsView = getLayoutInflater().inflate(R.layout.map_bus_info_window, null);
    }

    /**
     * Does nothing without a listener. The button is enabled only after a suggestion pick or a
     * marker info window click.
     */
    private void onSelectClicked(View view) {
        if (listener != null) {
            listener.onAddressChosen(selectedAddress);
        }
    }

    /**
     * Markers from onAddressesChanged carry no tag, so clicking their info window changes nothing.
     */
    private void onMarkerClicked(Marker marker) {
        Address address = (Address) marker.getTag();
        if (address != null) {
            selectedAddress = address;
            selectButton.setEnabled(true);
            locationInput.setText(address.getFeatureName());
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folix_bus_stop_select, container, false);

        // The map must be a child SupportMapFragment with id map in this layout. The lifecycle
        // overrides below call into it without a null check.
        mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);

        locationInput = view.findViewById(R.id.editLocation);

        if (addresses != null) {
            // Create the adapter...
            ArrayAdapter <String> adapter = new ArrayAdapter<>(
                    getActivity(), android.R.layout.simple_dropdown_item_1line, addressNames());
            locationInput.setAdapter(adapter);
        }
        // Show the list without typing anything.
        locationInput.setThreshold(0);

        locationInput.setOnClickListener(this::onEditClicked);
        locationInput.setOnFocusChangeListener((v, focus) -> onEditFocusChanged(v, focus));
        locationInput.setOnItemClickListener((parent, itemView, position, id) -> onSuggestionPicked(parent, itemView, position, id));

        // Pre-fills the text and the selection, but the select button stays disabled until the
        // user picks again.
        if (initialAddress != null) {
            selectedAddress = initialAddress;
            locationInput.setText(selectedAddress.getFeatureName());
        }


        selectButton = view.findViewById(R.id.btnSelect);
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(this::onSelectClicked);
        // onMapReady runs later, once the map is created, so every map setup waits for it.
        mapFragment.getMapAsync(map -> onMapReady(map));


        return view;
    }

    @Override
    public void onDetach() {
        // Cleared so that later setBounds, setMapData and onResume calls leave the map alone.
        mapReady = false;
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapFragment.onResume();
        // Before the map is ready there are no markers; onMapReady makes the first fit itself.
        if (mapReady) {
            zoomToMarkers(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapFragment.onStart();
    }

    /**
     * Uses a 10 px padding and also limits where the camera target may go. Any exception from the
     * map calls is logged and swallowed; the bounds are still stored.
     */
    public synchronized void setBounds(LatLngBounds bounds) {
        try {
            this.bounds = bounds;
            if (bounds != null) {
                if (mapReady && selectedMarker == null && googleMap != null) {
                    CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                    googleMap.setLatLngBoundsForCameraTarget(this.bounds);
                    googleMap.animateCamera(camera);
                }
            }
        } catch (Exception e) {
            Log.e("FolixFromFragment", "Error setting bounds", e);
        }
    }


    /**
     * The polygon is drawn only once, on the first call made while the map is ready. Data set
     * again later is stored but not redrawn.
     */
    public synchronized void setMapData(JSONObject mapData){
        try {
            this.mapData = mapData;
            if (googleMap != null && mapReady && !mapDataApplied) {
                mapDataApplied = true;
                // Draw the area of the product on the map.
                GeoJsonHelper.buildPolygon(mapData,googleMap,getActivity());
            }
        } catch (Exception e) {
            Log.e("FolixFromFragment", "Error setting bounds", e);
        }
    }

    @Override
    public void onAddressesChanged(Address fromAddress, Address toAddress) {
        if (fromAddress != null) {
            selectedAddress = fromAddress;
            LatLng latLng = new LatLng(fromAddress.getLatitude(), fromAddress.getLongitude());
            // Before the map is ready only the address is kept.
            if (googleMap != null) {
                selectedMarker = googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(title)
                        .icon(ColorResolver.getMarkerIcon(getActivity(), R.color.green)));
                selectedMarker.showInfoWindow();
            }
        }
        if (mapReady) {
            zoomToMarkers(true);
        }
    }


    /**
     * Zoom is limited to 8 to 16.
     */
    private void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        this.googleMap.setMinZoomPreference(8.0f);
        this.googleMap.setMaxZoomPreference(16.0f);
        this.googleMap.setInfoWindowAdapter(new InfoWindowAdapter());
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);

        // Must be set before the replays below, because setBounds and setMapData check it.
        mapReady = true;

        this.googleMap.setOnInfoWindowClickListener(this::onMarkerClicked);

        // At this point no marker is selected yet, so setBounds animates to the bounds. The
        // zoomToMarkers call at the end then replaces that camera.
        if (bounds != null) {
            setBounds(bounds);
        }
        if (mapData != null) {
            setMapData(mapData);
        }
        if (addresses != null) {
            for (Address address: addresses) {
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                Marker marker = this.googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(address.getFeatureName())
                        .snippet(address.getPremises())
                        .icon(ColorResolver.getMarkerIcon(getActivity(), R.color.green)));
                marker.setTag(address);
                markers.add(marker);
                // Matches on exact latitude and longitude equality. With no initial address, the
                // first address becomes it. For example, with A and B, A is selected and B is
                // compared with A's coordinates.
                if (initialAddress != null) {
                    if (initialAddress.getLatitude() == address.getLatitude() &&
                            initialAddress.getLongitude() == address.getLongitude()) {
                        selectedMarker = marker;
                        marker.showInfoWindow();
                    }
                } else {
                    initialAddress = address;
                    selectedMarker = marker;
                    marker.showInfoWindow();
                }
            }
        }
        zoomToMarkers(false);
    }



    /**
     * Fits the camera to all markers. The padding is 30 % of the screen width: for a 1080 px wide
     * screen, (int) (1080 * 0.3) = 324 px. animate picks between the two camera calls. It is true
     * after a user pick and false on setup and resume. With no markers the camera is left
     * unchanged.
     */
    public void zoomToMarkers(boolean animate) {
        if (markers != null && !markers.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markers) {
                builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            // Uses the whole display size, not the size of the map view.
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            // Padding is 30 % of the screen width.
            CameraUpdate camera =
                    CameraUpdateFactory.newLatLngBounds(
                            bounds, width, height, (int) (width * 0.3));
            // Nothing moves before the map exists.
            if (googleMap != null) {
                if ( animate )
                    googleMap.animateCamera(camera);
                else
                    googleMap.moveCamera(camera);
            }
        }
    }

    /**
     * Replaces any earlier listener. With none set, the select button does nothing.
     */
    public void setListener(BusStopSelectListener listener) {
        this.listener = listener;
    }
}
