/*
 * Lets the user pick a starting point for a travel order, either from a Places autocomplete field
 * or by dragging a map under a single green marker. Map gestures update shared coordinates in
 * MapCameraListener, which runs a debounced reverse geocode; a usable street result goes through
 * selectPlace. selectPlace builds the selected Address, moves the marker and enables the select
 * button. Bounds, user location and a GeoJSON area can arrive before the map is ready, so they are
 * stored in fields and reapplied in onMapReady. Pressing select hands the Address to the address
 * listener and then calls the confirm listener.
 */
package app.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import app.helper.ColorResolver;
import app.helper.GeoJsonHelper;
import callback.AddressCallback;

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

import net.valdeza.turunjoukkoliikenne.fragments.CustomSupportPlaceAutocompleteFragment;
import net.payiq.korsisaari.R;

import org.json.JSONObject;

public class TravelOrderFromFragment extends Fragment implements AddressCallback {
  private final int markerColor = R.color.green;
  /**
   * Camera-target limits from newInstance or setBounds; kept so onMapReady can apply them once the
   * map exists.
   */
  private LatLngBounds bounds = null;
  /**
   * Last GeoJSON passed to applyGeoJson, kept so onMapReady can draw it on a map that arrives
   * later.
   */
  private JSONObject geoJson = null;
  private GoogleMap googleMap = null;
  /**
   * Becomes true at the end of the map setup in onMapReady; onAddressesChanged and onResume move
   * the camera only after that.
   */
  private boolean mapReady = false;
  private SupportMapFragment mapFragment;
  private AppCompatButton selectButton;
  private OnConfirmListener confirmListener;
  private Marker userMarker = null;
  /**
   * Starting coordinates. They come from newInstance or updateLocation and are replaced by a
   * synthetic "USER" location on each selectPlace, so onMapReady can rebuild the marker from them.
   */
  private Location userLocation;
  private Address selectedAddress;
  /**
   * Label used as the marker title; survives view recreation so onCreateView can restore the
   * selection.
   */
  private String selectedAddressText = null;
  private CustomSupportPlaceAutocompleteFragment placeAutocomplete;
  private OnAddressListener addressListener;
  /**
   * Set when the polygon is drawn, so applyGeoJson draws at most once per map even if it is
   * called again with other data.
   */
  boolean geoJsonApplied = false;

  public interface OnAddressListener {
    void onAddressSelected(Address address);
  }

  public interface OnConfirmListener {
    void onConfirm();
  }

  private final MapCameraListener cameraListener = new MapCameraListener();

  /**
   * Both listeners must be set before the button is pressed, since neither is null-checked; the
   * address listener is called before the confirm listener.
   */
  private void onSelectClick(View view) {
    addressListener.onAddressSelected(selectedAddress);
    confirmListener.onConfirm();
  }

  /**
   * Setup order matters: listeners and mapReady are set first, then the marker is placed so that
   * setBounds (which skips the camera when a marker exists) and moveCamera see it. Zoom is limited
   * to the 8 to 16 range.
   */
  private void onMapReady(GoogleMap map) {
    googleMap = map;
    googleMap.setMinZoomPreference(8);
    googleMap.setMaxZoomPreference(16);
    googleMap.setOnCameraMoveListener(cameraListener);
    googleMap.setOnCameraIdleListener(cameraListener);
    googleMap.setOnCameraMoveStartedListener(cameraListener);
    UiSettings uiSettings = map.getUiSettings();
    uiSettings.setCompassEnabled(false);
    uiSettings.setZoomControlsEnabled(true);
    uiSettings.setScrollGesturesEnabled(true);
    uiSettings.setRotateGesturesEnabled(false);
    mapReady = true;

    // Check if user location is available
    if (userLocation != null) {
      // A location with an empty provider string gets no marker; locations built by selectPlace
      // always carry "USER".
      if (userLocation.getProvider().length() > 0) {
        LatLng location = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        userMarker =
            googleMap.addMarker(
                new MarkerOptions()
                    .position(location)
                    .title(selectedAddressText)
                    .icon(ColorResolver.getMarkerIcon(getActivity(), R.color.green)));
        userMarker.showInfoWindow();
        // Seeding the listener's coordinates and scheduling a geocode fills the autocomplete text
        // for the starting point without any gesture.
        cameraListener.lat = userLocation.getLatitude();
        cameraListener.lng = userLocation.getLongitude();
        cameraListener.scheduleGeocode();
      }
    }
    if (bounds != null) {
      setBounds(bounds);
    }
    // The flag is cleared so a new map instance gets the polygon again, even if one was drawn on
    // an earlier map.
    geoJsonApplied = false;
    if (geoJson != null) {
      applyGeoJson(geoJson);
    }
    // Jumps without animation so the map first appears centred on the marker, if there is one.
    moveCamera(false);
  }

