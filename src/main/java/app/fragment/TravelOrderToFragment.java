/*
 * Lets the user choose a trip destination on a map while the origin is fixed. The destination
 * comes either from place autocomplete or from panning the map: the destination marker follows the
 * camera centre, and the spot is reverse-geocoded after the camera settles. The map arrives
 * asynchronously, so bounds, polygon data and addresses are stored first, and setupMap applies
 * them once googleMap exists. updatePlace turns a picked place into toAddress, moves the marker
 * and enables the "to" button. That button passes toAddress to the address listener and reports
 * step 2, while the "from" button reports step 0. moveCamera centres on the destination at the
 * saved zoom, or falls back to the configured bounds when there are no markers.
 */
package app.fragment;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import app.helper.ColorResolver;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import app.helper.GeoJsonHelper;

import net.valdeza.turunjoukkoliikenne.fragments.CustomSupportPlaceAutocompleteFragment;
import net.payiq.korsisaari.R;

import org.json.JSONObject;

/**
 * The callback.AddressCallback implementation is onAddressesChanged; the nested AddressCallback
 * below is a separate type, used for the listener that receives the chosen destination.
 */
public class TravelOrderToFragment extends Fragment implements callback.AddressCallback {
    /**
     * Receives step numbers: 0 from the "from" button and 2 from the "to" button.
     */
    public interface StepListener {
        public void onStep(int step);
    }
    public interface AddressCallback {
        public void onAddressSelected(Address address);
    }
    private TextView fromLabel;
    private AppCompatButton selectFromButton;
    private AppCompatButton selectToButton;

    private SupportMapFragment mapFragment;
    private CustomSupportPlaceAutocompleteFragment placeAutocomplete;
    private GoogleMap googleMap = null;

    /**
     * Set only in setupMap; applyData, moveCamera and onResume check it before touching the map.
     */
    private boolean mapReady = false;

    private Marker fromMarker = null;
    private Marker toMarker = null;

    private Address fromAddress;
    /**
     * Kept on the instance, so when the view is recreated onCreateView can restore the
     * autocomplete text and the destination.
     */
    private String selectedAddressText = null; // used to store autocomplete data
    private final int markerColor = R.color.blue;
    private Address toAddress;

    private AddressCallback addressListener;

    /**
     * Area that both the camera and the autocomplete search are limited to; it may be set by
     * newInstance or setBounds before the map exists.
     */
    private LatLngBounds bounds = null;

    private StepListener stepListener;

    private JSONObject pendingData = null;
    /**
     * Zoom that moveCamera uses when centring on a marker. It is refreshed from the camera on
     * every idle event, so a zoom level the user chose is kept.
     */
    private float zoomLevel = 12;

    private void onSelectFromClicked(View v) {
        stepListener.onStep(0);
    }

    private void onSelectToClicked(View v) {
        // The button is enabled only by updatePlace, so at this point toAddress holds the most
        // recently picked destination.
        addressListener.onAddressSelected(toAddress);
        stepListener.onStep(2);
    }

    /**
     * The polygon is drawn at most once per map. pendingData holds the latest data until the
     * map is ready.
     */
    boolean dataApplied = false;
    /**
     * mapReady must be set before applyData, which checks it. Bounds and data that arrived while
     * googleMap was null are applied here. onAddressesChanged then adds the markers that could not
     * exist without a map, or were on the map of an earlier view.
     */
    private void setupMap(GoogleMap googleMap) {
        this.googleMap = googleMap; // save map

        // Zoom is clamped to the range 8 to 16; the default zoomLevel of 12 lies inside it.
        googleMap.setMinZoomPreference(8.0f);
        googleMap.setMaxZoomPreference(16.0f);

        // One listener object handles move start, move and idle, so the gesture flag set when a
        // move starts is still there when the camera goes idle.
        googleMap.setOnCameraMoveStartedListener(cameraListener);
        googleMap.setOnCameraIdleListener(cameraListener);
        googleMap.setOnCameraMoveListener(cameraListener);

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);

        this.mapReady = true;
        if (bounds != null) {
            this.setBounds(this.bounds);
        }

