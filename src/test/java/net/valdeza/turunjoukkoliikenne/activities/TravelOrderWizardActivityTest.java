/*
 * Robolectric tests of TravelOrderWizardActivity, a four-page ViewPager wizard. Page 0 picks the
 * start on a map, page 1 picks the destination by map or name search, page 2 sets date and time
 * and searches rides, and page 3 lists pickup times. The @Before method logs in, loads product p3
 * and opens the wizard with it. Each helper drives one page, stubbing the geocoder through
 * ColorResolver.getGeocoder and idling the main looper 400 ms so the page can react. The tests
 * check the request sent to BackendServer and the PurchaseObject handed to PurchaseActivity after
 * Java serialization. They also check back navigation, that a place without a street cannot be
 * chosen, and the refusal of a destination outside the service area.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import app.fragment.TravelOrderFragment;
import app.fragment.TravelOrderFromFragment;
import app.fragment.TravelOrderToFragment;
import app.helper.ColorResolver;
import backend.BackendServer;
import fragment.TravelOrderSearchFragment;
import net.payiq.korsisaari.R;
import purchase.PurchaseObject;
import session.AppSession;
import session.MainLooper;
import session.TestLogin;
import shop.model.Product;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TravelOrderWizardActivityTest {
    /**
     * Kept so the tests can drive the lifecycle later, with pause, resume, stop and destroy.
     */
    private ActivityController<TravelOrderWizardActivity> controller;
    private TravelOrderWizardActivity activity;
    /**
     * Fixed once per test instance, so the date set on the picker and the timestamps checked later
     * agree.
     */
    private final LocalDate tomorrow = LocalDate.now().plusDays(1);

    /** Opens the wizard as the shop's ride link n-buy/p3 does after a login, on the default screen. */
    @Before
    public void openWizard() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
        AtomicReference<PurchaseObject> purchase = new AtomicReference<>();
        AppSession.getInstance().getProductManager().loadProducts(Collections.singletonList("p3"), (loaded, response) -> {
            purchase.set(loaded);
            return true;
        });
        MainLooper.idleUntil(() -> purchase.get() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelOrderWizardActivity.class)
                .putExtra("PURCHASEOBJECT", purchase.get()).putExtra("SELECTED_PRODUCTS", purchase.get().getProduct());
        controller = Robolectric.buildActivity(TravelOrderWizardActivity.class, intent).setup();
        activity = controller.get();
        // Lets work posted during setup run before any test touches the pages.
        idle();
    }

    private void idle() {
        // Advances the main looper's clock by 400 ms and runs each task due by then, including
        // delayed ones. Every helper step ends with this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** What the device's geocoder answers next, for points and for names. */
    private static void geocoderKnows(String street, String number, String line, double latitude, double longitude) {
        // Stubs the Geocoder that ColorResolver.getGeocoder hands out, so the next point or name
        // lookup returns this one address. The feature name is street and number joined by a
        // space, and a null street gives "null null".
        Address address = new Address(Locale.ENGLISH);
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setFeatureName(street + " " + number);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        shadowOf(ColorResolver.getGeocoder(RuntimeEnvironment.getApplication())).setFromLocation(Collections.singletonList(address));
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no page " + type);
    }

    private static GoogleMap mapOf(Fragment page) {
        // getMapAsync is expected to call back at once here: maps.get(0) is read right after and
        // throws IndexOutOfBoundsException if the map did not arrive.
        List<GoogleMap> maps = new ArrayList<>();
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(maps::add);
        return maps.get(0);
    }

    private int currentPage() {
        // The ViewPager's current index, 0 to 3, is the wizard page being shown.
        return ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem();
    }

    /** Page 0: the user drags the map to the start; its street comes from the geocoder. */
    private void pickStartByMap() {
        // The stub is set before the drag, so the lookup the camera move starts gets this address.
        geocoderKnows("Castle Street", "5", "Castle Street 5, 20100 City", 60.44, 22.20);
        mapOf(page(TravelOrderFromFragment.class)).dragCameraTo(new LatLng(60.44, 22.20));
        idle();
        // Selecting the start moves the wizard to page 1, as the test asserts.
        page(TravelOrderFromFragment.class).getView().findViewById(R.id.btnSelect).performClick();
        idle();
    }

    /** Page 1: the user searches the destination by name and picks the place found. */
    private void pickDestinationBySearch(double latitude, double longitude) {
        geocoderKnows("Harbour Road", "2", "Harbour Road 2, 20100 City", latitude, longitude);
        View to = page(TravelOrderToFragment.class).getView();
        EditText search = to.findViewById(R.id.place_search_input);
        search.setText("Harbour Road 2");
        // The search is sent as the keyboard's search action rather than by a button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        ListView found = to.findViewById(R.id.place_search_results);
        // Picks the first result. The view argument is null and the position and id are 0.
        found.performItemClick(null, 0, 0);
        to.findViewById(R.id.btnSelectTo).performClick();
        idle();
    }

    /** Page 2: the user sets the pickup to tomorrow at the time and searches. */
    @SuppressWarnings("deprecation")
    private void searchRides(int hour) throws InterruptedException {
        View search = page(TravelOrderSearchFragment.class).getView();
        ((DatePicker) search.findViewById(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        ((TimePicker) search.findViewById(R.id.timePicker)).setCurrentHour(hour);
        ((TimePicker) search.findViewById(R.id.timePicker)).setCurrentMinute(0);
        search.findViewById(R.id.btnSearch).performClick();
        // The ride search answers asynchronously; the wait ends when the spinner hides, and then
        // the page change is given time.
        MainLooper.idleUntil(() -> activity.findViewById(R.id.progressSpinner).getVisibility() == View.GONE);
        idle();
    }

    private static PurchaseObject travelled(PurchaseObject purchase) throws Exception {
        // Round-trips the object through Java serialization, as an Intent's Serializable extra can
        // be. Fields that do not survive this would show up as wrong values in the asserts below.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(purchase);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (PurchaseObject) in.readObject();
        }
    }

    @Test
    public void rideTimePickedGoesToThePurchaseWithTheTrip() throws Exception {
        assertEquals(activity.getString(R.string.start_address) + " 1/4", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        pickStartByMap();
        assertEquals(1, currentPage());
        pickDestinationBySearch(60.46, 22.30);
        assertEquals(2, currentPage());
        searchRides(10);

        assertEquals(3, currentPage());
        assertEquals(activity.getString(R.string.desired_pickup_time) + " 4/4", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The pause and resume are done on page 3, so the asserts that follow check state kept
        // across them.
        controller.pause().resume();
        // The last request BackendServer recorded is the ride search. Its first location is the
        // start at 60.44, with tomorrow at the 10:00:00 chosen on page 2.
        JSONObject sent = BackendServer.requests().get(BackendServer.requests().size() - 1).body;
        assertEquals("60.44", sent.getJSONArray("location").getJSONObject(0).getString("latitude"));
        assertEquals(tomorrow + " 10:00:00", sent.getJSONArray("location").getJSONObject(0).getString("timestamp"));
        ListView times = page(TravelOrderFragment.class).getView().findViewById(R.id.pickup_time_list);
        // Four pickup times are listed; the select button of entry 1 is then pressed through the
        // adapter's view.
        assertEquals(4, times.getAdapter().getCount());
        times.getAdapter().getView(1, null, times).findViewById(R.id.selectBtn).performClick();

        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity", purchase.getComponent().getClassName());
        // the purchase as it arrives on a device, where the Intent carries it serialized
        Product ride = travelled((PurchaseObject) purchase.getSerializableExtra("PURCHASEOBJECT")).getProduct();
        List<HashMap<String, String>> legs = ride.getLocations();
        // The leg carries 10:20:00, the time of the picked entry, not the 10:00 searched for.
        assertEquals(tomorrow + " 10:20:00", legs.get(0).get("timestamp"));
        assertEquals("Castle Street 5, 20100 City", legs.get(0).get("normalized"));
        assertEquals("Harbour Road 2, 20100 City", legs.get(1).get("normalized"));
        assertEquals("60.46", legs.get(1).get("latitude"));
        assertEquals("trip_to", ride.getJson().getJSONArray("location").getJSONObject(1).getString("type"));
        // the purchase cancelled and another time picked: the product carries that trip alone
        shadowOf(activity).receiveResult(purchase, Activity.RESULT_CANCELED, null);
        times.getAdapter().getView(2, null, times).findViewById(R.id.selectBtn).performClick();
        purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, ((PurchaseObject) purchase.getSerializableExtra("PURCHASEOBJECT")).getProduct().getLocations().size());
        // back steps one page
        activity.onBackPressed();
        assertEquals(2, currentPage());
        // the destination page's view, made again on the way back, has its markers and area on its new map
        GoogleMap toMap = mapOf(page(TravelOrderToFragment.class));
        // The recreated view's map gets the two markers and the single area polygon drawn again.
        assertEquals(2, toMap.getMarkers().size());
        assertEquals(1, toMap.getPolygons().size());
    }

    @Test
    public void leavingRightAfterADragLooksNothingUp() {
        // The drag runs with no geocoder stub set, and the wizard is left and destroyed at once.
        // The final idle runs any lookup still pending; the test passes if nothing throws.
        mapOf(page(TravelOrderFromFragment.class)).dragCameraTo(new LatLng(60.44, 22.20));
        activity.onBackPressed();
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void destinationMovedToASpotWithoutAStreetCannotBeChosen() throws Exception {
        pickStartByMap();
        View to = page(TravelOrderToFragment.class).getView();
        geocoderKnows("Harbour Road", "2", "Harbour Road 2, 20100 City", 60.46, 22.30);
        // The first drag reaches a place with a street, so the destination can be selected.
        mapOf(page(TravelOrderToFragment.class)).dragCameraTo(new LatLng(60.46, 22.30));
        idle();
        assertTrue(to.findViewById(R.id.btnSelectTo).isEnabled());
        // This answer has no street or number, only an address line, which disables selecting the
        // destination.
        geocoderKnows(null, null, "Lake, City", 60.47, 22.31);
        mapOf(page(TravelOrderToFragment.class)).dragCameraTo(new LatLng(60.47, 22.31));
        idle();
        assertFalse(to.findViewById(R.id.btnSelectTo).isEnabled());
    }

    @Test
    public void destinationOutsideTheAreaIsRefusedWithTheReason() throws Exception {
        pickStartByMap();
        // inside the area's bounds, but outside its slanted north-west edge
        pickDestinationBySearch(60.49, 22.17);
        searchRides(10);

        // The refusal keeps the wizard on page 2. The error text is shown, the search button is
        // enabled again and the progress view is hidden.
        assertEquals(2, currentPage());
        TextView error = page(TravelOrderSearchFragment.class).getView().findViewById(R.id.errorText);
        assertEquals("The destination is outside the service area.", error.getText().toString());
        assertTrue(page(TravelOrderSearchFragment.class).getView().findViewById(R.id.btnSearch).isEnabled());
        assertFalse(page(TravelOrderSearchFragment.class).getView().findViewById(R.id.progress).isShown());
    }
}