  /**
   * Only camera movement started by a gesture (REASON_GESTURE) drags the marker and schedules a geocode. Other
   * camera changes leave the marker and coordinates alone.
   */
  private class MapCameraListener implements GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {

    /**
     * Set on each camera move start; true only for user gestures, so programmatic moves from
     * moveCamera or setBounds do not drag the marker.
     */
    boolean cameraMoving = false;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Coordinates shared by onCameraMove, onMapReady and updateLocation; geocodeTask reads them
     * when it fires.
     */
    double lat = 0, lng = 0;

    /**
     * Debounces geocoding. Each call cancels the pending task and posts it again 300 ms later, so
     * a drag of many move events geocodes only once, 300 ms after the last move.
     */
    public synchronized void scheduleGeocode() {
      if (handler == null) {
        return;
      }
      handler.removeCallbacks(geocodeTask);
      // The handler is replaced on each call, and onDestroyView cancels through this field, so it
      // always refers to the handler holding the latest post.
      handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(geocodeTask, 300);
    }

    @Override
    public void onCameraIdle() {
    }

    @Override
    public void onCameraMoveStarted(int reason) {
      cameraMoving = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
    }

    @Override
    public void onCameraMove() {
      // While a gesture drags the camera, the marker follows the camera target, so it stays at the
      // screen centre.
      if (cameraMoving) {
        lat = googleMap.getCameraPosition().target.latitude;
        lng = googleMap.getCameraPosition().target.longitude;
        if (userMarker != null) {
          userMarker.setPosition(new LatLng(lat, lng));
        }
        scheduleGeocode();
      }
    }

    /**
     * Runs on the main looper, so it can update the autocomplete field, marker and button
     * directly.
     */
    final Runnable geocodeTask =
        new Runnable() {
          @Override
          public synchronized void run() {
            // Copies the shared coordinates once, so the Address lookup and selectPlace use the
            // same point even if the camera moves meanwhile.
            double clat = lat;
            double clng = lng;

            Address address =
                ColorResolver.getAddress(
                    getActivity(),
                    clat,
                    clng);

            if (address != null) {
              String thoroughFare = address.getThoroughfare();
              String subThoroughFare = address.getSubThoroughfare();
              if (thoroughFare == null) {
                thoroughFare = "";
              }
              if (subThoroughFare == null) {
                subThoroughFare = "";
              }
              // Builds the short street label, with missing parts replaced by empty strings:
              // thoroughfare "Main" and a null number give "Main " with a trailing space.
              String searchText = thoroughFare + " " + subThoroughFare;
              String addr = address.getAddressLine(0);
              // Only a result with a street name counts as a selection. Without one, the field and
              // marker title are cleared and the button stays disabled until a better point is
              // found.
              if (address.getThoroughfare() != null) {
                selectedAddressText = searchText;
                placeAutocomplete.setText(selectedAddressText);
                selectPlace(addr, address.getPremises(), clat, clng);
              } else {
                placeAutocomplete.setText("");
                if (userMarker != null) {
                  userMarker.setTitle("");
                }
                selectButton.setEnabled(false);
              }
            } else {
              if (userMarker != null) {
                userMarker.setTitle("");
              }
              selectButton.setEnabled(false);
            }
          }
        };
  }

