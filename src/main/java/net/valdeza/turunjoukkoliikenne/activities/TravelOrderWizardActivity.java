/*
 * Runs a four-page trip-ordering wizard in a pager that cannot be swiped: pick an origin on a map,
 * pick a destination, search for a time, then choose one of the offered pickup times. The activity
 * holds the shared state (both addresses, the product's location GeoJSON and its bounds, the
 * searched time), and the pages report back through listeners wired in initFragments, which either
 * store a value or move the pager. onStart makes sure the product has location data, loading it
 * when absent, and pushes the bounds into the two address pages. The search page triggers
 * searchTrips, whose response fills the last page with times; picking one writes the trip legs
 * onto the product and launches the purchase flow, and the wizard finishes when that flow returns
 * OK.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fragment.TravelOrderFragment;
import app.fragment.TravelOrderFromFragment;
import fragment.TravelOrderSearchFragment;
import app.fragment.TravelOrderToFragment;

import app.helper.GeoJsonHelper;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import session.AppSession;
import callback.AddressCallback;
import purchase.PurchaseObject;
import user.data.AppConfig;
import shop.model.ApiResponse;
import shop.model.PaymentAccount;
import shop.model.Product;
import model.ProductList;
import analytics.AnalyticsEvents;
import util.Clock;
import utils.ForegroundTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.utils.CustomViewPager;
import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page indexes are fixed by the add order in initFragments (0 origin, 1 destination, 2 time
 * search, 3 pickup-time list), and several methods cast fragments by these indexes, so reordering
 * pages means updating every such cast and the titles in getPageTitle.
 */
public class TravelOrderWizardActivity extends AppCompatActivity {

    // fragments
    private final List<Fragment> fragments = new ArrayList<>();

    // data & utilities
    private PaymentAccount selectedAccount = null;
    /**
     * Taken from the intent and passed unchanged to the purchase activity.
     */
    private String messageText = null;
    private Product selectedProduct = null;
    /**
     * Null until updateMapBounds runs, so the pages built in initFragments start with null bounds
     * and receive the real ones later through setBounds.
     */
    private LatLngBounds mapBounds = null;
    /**
     * Starts as the last known device position, if one could be parsed, and is replaced by the
     * centre of the bounds when missing or outside them.
     */
    private Location centerLocation = null;
    private Address originAddress;
    private Address destinationAddress;
    /**
     * GeoJSON of the product's area, applied to both address pages and again to the destination
     * page whenever the origin changes.
     */
    private JSONObject locationJson;
    private WizardPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    private TextView titleView;
    private LinearLayout progressSpinner;

    /**
     * Stays 0 until the search page reports a time through setPickupTime; searchProducts formats
     * whatever value is held here.
     */
    private long pickupTime = 0;

    // status etc states
    private boolean submitting = false;
    /**
     * Guards searchProducts against a second request while one is in flight; cleared at the start
     * of handleProductResponse.
     */
    private boolean searching = false;

    /**
     * Source of selectedProduct in onCreate and forwarded to the purchase activity with the chosen
     * trip set on it.
     */
    private PurchaseObject purchaseObject;

