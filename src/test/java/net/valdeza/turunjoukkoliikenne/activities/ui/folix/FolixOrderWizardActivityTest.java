/*
 * Drives the whole ride-ordering wizard against the local backend. It loads product p4 into a
 * purchase object, starts the wizard with it, and walks the steps by finding each step's fragment
 * through its tag: start kind, bus stop or map address, destination search, and date and time. The
 * activity field is set in open, so step, map and pickStop only work after open has run. A test
 * ends either at the started purchase activity, with the chosen ride in the product's locations,
 * or at the no-ride message on the date and time step.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.helper.ColorResolver;
import backend.BackendServer;
import net.payiq.korsisaari.R;
import purchase.PurchaseObject;
import session.AppSession;
import session.MainLooper;
import shop.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FolixOrderWizardActivityTest {
    private FolixOrderWizardActivity activity;

    /**
     * Advances the main looper clock by 400 ms, so work posted with a delay up to that long runs
     * too, not only what is due now.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * findFragmentByTag returns null for a step the wizard has not shown, and getView then throws
     * a NullPointerException.
     */
    private View step(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView();
    }

    /**
     * maps.get(0) is read straight after getMapAsync, so this relies on the callback having run
     * within that call.
     */
    private GoogleMap map(String tag) {
        List<GoogleMap> maps = new ArrayList<>();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(maps::add);
        return maps.get(0);
    }

    /** Opens the wizard as the shop does for the SEMEL product p4, at its first step the start's kind. */
    private void open(int startButton) throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        AtomicReference<PurchaseObject> purchase = new AtomicReference<>();
        // The callback builds the purchase object from the product response and returns true, and
        // idleUntil waits on the main looper until it is set.
        AppSession.getInstance().checkProducts(null, Collections.singletonList("p4"), response -> {
            purchase.set(PurchaseObject.fromResponse(response, null));
            return true;
        });
        MainLooper.idleUntil(() -> purchase.get() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolixOrderWizardActivity.class)
                .putExtra("PURCHASEOBJECT", purchase.get()).putExtra("MessageText", "p4");
        // The idle after setup lets the Choice step appear before its start button is clicked.
        activity = Robolectric.buildActivity(FolixOrderWizardActivity.class, intent).setup().get();
        idle();
        step("Choice").findViewById(startButton).performClick();
        idle();
    }

    /**
     * Primes the shadow of the app's geocoder with one Castle Street address at the given point.
     * Its address line is what later comes back as the destination's normalized text.
     */
    private static void geocoderKnows(double latitude, double longitude) {
        Address found = new Address(Locale.ENGLISH);
        found.setThoroughfare("Castle Street");
        found.setAddressLine(0, "Castle Street 5, 20100 City");
        found.setLatitude(latitude);
        found.setLongitude(longitude);
        shadowOf(ColorResolver.getGeocoder(RuntimeEnvironment.getApplication())).setFromLocation(Collections.singletonList(found));
    }

    /**
     * Clicks the info window of every marker with that title and then presses Select. When no
     * title matches, Select is pressed with nothing picked.
     */
    private void pickStop(String name) {
        for (Marker stop : map("BusStop").getMarkers()) {
            if (stop.getTitle().equals(name)) {
                map("BusStop").clickInfoWindow(stop);
            }
        }
        step("BusStop").findViewById(R.id.btnSelect).performClick();
        idle();
    }

    @SuppressWarnings("deprecation")
    private void search(LocalDate day, int hour) throws InterruptedException {
        ((DatePicker) step("DateTime").findViewById(R.id.datePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((TimePicker) step("DateTime").findViewById(R.id.timePicker)).setCurrentHour(hour);
        ((TimePicker) step("DateTime").findViewById(R.id.timePicker)).setCurrentMinute(0);
        step("DateTime").findViewById(R.id.btnSearch).performClick();
        MainLooper.idleUntil(() -> activity.findViewById(R.id.progressSpinner).getVisibility() == View.GONE);
        idle();
    }

    @Test
    public void rideFromAStopToAnAddressGoesToThePurchase() throws Exception {
        open(R.id.btnStartBusStop);
        pickStop("Harbour");
        // The geocoder answer is set before the search action is sent, so it is there when the
        // search runs.
        geocoderKnows(60.452, 22.27);
        EditText place = step("To").findViewById(R.id.place_search_input);
        place.setText("Castle Street 5");
        place.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // This idle lets the result list fill before its first item is clicked.
        idle();
        ((ListView) step("To").findViewById(R.id.place_search_results)).performItemClick(null, 0, 0);
        step("To").findViewById(R.id.btnSelectTo).performClick();
        idle();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        search(tomorrow, 10);

        ListView times = step("Confirm").findViewById(R.id.pickup_time_list);
        // A 10:00 search offers four pickup times. Index 1 is the 10:30 one, as the timestamp
        // assertion below confirms.
        assertEquals(4, times.getAdapter().getCount());
        times.getAdapter().getView(1, null, times).findViewById(R.id.selectBtn).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity", next.getComponent().getClassName());
        Product ride = ((PurchaseObject) next.getSerializableExtra("PURCHASEOBJECT")).getProduct();
        // LocalDate prints as ISO yyyy-MM-dd, matching the date part of the stored timestamp.
        // Location 0 is the start stop and location 1 the geocoded destination.
        assertEquals(tomorrow + " 10:30:00", ride.getLocations().get(0).get("timestamp"));
        assertEquals("Harbour", ride.getLocations().get(0).get("normalized"));
        assertEquals("Castle Street 5, 20100 City", ride.getLocations().get(1).get("normalized"));

        // back from the purchase without buying, the time is confirmed again
        shadowOf(activity).receiveResult(next, android.app.Activity.RESULT_CANCELED, null);
        // After the cancelled result the same row is confirmed again, and the new purchase still
        // holds exactly two locations, so a second confirmation does not append another pair.
        times.getAdapter().getView(1, null, times).findViewById(R.id.selectBtn).performClick();
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, ((PurchaseObject) again.getSerializableExtra("PURCHASEOBJECT")).getProduct().getLocations().size());
    }

    @Test
    public void noRideAfterTheLastOneIsToldAndAnotherTimeCanBeSearched() throws Exception {
        open(R.id.btnStartAddress);
        geocoderKnows(60.44, 22.20);
        // Centres the map on the point the geocoder was primed with, before Select takes it as the
        // start.
        map("From").dragCameraTo(new LatLng(60.44, 22.20));
        idle();
        step("From").findViewById(R.id.btnSelect).performClick();
        idle();
        pickStop("Hospital");
        // A 23:00 search for tomorrow finds no ride here. The message shows on the date and time
        // step, and the search button stays enabled for another try.
        search(LocalDate.now().plusDays(1), 23);

        assertEquals(activity.getString(R.string.no_ride_found), ((TextView) step("DateTime").findViewById(R.id.errorText)).getText().toString());
        assertTrue(step("DateTime").findViewById(R.id.btnSearch).isEnabled());
    }
}