  /**
   * Fields are set directly rather than through arguments, so they are not restored if the system
   * recreates the fragment.
   */
  public static TravelOrderFromFragment newInstance(LatLngBounds bounds, Location location) {
    TravelOrderFromFragment fragment = new TravelOrderFromFragment();
    fragment.bounds = bounds;
    fragment.userLocation = location;
    return fragment;
  }

  /**
   * Uses only the from address. The marker is rebuilt at userLocation rather than at the address
   * coordinates, and only when the map and a location already exist.
   */
  @Override
  public void onAddressesChanged(Address from, Address to) {
    if (from != null) {
      selectedAddress = from;
    }
    if (from != null && googleMap != null && userLocation != null) {
      LatLng location = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
      if (userMarker != null) userMarker.remove();
      userMarker =
          googleMap.addMarker(
              new MarkerOptions()
                  .position(location)
                  .title(selectedAddressText)
                  .icon(ColorResolver.getMarkerIcon(getActivity(), R.color.green)));
      userMarker.showInfoWindow();
    }
    if (mapReady) {
      moveCamera(true);
    }
  }

  /**
   * Falls back to zoom 12 before the map is ready.
   */
  public float getZoom() {
    if (googleMap != null) {
      return googleMap.getCameraPosition().zoom;
    } else {
      return 12.f;
    }
  }

  /**
   * Forwards results to the autocomplete child so its own picker result reaches its listener.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    placeAutocomplete.onActivityResult(requestCode, resultCode, data);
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
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_travel_order_from, container, false);

    // Both child fragments come from the inflated layout, so they are looked up after inflate.
    mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
    placeAutocomplete =
        (CustomSupportPlaceAutocompleteFragment)
            getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);

    if (bounds != null) {
      placeAutocomplete.setBounds(bounds);
    }
    selectButton = view.findViewById(R.id.btnSelect);
    // Disabled until selectPlace records a selection.
    selectButton.setEnabled(false);
    selectButton.setOnClickListener(this::onSelectClick);
    // A picked place uses its formatted address, or an empty string if it has none, as the label;
    // place.getName() becomes the address name.
    placeAutocomplete.setOnPlaceSelectedListener(
        new PlaceSelectionListener() {
          @Override
          public void onPlaceSelected(Place place) {
            CharSequence addressSequence = place.getAddress();
            String address = "";
            if (addressSequence != null) {
              address = addressSequence.toString();
            }
            selectedAddressText = address;
            selectPlace(
                address, place.getName(), place.getLatLng().latitude, place.getLatLng().longitude);
          }

          @Override
          public void onError(com.google.android.gms.common.api.Status status) {
            Log.e("TravelOrderFromFragment", "An error occurred: " + status);
          }
        });
    // The map arrives asynchronously; until onMapReady runs, googleMap is null and marker work is
    // deferred.
    mapFragment.getMapAsync(this::onMapReady);
    // Restores a selection kept from an earlier view. It runs after selectButton and
    // placeAutocomplete are assigned because selectPlace uses them. The marker itself is created
    // later in onMapReady, since the map is not ready yet.
    if (selectedAddressText != null) {
      if (selectedAddressText.length() > 0) {
        if (userLocation != null) {
          selectPlace(selectedAddressText, "", userLocation.getLatitude(), userLocation.getLongitude());
          placeAutocomplete.setText(selectedAddressText);
        }
      }
    }
    return view;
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
    // Recentres on the marker each time the fragment returns to the foreground.
    if (mapReady) {
      moveCamera(false);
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
    // Cancels a pending geocode so it does not touch the autocomplete field or button after the
    // view is gone.
    cameraListener.handler.removeCallbacks(cameraListener.geocodeTask);
  }

  /**
   * Without both a map and a marker, only the field is stored for onMapReady to use later.
   */
  public void updateLocation(Location location) {
    userLocation = location;
    if (googleMap != null) {
      if (userMarker != null) {
        LatLng position = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        userMarker.setPosition(position);
        // The old label is cleared and the button disabled until the scheduled geocode re-selects
        // the new point through selectPlace.
        userMarker.setTitle("");
        userMarker.hideInfoWindow();
        cameraListener.lat = userLocation.getLatitude();
        cameraListener.lng = userLocation.getLongitude();
        cameraListener.scheduleGeocode();
        // Zooms to level 12 centred on the new position.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), 12);
        googleMap.animateCamera(cameraUpdate);
        selectButton.setEnabled(false);
      }
    }
  }