    // Purchase activity intent launcher
    private final ActivityResultLauncher<Intent> activityLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onPurchaseResult);

    /**
     * Wraps the base context so resources resolve in the app's selected language before any layout
     * is inflated.
     */
    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(base));
    }

    @Override
    public void onBackPressed() {

        // Back steps to the previous page; only on the first page does it leave the activity.
        int currentPage = viewPager.getCurrentItem();
        if (currentPage == 0) {
            super.onBackPressed();
        } else {
            currentPage = currentPage - 1;
            if (currentPage < 0) {
                currentPage = 0;
            }
            viewPager.setCurrentItem(currentPage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_order_wizard);

        viewPager = findViewById(R.id.container);

        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        // disable swipe-left/right on view-pager
        viewPager.setPagingEnabled(false);

        titleView = findViewById(R.id.title);

        progressSpinner = findViewById(R.id.progressSpinner);
        // last position data
        final HashMap<String, String> locationData = ForegroundTracker.getInstance().getLastLocation();
        // A missing key, a missing map or an unparsable number throws here and is swallowed,
        // leaving centerLocation null, which updateMapBounds later treats as a reason to use the
        // bounds centre.
        try {
            final double longitude = Double.parseDouble(locationData.get("LONGITUDE"));
            final double latitude = Double.parseDouble(locationData.get("LATITUDE"));
            centerLocation = new Location("GEO");
            centerLocation.setLatitude(latitude);
            centerLocation.setLongitude(longitude);
        } catch (Exception e) {
            // ignore error
        }

        // prepare for use within adapter
        initFragments();
        // set adapter - only the current fragment is resumed
        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // get parameters from intent
        purchaseObject = (PurchaseObject) getIntent().getSerializableExtra("PURCHASEOBJECT");
        selectedAccount = (PaymentAccount) getIntent().getSerializableExtra("SELECTED_ACCOUNT");
        messageText = getIntent().getStringExtra("MessageText");

        // The intent must carry PURCHASEOBJECT, since getProduct is called on it without a check.
        selectedProduct = purchaseObject.getProduct();

        // associate adapter with view-pager
        viewPager.setAdapter(pagerAdapter);
        // listen for switches so we can update data within pages after change
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Pushes the current addresses into the fragment at this position, then sets the
                // header from getPageTitle.
                Fragment fragment = fragments.get(position);
                // Only pages implementing AddressCallback receive the current addresses.
                if (fragment instanceof AddressCallback) {
                    ((AddressCallback) fragment).onAddressesChanged(originAddress, destinationAddress);
                }

                CharSequence pageTitle = pagerAdapter.getPageTitle(position);
                titleView.setText(pageTitle.toString());
            }
        });
        // The page listener is not called for the initial page, so the first title is set here
        // directly.
        titleView.setText(pagerAdapter.getPageTitle(0));
    }

    /**
     * Runs each time the activity becomes visible again, including after a purchase flow that did
     * not return OK, so the bounds are re-applied then too.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (selectedProduct == null) {
            finish();
            return;
        }
        // A product without location JSON is fetched again by id to get the full data; otherwise
        // the bounds can be applied at once.
        if (selectedProduct.getLocationJson() == null) {
            showProgress();
            // make request to get full data for this product
            AppSession.getInstance().loadLocations(selectedProduct.getProductId(), this::handleLocationResponse);
        } else {
            updateMapBounds();
        }
    }

    /**
     * On an OK status the first product of the returned list replaces selectedProduct and its
     * bounds are applied; on any other status, or an empty list, the old product stays and no
     * bounds are set. The spinner is hidden in every case.
     */
    private boolean handleLocationResponse(ApiResponse apiResponse) {
        if (apiResponse.getStatus() == ApiResponse.STATUS_OK) {
            ProductList products = apiResponse.getData(ProductList.class);
            if (products.size() > 0) {
                selectedProduct = (Product) products.get(0);
                updateMapBounds();
            }
        }
        hideProgress();
        return false;
    }

    private void updateMapBounds() {
        locationJson = selectedProduct.getLocationJson();
        mapBounds = GeoJsonHelper.getBounds(locationJson);
        // Casts rely on pages 0 and 1 being the origin and destination fragments.
        final TravelOrderFromFragment fromFragment = (TravelOrderFromFragment) this.fragments.get(0);
        final TravelOrderToFragment toFragment = (TravelOrderToFragment) this.fragments.get(1);
        fromFragment.setBounds(mapBounds);
        toFragment.setBounds(mapBounds);
        fromFragment.applyGeoJson(locationJson);
        toFragment.applyData(locationJson);

        // Example: with no saved position useCenter is true; with a saved position inside the
        // bounds it becomes false and the origin map keeps its own location; with a position
        // outside the bounds it becomes true and the origin map is moved to the bounds centre.
        // Only the origin page receives updateLocation.
        boolean useCenter = centerLocation == null;
        if (centerLocation != null && mapBounds != null) {
            useCenter = !mapBounds.contains(new LatLng(centerLocation.getLatitude(), centerLocation.getLongitude()));
        }

        if (useCenter) {
            centerLocation = new Location("CENTER");
            centerLocation.setLatitude(mapBounds.getCenter().latitude);
            centerLocation.setLongitude(mapBounds.getCenter().longitude);
            fromFragment.updateLocation(centerLocation);
        }
    }

    /**
     * Creates the four pages in fixed order and connects each page's listeners to activity methods
     * that store values or switch pages.
     */
    private void initFragments() {

        final TravelOrderFromFragment fromFragment = TravelOrderFromFragment.newInstance(mapBounds, centerLocation);
        fragments.add(0, fromFragment);
        // Confirming the origin moves the wizard to the destination page.
        fromFragment.setConfirmListener(this::onStartSelected);
        fromFragment.setAddressListener((address) -> {
            this.setOriginAddress(fromFragment, address);
        });

        // originAddress is null at creation. The destination page gets the origin later through
        // onAddressesChanged.
        final TravelOrderToFragment toFragment = TravelOrderToFragment.newInstance(mapBounds, originAddress);
        fragments.add(1, toFragment);

        // listen for steps from destination fragment
        toFragment.setStepListener(this::showStep);
        toFragment.setAddressListener((address) -> {
            this.setDestinationAddress(address);
        });

        final TravelOrderSearchFragment searchFragment = TravelOrderSearchFragment.newInstance();
        fragments.add(2, searchFragment);
        // A request for page 3 runs the trip search first; the pickup-time page is shown only
        // after a successful response.
        searchFragment.setStepListener(this::onStepRequested);
        searchFragment.setTimeListener(this::setPickupTime);

        final TravelOrderFragment selectFragment = TravelOrderFragment.newInstance();
        fragments.add(3, selectFragment);
        // The pickup-time page can send the user back to an earlier page, and selecting a time
        // submits the trip.
        selectFragment.setPlaceListener(this::showStepFromDetails);
        selectFragment.setTimeListener(this::onPickupTimeSelected);
    }

    private void hideProgress() {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(View.VISIBLE);
        }
    }

    private void onStartSelected() {
        setCurrentPage(1);
    }

    private void showStep(int page) {
        setCurrentPage(page);
    }

    private void showStepFromDetails(int page) {
        setCurrentPage(page);
    }

    private void setCurrentPage(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * Stores the origin, then refreshes the destination page with the same bounds, the origin
     * map's zoom, the GeoJSON and both addresses, so the second map opens where the first one was.
     * The address is dereferenced here, so it must not be null.
     */
    private void setOriginAddress(TravelOrderFromFragment fromFragment, Address address) {
        originAddress = address;
        originAddress.getAddressLine(0);
        originAddress.getPremises();

        final TravelOrderToFragment toFragment = (TravelOrderToFragment) fragments.get(1);
        toFragment.setBounds(mapBounds);
        toFragment.setZoom(fromFragment.getZoom());
        toFragment.applyData(locationJson);
        toFragment.onAddressesChanged(originAddress, destinationAddress);
    }

    /**
     * The stored destination is read by searchProducts and submitTrip, so it must be set before
     * the search page asks for page 3.
     */
    private void setDestinationAddress(Address address) {
        destinationAddress = address;
        destinationAddress.getAddressLine(0);
        destinationAddress.getPremises();
    }

    /**
     * Page 3 is never opened directly from the search page; searchProducts switches to it when
     * times arrive.
     */
    private void onStepRequested(int page) {
        if (page == 3) {
            searchProducts();
        } else {
            setCurrentPage(page);
        }
    }

    private void setPickupTime(long time) {
        pickupTime = time;
    }

    /**
     * Search product list with given time & place data.
     */
    public synchronized void searchProducts() {

        // prevent other calls for submit if one is in progress
        if (!searching) {

            // we are now trying to search
            searching = true;

            // Only the origin entry carries the timestamp; the destination entry has none.
            final String timestamp = Clock.getInstance().formatTimestamp(pickupTime);

            // prepare data for query
            final List<Object> locations = new ArrayList<>();

            final HashMap<String, Object> originEntry = new HashMap<>();
            // Coordinates are sent as strings, not numbers.
            originEntry.put("latitude", String.valueOf(originAddress.getLatitude()));
            originEntry.put("longitude", String.valueOf(originAddress.getLongitude()));
            originEntry.put("type", "trip_from");
            originEntry.put("normalized", originAddress.getAddressLine(0));
            originEntry.put("timestamp", timestamp);
            locations.add(originEntry);

            final HashMap<String, Object> destinationEntry = new HashMap<>();
            destinationEntry.put("latitude", String.valueOf(destinationAddress.getLatitude()));
            destinationEntry.put("longitude", String.valueOf(destinationAddress.getLongitude()));
            destinationEntry.put("type", "trip_to");
            destinationEntry.put("normalized", destinationAddress.getAddressLine(0));
            locations.add(destinationEntry);

            final HashMap<String, Object> parameters = new HashMap<>();
            // The request body holds one key, "location", with a two-item list in the order
            // origin, destination.
            parameters.put("location", locations);

            // disable UI until result is returned
            showProgress();

            ((TravelOrderSearchFragment) fragments.get(2)).showLoading();

            // submit asynchronous request
            final String options = AnalyticsEvents.buildLabel("purchase", "query for Travel order product with time & places");
            // searching stays true until handleProductResponse runs, so repeated taps during the
            // request are ignored.
            AppSession.getInstance().searchTrips(parameters, selectedProduct.getProductId(), options, this::handleProductResponse);
        }
    }

    /**
     * Clears searching first, so a new search is possible even when parsing below fails.
     */
    private boolean handleProductResponse(ApiResponse response) {

        searching = false;

        List<String> timestamps = new ArrayList<>();

        if (response.getStatus() == ApiResponse.STATUS_OK) {
            final JSONObject responseJson = response.getData();
            if (responseJson != null && responseJson.length() > 0) {

                try {
                    String available_times_reason = "";
                    // Each product's available_times_reason is read; only products with an empty
                    // reason contribute their available_times timestamps.
                    final JSONArray products = responseJson.getJSONArray("product");
                    for (int i = 0; i < products.length(); i++) {
                        final JSONObject json = products.getJSONObject(i);
                        available_times_reason = json.getString("available_times_reason");
                        if (available_times_reason.length()==0) {
                            final JSONArray times = json.getJSONArray("available_times");
                            for (int j = 0; j < times.length(); j++) {
                                final JSONObject time = times.getJSONObject(j);
                                timestamps.add(time.getString("timestamp"));
                            }
                        }
                    }

                    // Only the reason of the last product decides the outcome. Example: two
                    // products, the first with a non-empty reason and the second with "", give the
                    // second's times and open page 3; an empty product array leaves the reason ""
                    // and opens page 3 with an empty list.
                    if (available_times_reason.length()==0) {
                        ((TravelOrderFragment) this.fragments.get(3)).setPickupTimes(timestamps);
                        setCurrentPage(3);
                    } else {
                        ((TravelOrderSearchFragment) this.fragments.get(2)).showError(available_times_reason);
                    }

                } catch (Exception e) {
                    // A missing key or a wrong type lands here; the error is logged, the page does
                    // not change, and the spinner is still hidden below.
                    Log.e("TravelOrderWizardAct", e.getMessage());
                }
            }

        } else {
            // A failed response shows the generic text, unless status is 0 and the error carries a
            // non-empty message, which is shown instead.
            String error = this.getString(R.string.no_ride_found);
            if (response.getStatus() == 0) {
                final String message = response.getError().getMessage();
                if (message != null && message.length() > 0) {
                    error = message;
                }
            }
            ((TravelOrderSearchFragment) this.fragments.get(2)).showError(error);
        }
        // Reached on every path, including an OK response with empty data, where the page stays as
        // it was.
        hideProgress();
        return false;
    }

    private void onPickupTimeSelected(long time) {
        this.submitTrip(time);
    }

    /**
     * Stores the selected trip on the product and starts the purchase activity.
     */
    public synchronized void submitTrip(long timestamp) {

        // prevent other calls for submit if one is in progress
        if (!submitting) {

            // we are now trying to submit
            submitting = true;

            // prepare data for this trip (one leg)
            final HashMap<String, String> origin = new HashMap<>();
            // The leg maps carry the same keys as the search request; only the origin has the
            // selected timestamp.
            origin.put("type", "trip_from");
            origin.put("timestamp", Clock.getInstance().formatTimestamp(timestamp));
            origin.put("latitude", String.valueOf(originAddress.getLatitude()));
            origin.put("longitude", String.valueOf(originAddress.getLongitude()));
            origin.put("normalized", originAddress.getAddressLine(0));

            final HashMap<String, String> destination = new HashMap<>();
            destination.put("type", "trip_to");
            destination.put("latitude", String.valueOf(destinationAddress.getLatitude()));
            destination.put("longitude", String.valueOf(destinationAddress.getLongitude()));
            destination.put("normalized", destinationAddress.getAddressLine(0));

            // this product is now filled with additional data, in place of a trip picked before
            selectedProduct.getLocations().clear();
            // Clearing first makes a repeat submission after a cancelled purchase replace the two
            // legs instead of adding more.
            selectedProduct.addLocation(origin);
            selectedProduct.addLocation(destination);

            // the same locations are also set on the product JSON
            final JSONObject productJson = selectedProduct.getJson();
            // This local array is separate from the locationJson field, which still holds the
            // product's area GeoJSON.
            final JSONArray locationJson = new JSONArray();
            try {
                final JSONObject orig = new JSONObject();
                final JSONObject dest = new JSONObject();

                orig.putOpt("type", "trip_from");
                orig.putOpt("timestamp", Clock.getInstance().formatTimestamp(timestamp));
                orig.putOpt("latitude", String.valueOf(originAddress.getLatitude()));
                orig.putOpt("longitude", String.valueOf(originAddress.getLongitude()));
                orig.putOpt("normalized", originAddress.getAddressLine(0));
                dest.putOpt("type", "trip_to");
                dest.putOpt("latitude", String.valueOf(destinationAddress.getLatitude()));
                dest.putOpt("longitude", String.valueOf(destinationAddress.getLongitude()));
                dest.putOpt("normalized", destinationAddress.getAddressLine(0));
                locationJson.put(orig);
                locationJson.put(dest);

                // putOpt replaces any "location" array the product JSON already had. The text is
                // kept too, as the JSON itself does not travel with the product in an Intent.
                productJson.putOpt("location", locationJson);
                selectedProduct.setJsonText(productJson.toString());
            } catch (JSONException e) {
                // On failure the product's JSON text keeps its old content, while its locations
                // list already holds the new legs.
                Log.e("TravelOrderWizardAct", "Could not create JSON from locations!", e);
            }

            // The product is set on the purchase object only when one was passed in.
            if (purchaseObject != null) {
                purchaseObject.setSelectedProduct(selectedProduct);
            }

            // create intent for payment activity
            final Intent intent = new Intent();
            // The purchase activity is the default target; in simple mode the payment selection
            // activity is used instead and also receives the product directly.
            intent.setClass(this, PurchaseActivity.class);
            if (AppConfig.getInstance().isSimpleMode()) {
                intent.setClass(this, SelectPaymentPrePurchaseActivity.class);
                intent.putExtra("SELECTED_PRODUCTS", selectedProduct);
            }
            intent.putExtra("PURCHASEOBJECT", purchaseObject);
            intent.putExtra("MessageText", messageText);
            intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // submitting stays true until onPurchaseResult runs, so further selections are ignored
            // while the purchase flow is open.
            activityLauncher.launch(intent);
        }
    }

    /**
     * Clears submitting so another time can be picked; an OK result closes the wizard, and any
     * other result leaves the user on the pickup-time page.
     */
    private void onPurchaseResult(ActivityResult result) {

        // mark submit procedure as completed
        submitting = false;

        if (result.getResultCode() == Activity.RESULT_OK) {
            finish();
        } else {
            if (result.getResultCode() == Activity.RESULT_CANCELED) {
                // purchase was cancelled, do nothing
            }
        }
    }

    /**
     * Adapter class for page switching
     */
    public class WizardPagerAdapter extends FragmentPagerAdapter {

        public WizardPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            // Four pages, as filled by initFragments.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int index) {
            // Indexes outside 0..3 give null.
            if (index == 0 || index == 1 || index == 2 || index == 3) {
                return fragments.get(index);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Example: position 2 with four fragments gives the select_time text followed by "
            // 3/4"; positions outside 0..3 give an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.start_address) + ' ' + (position + 1) + '/' + fragments.size();
                    break;
                case 1:
                    title = getString(R.string.end_address) + ' ' + (position + 1) + '/' + fragments.size();
                    break;
                case 2:
                    title = getString(R.string.select_time) + ' ' + (position + 1) + '/' + fragments.size();
                    break;
                case 3:
                    title = getString(R.string.desired_pickup_time) + ' ' + (position + 1) + '/' + fragments.size();
                    break;

            }

            return title;

        }
    }

}
