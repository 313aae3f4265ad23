/*
 * Shows a trip's start and end addresses as text and as map markers, and lists pickup times for
 * the user to choose from. The host feeds in addresses through onAddressesChanged and times
 * through setPickupTimes. It hears back through PlaceSelectListener, which says which end to
 * change, and PickupTimeListener, which gets the chosen time. Addresses, markers and the map live
 * in fields that outlast a view; onCreateView and onMapReady replay the stored addresses into the
 * new views and map. Marker changes refit the camera through updateMapBounds once the map is
 * ready, and the map fragment's lifecycle calls are forwarded from this fragment's own.
 */
package app.fragment;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import app.ui.adapters.PickUpTimeAdapter;

import app.helper.ColorResolver;

import callback.AddressCallback;

import util.Clock;

import java.util.ArrayList;
import java.util.List;

import net.payiq.korsisaari.R;

public class TravelOrderFragment extends Fragment implements AddressCallback {
    private PickUpTimeAdapter adapter;
    private TextView fromView;
    private Address fromAddress;
    private Address toAddress;
    private TextView toView;
    /**
     * Both listeners are called without null checks, so the host must set them before the buttons
     * or the list are used.
     */
    private PlaceSelectListener placeListener;
    private PickupTimeListener timeListener;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap = null;
    /**
     * Set only in onMapReady; it gates the camera refits in onAddressesChanged and onResume.
     */
    private boolean mapReady = false;
    /**
     * Top map padding in pixels, kept so that updateMapBounds can subtract it from the map height.
     */
    private int topPadding;
    private Marker fromMarker = null;
    private Marker toMarker = null;
    /**
     * The adapter gets this same list, so it is cleared and refilled in place, followed by
     * notifyDataSetChanged, and never replaced.
     */
    private final List<Long> pickupTimes = new ArrayList<>();

    private void onFromClicked(final View v) {
        // Old times are dropped before a new place is asked for; 0 asks for the start, and 1 in
        // onToClicked asks for the end.
        pickupTimes.clear();
        adapter.notifyDataSetChanged();
        placeListener.onPlaceSelected(0);
    }

    private void onToClicked(final View v) {
        pickupTimes.clear();
        adapter.notifyDataSetChanged();
        placeListener.onPlaceSelected(1);
    }

    private void onPickupTimeClicked( int position) {
        // Values are epoch milliseconds from Clock.parseTime and are passed on as UTC.
        long time = pickupTimes.get(position);
        timeListener.onTimeSelected(time);
    }

    private static void onMapTap(LatLng pos)
    {

    }


    /**
     * Runs once the map is ready. Replaying the stored addresses creates the markers for any
     * addresses that arrived before the map, or on the map of an earlier view.
     */
    private void onMapReady( GoogleMap googleMap)
    {
        this.googleMap = googleMap;
        // Zoom is held between 10 and 16, which also limits where the camera moves from
        // updateMapBounds can end up.
        this.googleMap.setMinZoomPreference(10.0f);
        this.googleMap.setMaxZoomPreference(16.0f);
        UiSettings uiSettings = googleMap.getUiSettings();

        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);
        mapReady = true;
        this.googleMap.setOnMapClickListener(latlng -> onMapTap(latlng));
        // Room above the markers for their info windows, in dp as the map's size may be small.
        topPadding = (int) (50 * getResources().getDisplayMetrics().density);
        this.googleMap.setPadding(0, topPadding, 0, 0);