  /**
   * Narrows both the autocomplete search area and the camera target.
   */
  synchronized public void setBounds(LatLngBounds bounds) {
    this.bounds = bounds;
    if (bounds != null) {
      try {
        if (placeAutocomplete != null) {
          placeAutocomplete.setBounds(bounds);
        }
        // The camera is fitted to the bounds only when no marker is placed yet, so a chosen point
        // is never pulled out of view. Padding is 10 pixels, and any exception from the map call
        // is logged and dropped.
        if (userMarker == null) {
          if (googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(this.bounds, 10);
            googleMap.setLatLngBoundsForCameraTarget(this.bounds);
            googleMap.animateCamera(cameraUpdate);
          }
        }
      } catch (Exception e) {
        Log.e("TravelOrderFromFragment", "Error setting bounds", e);
      }
    }
  }

  public void setConfirmListener(OnConfirmListener confirmListener) {
    this.confirmListener = confirmListener;
  }

  /**
   * The JSON is always stored, but the polygon is drawn only when the map is ready and nothing has
   * been drawn yet; onMapReady clears the flag and calls back in.
   */
  synchronized public void applyGeoJson(JSONObject city) {
    try {
      geoJson = city;
      if (googleMap != null && mapReady) {
        if (!geoJsonApplied) {
          geoJsonApplied = true;
          GeoJsonHelper.buildPolygon(city, googleMap, getActivity());
        }
      }
    } catch (Exception e) {
      Log.e("TravelOrderFromFragment", "Error setting bounds", e);
    }
  }

  public void setAddressListener(OnAddressListener addressListener) {
    this.addressListener = addressListener;
  }

  /**
   * Central selection step for autocomplete picks, geocode results and restored state. It records
   * the Address, enables the button, replaces userLocation with the chosen point, and places or
   * moves the marker.
   */
  public void selectPlace(String searchText, String name, double latitude, double longitude) {
    selectedAddress =
        GeoJsonHelper.createAddress(
            searchText,
            name,
            name,
            latitude,
            longitude);
    selectButton.setEnabled(true);
    userLocation = new Location("USER");
    userLocation.setLatitude(latitude);
    userLocation.setLongitude(longitude);

    // When the map is not ready, no marker is created. onMapReady later builds it from the
    // userLocation set just above.
    if (userMarker == null) {
      if (googleMap != null) {
        userMarker =
            googleMap.addMarker(
                new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .title(selectedAddressText)
                    .icon(ColorResolver.getMarkerIcon(getActivity(), R.color.green)));
      }
    }
    if (userMarker != null) {
      LatLng location = new LatLng(latitude, longitude);
      userMarker.setPosition(location);
      userMarker.setTitle(searchText);
      userMarker.showInfoWindow();
    }
    // Animates the camera to the marker; does nothing while there is no marker.
    moveCamera(true);
  }

  /**
   * Centres the camera on the marker and keeps the current zoom. A bounds built from one point has
   * that point as its centre, so the target is the marker position itself.
   */
  public void moveCamera(boolean animate) {
    if (userMarker != null) {
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      builder.include(userMarker.getPosition());
      LatLngBounds bounds = builder.build();

      int width = getResources().getDisplayMetrics().widthPixels;
      int height = getResources().getDisplayMetrics().heightPixels;
      // Create a CameraUpdate to move the camera to the centre of the bounds
      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(bounds.getCenter());
      if (googleMap != null) {
        if (animate) {
          googleMap.animateCamera(cameraUpdate);
        } else {
          googleMap.moveCamera(cameraUpdate);
        }
      }
    }
  }
}