        // Reset because a new map, for example after the view is recreated, has no polygon yet,
        // even if one was drawn on the earlier map.
        dataApplied = false;
        if (this.pendingData != null) {
            this.applyData(this.pendingData);
        }
        if (fromMarker != null) fromMarker.remove();
        if (toMarker != null) toMarker.remove();
        fromMarker = toMarker = null;
        onAddressesChanged(fromAddress, toAddress);
        // Jumps to the destination, or to the bounds, without animation right after setup.
        moveCamera(false, false);
    }

    /**
     * Stores the bounds and the origin on the instance; onCreateView and setupMap pick them up
     * later.
     */
    public static TravelOrderToFragment newInstance(LatLngBounds bounds, Address fromAddress) {
        TravelOrderToFragment fragment = new TravelOrderToFragment();

        fragment.bounds = bounds;
        fragment.fromAddress = fromAddress;
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_travel_order_to, container, false);
        fromLabel = v.findViewById(R.id.fromPlace);
        if (fromAddress != null) {
            // An empty first address line leaves the label's layout text in place.
            if (fromAddress.getAddressLine(0).length() > 0) {
                fromLabel.setText(fromAddress.getAddressLine(0));
            }
        }
        // The map and the autocomplete are child fragments declared in the layout, so they can
        // only be looked up after inflation.
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        placeAutocomplete = (CustomSupportPlaceAutocompleteFragment)
                getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // bias the autocomplete search to the area defined by the bounds

        if (bounds != null) {
            placeAutocomplete.setBounds(this.bounds);
        }

        selectFromButton = v.findViewById(R.id.btnSelectFrom);
        // Both buttons stay disabled until an address exists. "From" is enabled in onAddressesChanged
        // and "to" in updatePlace.
        selectFromButton.setEnabled(false);
        selectFromButton.setOnClickListener(button -> {
            this.onSelectFromClicked(button);
        });

        selectToButton = v.findViewById(R.id.btnSelectTo);
        selectToButton.setEnabled(false);
        selectToButton.setOnClickListener(button -> {
            this.onSelectToClicked(button);
        });

        // initialize the autocomplete fragment with options

        placeAutocomplete.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                CharSequence address = place.getAddress();
                if (address == null) {
                    address = "";
                }
                selectedAddressText = address.toString();
                updatePlace(selectedAddressText, place.getName(), place.getLatLng().latitude, place.getLatLng().longitude);
            }

            @Override
            public void onError(Status status) {
                // selection errors are ignored
            }
        });
        // The callback runs later. If googleMap is still null, the restore below only stores the
        // destination, and setupMap adds its marker through onAddressesChanged.
        mapFragment.getMapAsync(this::setupMap);

        // On a recreated view with a remembered destination, toAddress and the autocomplete text
        // are rebuilt from the stored text and coordinates. The place name is not kept, so an
        // empty name is passed.
        if (selectedAddressText != null && selectedAddressText.length() > 0) {
            if (this.toAddress != null) {
                updatePlace(selectedAddressText, "", this.toAddress.getLatitude(), this.toAddress.getLongitude());
                placeAutocomplete.setText(selectedAddressText);
            }
        }

        return v;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lifecycle calls are also forwarded to the map fragment.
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
        // Before setupMap has run there is no map to move.
        if (mapReady) {
            moveCamera(false, false);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        mapFragment.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending reverse-geocode run so it does not touch views that belong to the
        // destroyed view.
        cameraListener.handler.removeCallbacks(cameraListener.geocodeRunnable);
    }

    /**
     * Records the bounds even when there is no map yet, so setupMap can apply them later. The
     * camera jumps to the bounds only while no destination marker exists, so a chosen destination
     * stays in view.
     */
    public synchronized void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        // Centralize map camera to new position
        if (bounds != null) {
            try {
                if (placeAutocomplete != null) {
                    placeAutocomplete.setBounds(bounds);
                }
                if (toMarker == null && googleMap != null) {
                    // Uses 10 px of padding. setLatLngBoundsForCameraTarget then keeps the camera
                    // centre inside the area. The surrounding try also catches exceptions thrown
                    // by these map calls, and logs them.
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(this.bounds, 10);
                    googleMap.animateCamera(update);
                    googleMap.setLatLngBoundsForCameraTarget(this.bounds);
                }
            } catch (Exception ex) {
                android.util.Log.e("TravelOrderToFragment", "Error setting bounds", ex);
            }
        }
    }

    public void setStepListener(StepListener listener) {
        stepListener = listener;
    }
    /**
     * Always stores the data, but draws it only when the map is ready and nothing has been drawn
     * on this map yet. A later call on the same map only replaces pendingData; the next map that
     * setupMap receives draws the latest data.
     */
    public synchronized void applyData(JSONObject data) {
        try {
            this.pendingData = data;
            if (googleMap != null && mapReady && !dataApplied) {
                dataApplied = true;
                GeoJsonHelper.buildPolygon(data, googleMap, this.getActivity());
            }
        } catch (Exception ex) {
            android.util.Log.e("TravelOrderToFragment", "Error setting bounds", ex);
        }
    }

    public void setAddressListener(AddressCallback addressListener) {
        this.addressListener = addressListener;
    }

    @Override
    public void onAddressesChanged(Address fromAddress, Address toAddress) {

        if (fromAddress != null) {
            this.fromAddress = fromAddress;
            this.selectFromButton.setEnabled(true);

            fromLabel.setText(this.fromAddress.getAddressLine(0));

            LatLng latlng = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());
            if (fromMarker != null) {
                fromMarker.setPosition(latlng);
                fromMarker.setTitle(this.fromAddress.getAddressLine(0));
            } else {
                fromMarker = googleMap.addMarker(

                        new MarkerOptions()
                                .position(latlng)
                                .title(this.fromAddress.getAddressLine(0))
                                .icon(ColorResolver.getMarkerIcon(getActivity(), R.color.green))
                );
            }
            fromMarker.showInfoWindow();
        }

        if (toAddress != null) {
            this.toAddress = toAddress;
            LatLng latlng = new LatLng(this.toAddress.getLatitude(), this.toAddress.getLongitude());

            if (toMarker != null) {
                toMarker.setPosition(latlng);
                toMarker.setTitle(this.toAddress.getAddressLine(0));
            } else {
                toMarker = googleMap.addMarker(

                        new MarkerOptions()
                                .position(latlng)
                                .title(this.toAddress.getAddressLine(0))
                                .icon(ColorResolver.getMarkerIcon(getActivity(), R.color.blue))
                );
            }
            toMarker.showInfoWindow();
        }

        // With no destination yet, a blue destination marker is placed on the origin, so there is
        // a pin that follows the map as it pans. toAddress stays null until a place is picked.
        if (this.toAddress == null && toMarker == null && this.fromAddress != null)  {
            LatLng latlng = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());

            toMarker = googleMap.addMarker(
                    new MarkerOptions()
                            .position(latlng)
                            .title(this.fromAddress.getAddressLine(0))
                            .icon(ColorResolver.getMarkerIcon(getActivity(), R.color.blue))
            );

            toMarker.showInfoWindow();
        }


        if (mapReady) {
            moveCamera(false, false);
        }
    }
    /**
     * Only camera moves that start with a user gesture move the destination marker and, after a
     * 300 ms pause, trigger reverse geocoding.
     */
    private class CameraListener implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener,
            GoogleMap.OnCameraMoveListener {

        boolean wasUserGesture = false;
        public Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onCameraMoveStarted(int reason) {
            // Camera moves made by the code report other reasons, so moveCamera and animateCamera
            // never start a new lookup.
            wasUserGesture = (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        }

        @Override
        public void onCameraIdle() {
            zoomLevel = googleMap.getCameraPosition().zoom;

            if (wasUserGesture) {
                // camera stopped moving

                double latitude = googleMap.getCameraPosition().target.latitude;
                double longitude = googleMap.getCameraPosition().target.longitude;

                // Stored on the listener so that the delayed runnable reads the latest centre, not
                // the one from when it was posted.
                lastLat = latitude;
                lastLng = longitude;

                if (toMarker != null) {
                    toMarker.setPosition(new LatLng(latitude, longitude));
                }
                // Debounce: each idle that follows a gesture cancels the pending lookup and
                // schedules a new one 300 ms later, so a series of short drags geocodes only the
                // final position.
                if (handler != null) {
                    handler.removeCallbacks(geocodeRunnable);
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(geocodeRunnable, 300);
                }

            }
        }

        @Override
        public void onCameraMove() {
        }

        double lastLat = 0;
        double lastLng = 0;

        final Runnable geocodeRunnable = new Runnable() {
            @Override
            public synchronized void run() {
                double latitude = lastLat;
                double longitude = lastLng;

                // Runs on the main looper. Only a spot with a street keeps a destination to go to:
                // updatePlace enables the button again.
                selectToButton.setEnabled(false);
                // Reverse geocoding runs here on the main looper. A null result only clears the
                // marker title.
                Address address = ColorResolver.getAddress(getActivity(), latitude, longitude);
                if (address != null) {
                    String streetName = address.getThoroughfare();
                    String civicNumber = address.getSubThoroughfare();

                    if (streetName == null) {
                        streetName = "";
                    }

                    if (civicNumber == null) {
                        civicNumber = "";
                    }


                    // For example, street "Main St" and number "5" give "Main St 5". A missing
                    // number leaves a trailing space.
                    String formattedAddress = streetName + " " + civicNumber;

                    String addressbody = address.getAddressLine(0);

                    // only accept addresses that have a street name
                    if (address.getThoroughfare() != null) {
                        selectedAddressText = formattedAddress;
                        placeAutocomplete.setText(selectedAddressText);
                        // The autocomplete shows the short street form, while the marker title and
                        // toAddress use the full first address line. getPremises supplies the name
                        // and may be null.
                        updatePlace(addressbody, address.getPremises(), latitude, longitude);
                    } else {
                        // clear selected address
                        placeAutocomplete.setText("");

                        // Without a street name, toAddress keeps its previous value and the "to"
                        // button stays disabled.
                        if (toMarker != null) {
                            toMarker.setTitle("");
                        } else {
                            return;
                        }
                    }
                } else if (toMarker != null) {
                    toMarker.setTitle("");
                } else {
                    return;
                }
            }
        };
    }

    private final CameraListener cameraListener = new CameraListener();

    public void setZoom(float zoom) {
        this.zoomLevel = zoom;
    }

    public void updatePlace(String address, String name, double lat, double lng) {
        // The same name is passed for both name arguments of createAddress.
        this.toAddress = GeoJsonHelper.createAddress(address, name, name, lat, lng);
        this.selectToButton.setEnabled(true);

        // Without a map only the address is stored; setupMap later adds the marker through
        // onAddressesChanged.
        if (toMarker == null) {
            if (googleMap != null) {
                toMarker = googleMap.addMarker(
                        new MarkerOptions()
                                .position(new LatLng(lat, lng))
                                .title(selectedAddressText)
                                .icon(ColorResolver.getMarkerIcon(getActivity(), R.color.blue))
                );
            }
        }
        if (toMarker != null) {
            // Runs for both new and existing markers, so the title becomes the full address even
            // when the marker was created with selectedAddressText.
            toMarker.setPosition(new LatLng(lat, lng));
            toMarker.setTitle(address);
            toMarker.showInfoWindow();
        }

        // Animated, so the camera glides to the new destination at the saved zoom.
        this.moveCamera(true, false);
    }

    /**
     * withSourceMarker matters only while there is no destination marker: then the camera fits the
     * origin using the whole screen size and 10% of the width as padding. Otherwise it centres on
     * the destination at zoomLevel.
     */
    public void moveCamera(boolean animate, boolean withSourceMarker) {

        if (toMarker == null && fromMarker == null) {

            // With no markers at all, the camera falls back to the configured bounds with 10 px of
            // padding, but only once the map exists.
            if (!mapReady || googleMap == null) {
                return;
            }

            if (bounds != null) {
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(this.bounds, 10);
                googleMap.animateCamera(update);
            }
            return;
        }
        CameraUpdate update = null;
        boolean fitBounds = false;

        // create builder to stack all possible coordinates
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // include source marker in bound take
        if (fromMarker != null && withSourceMarker && toMarker == null) {
            fitBounds = true;
            builder.include(fromMarker.getPosition());
        }

        // include destination marker
        if (this.toMarker != null) {
            builder.include(toMarker.getPosition());
        }
        int width = this.getResources().getDisplayMetrics().widthPixels;
        int height = this.getResources().getDisplayMetrics().heightPixels;
        LatLngBounds bounds = builder.build();
        // For example, a screen 1080 px wide gives 108 px of padding; it is used only in the
        // fit-to-bounds case.
        double padding = width * 0.1;
        // Default case: the centre of the included positions, which is the destination marker's
        // position when that marker alone is included, at the saved zoom.
        update = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(),
                this.zoomLevel);

        if (fitBounds) {
            update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) padding);
        }

        if (googleMap != null) {
            if (animate) {
                googleMap.animateCamera(update);
            } else {
                googleMap.moveCamera(update);
            }
        }
    }
}