        // Markers from an earlier map are removed and set to null, so onAddressesChanged creates
        // new ones on this map rather than moving the old ones.
        if ( fromMarker != null ) fromMarker.remove();
        if ( toMarker != null ) toMarker.remove();
        fromMarker = toMarker = null;
        onAddressesChanged(fromAddress, toAddress);
        updateMapBounds(false);
    }


    public TravelOrderFragment() {
        // Required empty public constructor
    }

    public interface PickupTimeListener
    {
        void onTimeSelected(long utcTime);
    }

    public interface PlaceSelectListener
    {
        void onPlaceSelected(int type); //0 - from, 1 -- to
    }



    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TravelOrderFragment.
     */
    public static TravelOrderFragment newInstance() {
        return new TravelOrderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_travel_order_confirm, container, false);
        fromView = view.findViewById(R.id.fromPlace);
        toView = view.findViewById(R.id.toPlace);
        if ( fromAddress != null ) {
            // An empty first line leaves the layout's own text in place.
            if ( fromAddress.getAddressLine(0).length() > 0 )
                fromView.setText(fromAddress.getAddressLine(0));
        }
        if ( toAddress != null ) {
            if ( toAddress.getAddressLine(0).length() > 0)
                toView.setText(toAddress.getAddressLine(0));
        }
        ListView listView = view.findViewById(R.id.pickup_time_list);
        // The map is a child fragment from the inflated layout; when it is absent no map is
        // requested, so googleMap stays null and no markers are made.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        AppCompatButton fromButton = view.findViewById(R.id.btnSelectFrom);
        fromButton.setOnClickListener(v -> {
            onFromClicked(v);
        });

        AppCompatButton toButton = view.findViewById(R.id.btnSelectTo);
        toButton.setOnClickListener(v -> {
            onToClicked(v);
        });

        // The adapter reads pickupTimes directly and reports taps by position to
        // onPickupTimeClicked.
        adapter = new PickUpTimeAdapter(getActivity(),pickupTimes,this::onPickupTimeClicked);
        listView.setAdapter(adapter);
        if ( mapFragment != null )
            mapFragment.getMapAsync(googleMap -> onMapReady(googleMap));

        return view;

    }


    /**
     * A null argument keeps the previous address. The texts are set only once the view exists, and
     * markers only when googleMap is set; otherwise onCreateView and onMapReady show them later.
     */
    @Override
    public void onAddressesChanged(Address from, Address to)
    {
        if ( from != null ) {
            fromAddress = from;
            if ( fromView != null )
                fromView.setText(fromAddress.getAddressLine(0));
            // An existing marker is moved and retitled; otherwise one is created only once the map
            // is set, green for the start.
            LatLng latlngFrom = new LatLng(fromAddress.getLatitude(), fromAddress.getLongitude());
            if ( fromMarker != null ) {
                fromMarker.setPosition(latlngFrom);
                fromMarker.setTitle(fromAddress.getAddressLine(0));
            }
            else {
                if ( googleMap != null) {
                    fromMarker = googleMap.addMarker(new MarkerOptions().position(latlngFrom).title(fromAddress.getAddressLine(0)).icon(ColorResolver.getMarkerIcon(getActivity(), R.color.green)));
                    fromMarker.showInfoWindow();
                }
            }
        }
        if ( to != null ) {
            toAddress = to;
            if ( toView != null )
                toView.setText(toAddress.getAddressLine(0));
            LatLng latlngTo = new LatLng(toAddress.getLatitude(), toAddress.getLongitude());
            if ( toMarker != null ) {
                toMarker.setPosition(latlngTo);
                toMarker.setTitle(toAddress.getAddressLine(0));
            }
            else {
                if ( googleMap != null) {
                    toMarker = googleMap.addMarker(new MarkerOptions().position(latlngTo).title(toAddress.getAddressLine(0)).icon(ColorResolver.getMarkerIcon(getActivity(), R.color.blue)));
                    toMarker.showInfoWindow();
                }
            }
        }

        // With a start but no end, a blue end marker is put on the start position under its title.
        // Example: when the start arrives first, both markers sit on one point; when the end
        // arrives later, toMarker is already set, so it is moved to the end address and no third
        // marker is added.
        if ( toAddress == null && toMarker == null && fromAddress != null ) {
            LatLng latlngTo = new LatLng(fromAddress.getLatitude(), fromAddress.getLongitude());
            if ( googleMap != null) {
                toMarker = googleMap.addMarker(new MarkerOptions().position(latlngTo).title(fromAddress.getAddressLine(0)).icon(ColorResolver.getMarkerIcon(getActivity(), R.color.blue)));
                toMarker.showInfoWindow();
            }
        }

        if ( mapReady )
            updateMapBounds(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if ( mapFragment != null )
            mapFragment.onStart();
    }

    public void setPickupTimes(List<String> times)
    {
        pickupTimes.clear();

        // Each string becomes epoch milliseconds through Clock.parseTime, and the list is replaced
        // rather than appended to; adapter is set in onCreateView, so this needs the view to
        // exist.
        for( int n = 0; n < times.size(); n++)
        {
            String timeStr = times.get(n);
            long millis = Clock.getInstance().parseTime(timeStr);
            pickupTimes.add(millis);
        }
        adapter.notifyDataSetChanged();
    }



    public void setPlaceListener(PlaceSelectListener listener)
    {
        placeListener = listener;
    }

    public void setTimeListener(PickupTimeListener listener)
    {
        timeListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map fragment's resume is forwarded, and the camera is refit once the map is ready.
        if ( mapFragment != null ) {
            mapFragment.onResume();
            if ( mapReady )
                updateMapBounds(false);
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( mapFragment != null )
            mapFragment.onPause();
    }

    /**
     * Fits the camera to the markers present, with margins in degrees: 0.005 to the south, west
     * and east and 0.008 to the north. Example: a single marker at 60.000, 25.000 gives bounds
     * from 59.995 to 60.008 in latitude and from 24.995 to 25.005 in longitude.
     */
    public void updateMapBounds(boolean anim) {

        // With neither marker there is nothing to fit, so the camera stays as it is.
        if (toMarker == null && fromMarker == null)
            return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (fromMarker != null)
            builder.include(fromMarker.getPosition());
        if (toMarker != null)
            builder.include(toMarker.getPosition());


        LatLngBounds bounds = builder.build();
        LatLng sw= new LatLng(bounds.southwest.latitude-0.005f, bounds.southwest.longitude - 0.005f);
        LatLng ne= new LatLng(bounds.northeast.latitude + 0.008f, bounds.northeast.longitude + 0.005f);

        bounds = new LatLngBounds.Builder()
                .include(ne)
                .include(sw)
                .build();

        // A share of the map's own size, less its top padding, so the area fits on any screen.
        View map = mapFragment.getView();
        // Example: a 1080 x 1600 px map with 150 px top padding gives min(1080, 1450) / 2 = 540,
        // and a padding of 216 px.
        int area = Math.min(map.getWidth(), map.getHeight() - topPadding) / 2;
        int padding = (int) (area * 0.4);

        CameraUpdate cu =  CameraUpdateFactory.newLatLngBounds(bounds, padding);
        // anim picks an animated move over an instant jump; every caller in this class passes
        // false.
        if (googleMap != null) {
            if ( anim )
                googleMap.animateCamera(cu);
            else
                googleMap.moveCamera(cu);
        }
    }
}
