/*
 * Shows the stop picker in a bare FragmentActivity with three stops, then checks how map taps, the
 * filtered search field and the Select button decide which stop reaches the listener. Setup
 * commits the fragment synchronously and then takes the map from its child map fragment. Every
 * chosen stop is appended to the shared list chosen, so its size tells how many times the listener
 * fired.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import app.helper.GeoJsonHelper;
import net.payiq.korsisaari.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusStopSelectFragmentTest {
    /**
     * Filled by the fragment's listener, one entry per confirmed choice.
     */
    private final List<Address> chosen = new ArrayList<>();
    private BusStopSelectFragment fragment;
    private GoogleMap map;

    @Before
    public void showStops() {
        ArrayList<Address> stops = new ArrayList<>();
        stops.add(GeoJsonHelper.createAddress("Market Square", "Market Square", "Stop 1", 60.451, 22.266));
        stops.add(GeoJsonHelper.createAddress("Harbour", "Harbour", "Stop 2", 60.435, 22.221));
        stops.add(GeoJsonHelper.createAddress("Hospital", "Hospital", "Stop 3", 60.449, 22.291));
        fragment = BusStopSelectFragment.newInstance(null, null, stops);
        fragment.setListener(chosen::add);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view and its child map fragment exist on
        // the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
    }

    /**
     * Matches on the stop name passed to createAddress, and fails the test when no marker carries
     * that title.
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void stopTappedOnTheMapIsChosen() {
        // the first stop is shown, but not chosen yet
        assertEquals(3, map.getMarkers().size());
        // One marker is shown for each of the three stops, and Select stays disabled until a stop
        // has been picked.
        assertTrue(marker("Market Square").isInfoWindowShown());
        assertFalse(fragment.getView().findViewById(R.id.btnSelect).isEnabled());

        // Tapping the info window, not the marker itself, is what picks the stop here.
        map.clickInfoWindow(marker("Hospital"));
        fragment.getView().findViewById(R.id.btnSelect).performClick();

        assertEquals("Hospital", ((AutoCompleteTextView) fragment.getView().findViewById(R.id.editLocation)).getText().toString());
        assertEquals(1, chosen.size());
        // Stop 3 is the third createAddress argument, read back as premises, which ties the choice
        // to the Hospital entry and not only to its name.
        assertEquals("Stop 3", chosen.get(0).getPremises());
    }

    @Test
    public void startAddressGivenLaterGetsItsOwnMarker() {
        // The start address arrives after the view exists. Its marker is added after the three
        // stop markers, so the last marker in the list is taken.
        fragment.onAddressesChanged(GeoJsonHelper.createAddress("Castle Street", "Castle Street", "", 60.452, 22.27), null);
        Marker start = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(60.452, start.getPosition().latitude, 0);
        assertTrue(start.isInfoWindowShown());
    }

    @Test
    public void stopPickedFromTheFilteredDropdownIsTheOneShown() {
        AutoCompleteTextView input = fragment.getView().findViewById(R.id.editLocation);
        input.requestFocus();
        input.setText("Ho");
        // Idling lets the filter run on "Ho" before the dropdown opens. Of the three names only
        // Hospital contains it, so position 0 is Hospital.
        shadowOf(Looper.getMainLooper()).idle();
        input.showDropDown();
        input.setListSelection(0);
        input.performCompletion();
        fragment.getView().findViewById(R.id.btnSelect).performClick();

        assertEquals("Hospital", chosen.get(0).getFeatureName());
        // The stop picked from the dropdown is also the one whose info window the map shows.
        assertTrue(marker("Hospital").isInfoWindowShown());
    }
}
