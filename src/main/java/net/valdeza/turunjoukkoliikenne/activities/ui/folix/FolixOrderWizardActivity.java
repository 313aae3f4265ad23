/*
 * Runs a step-by-step order wizard for a ride product: pick a start (free address or listed stop),
 * a destination, a date and time, then one of the times found by a trip search, and finally launch
 * the purchase screen. Each step is a fragment in one container. Its listener calls back here,
 * storing the choice in fromAddress, toAddress or pickupTime and showing the next fragment.
 * onStart loads the product's location data if missing, and applySelectedProduct derives the
 * bounds, stop lists, defaults and fallback location that later fragments are created with.
 * purchaseInProgress and queryInProgress allow one purchase launch and one time query at a time.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.content.Context;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.helper.GeoJsonHelper;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.SelectPaymentPrePurchaseActivity;
import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shop.model.ApiResponse;
import shop.model.PaymentAccount;
import shop.model.Product;
import model.ProductList;

import purchase.PurchaseObject;
import session.AppSession;
import analytics.AnalyticsEvents;
import util.Clock;
import utils.ForegroundTracker;
import user.data.AppConfig;

public class FolixOrderWizardActivity extends AppCompatActivity {

    /**
     * Set by the pickers. Both must be non-null before createDateTimeFragment feeds them on, and
     * before queryAvailableTimes or startPurchase read their coordinates.
     */
    private Address fromAddress,toAddress;
    private final boolean isEnabled = false;
    /**
     * Milliseconds chosen in the DateTime step, formatted by Clock for the trip query.
     */
    private long pickupTime = 0;
    /**
     * Set in startPurchase and reset only in onPurchaseResult.
     */
    private boolean purchaseInProgress = false;
    /**
     * Set in queryAvailableTimes and reset first thing in onAvailableTimesReceived.
     */
    private boolean queryInProgress = false;
    private PaymentAccount selectedAccount = null;
    private String messageText = null;
    private PurchaseObject purchaseObject;
    private JSONObject productJson;
    private final float zoomLevel = 12.0f;
    private DateTimeFragment dateTimeFragment;
    private View progressSpinner;
    private Product selectedProduct = null;
    /**
     * Stays null until applySelectedProduct runs, so fragments created before that get null
     * bounds.
     */
    private LatLngBounds bounds = null;
    private ArrayList<Address> fromAddresses;
    private ArrayList<Address> toAddresses;
    /**
     * Starts as the last known position, if parseable. applySelectedProduct replaces it with the
     * bounds centre when it is missing or outside.
     */
    private Location location = null;
    private DialogFragment currentFragment = null;
    private final int pendingStep = 0;
    private Address defaultFromAddress;
    private Address defaultToAddress;
    /**
     * Records which start path the Choice step took. onBusStopStepChosen needs it to rebuild steps
     * 2 and 3 the same way.
     */
    private boolean usingBusStop = false;

    /**
     * Startup the activity. Based on the Wizard style the actual code is done in different
     * fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folix_order_wizard);
        LinearLayout fragmentContainer = findViewById(R.id.fragmentcontainer);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);
        TextView titleView = findViewById(R.id.title);
        progressSpinner = findViewById(R.id.progressSpinner);

        // The intent must carry PURCHASEOBJECT, since getProduct is called on it directly.
        purchaseObject = (PurchaseObject) getIntent().getSerializableExtra("PURCHASEOBJECT");
        selectedAccount = (PaymentAccount) this.getIntent().getSerializableExtra("SELECTED_ACCOUNT");
        messageText = getIntent().getStringExtra("MessageText");
        selectedProduct = purchaseObject.getProduct();

        // Hide spinner initialy
        progressSpinner.setVisibility(View.GONE);
        // Any failure leaves location null: a null map, a missing key or text that is not a
        // number. applySelectedProduct then falls back to the bounds centre.
        HashMap<String, String> positionMap = ForegroundTracker.getInstance().getLastLocation();
        try {
            double longitude = Double.parseDouble(positionMap.get("LONGITUDE"));
            double latitude = Double.parseDouble(positionMap.get("LATITUDE"));
            location = new Location("GEO");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        } catch (Exception e) {
        }
        // The first step is not put on the back stack.
        showFragment(createChoiceFragment(), "Choice", false);
     }

    /**
     * Apply the language that is set.
     * @param newBase the specific content.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    /**
     * Create StopSelection fragment.
     * @param pickStart true when the start stop is picked, false for the destination stop
     * @param address the preselected address
     * @return the created Fragment
     */
    public BusStopSelectFragment createBusStopFragment(boolean pickStart, Address address) {
        // bounds and the stop lists are read when the fragment is created. They stay null until
        // applySelectedProduct has run, and the lists are only filled for products with the
        // ENFORCE_ONE_LOCATION flag. The start picks from the trip_from stops, the destination
        // from the trip_to stops.
        BusStopSelectFragment fragment = BusStopSelectFragment.newInstance(bounds, address, pickStart ? this.fromAddresses : this.toAddresses);
        // pickStart is captured in the listener, so the same fragment class serves both the start pick
        // (true) and the destination pick (false).
        fragment.setListener(modalAddress  -> onLocationPicked(pickStart, modalAddress));
        return fragment;
    }

    /**
     * Create Choice selection fragment, where the user picks either an address
     * or a bus stop as the start.
     * @return the created Fragment
     */
    public ChoiceFragment createChoiceFragment() {
        ChoiceFragment fragment = ChoiceFragment.newInstance();
        fragment.setListener(value -> showFromOrBusStop(value));
        return fragment;
    }

    /**
     * Create Confirm fragment, where the pickup time is picked from the
     * available times.
     * @return the created Fragment
     */
    public ConfirmFragment createConfirmFragment() {
        ConfirmFragment fragment = ConfirmFragment.newInstance();
        fragment.setListener(value -> onPickupTimeSelected(value));
        return fragment;
    }

    /**
     * Create the DateTimeFragment. A selected time starts the query
     * for the available times.
     *
     * @return the created Fragment
     */
    public DateTimeFragment createDateTimeFragment() {
        // Kept in a field because queryAvailableTimes and onAvailableTimesReceived call
        // showLoading and showError on it.
        dateTimeFragment = DateTimeFragment.newInstance(this.fromAddress, this.toAddress);
        // The step listener lets the user jump back to step 2 or 3, handled in
        // onBusStopStepChosen.
        dateTimeFragment.setStepListener(value -> onBusStopStepChosen(value));
        dateTimeFragment.setTimeListener(value ->  onDateTimeSelected(value));
        return dateTimeFragment;
    }

    /**
     * Create FromStop selection fragment
     * @return the created Fragment
     */
    public FromStopFragment createFromFragment() {
        // The current picks are passed on and may still be null on the first visit.
        FromStopFragment fragment = FromStopFragment.newInstance(this.bounds, this.location);
        fragment.setListener(address -> onFromAddressSelected(address));
        fragment.setBounds(bounds);
        fragment.setAddresses(fromAddress, toAddress);
        return fragment;
    }

    /**
     * Create the destination address fragment
     * @return the created Fragment
     */
    public ToAddressFragment createToFragment() {
        ToAddressFragment fragment = ToAddressFragment.newInstance(this.bounds, this.fromAddress);
        fragment.setListener(value -> onToAddressSelected(value));
        // Goes back to the start stop picker, preselecting the current fromAddress.
        fragment.setStepListener(value -> showFromBusStopPicker(value));
        fragment.setBounds(bounds);
        fragment.setProductJson(productJson);
        fragment.setAddresses(fromAddress, toAddress);
        return fragment;
    }


    /**
     * Builds the start and end locations twice. First as maps added to the product's location
     * list, then as a JSON array stored under location in the product JSON and its text. Only the
     * start carries the timestamp. A second call while a purchase is open does nothing.
     */
    public synchronized void startPurchase(long timestamp) {
        // Make sure that we just start one purchase at the time
        if (!purchaseInProgress) {
            purchaseInProgress = true;
            // Add the locations.
            HashMap<String, String> startLocation = new HashMap<>();
            startLocation.put("type", "trip_from");
            startLocation.put("timestamp", Clock.getInstance().formatTimestamp(timestamp));
            startLocation.put("latitude", String.valueOf(fromAddress.getLatitude()));
            startLocation.put("longitude", String.valueOf(fromAddress.getLongitude()));
            // The first address line is sent as the normalized address.
            startLocation.put("normalized", fromAddress.getAddressLine(0));

            HashMap<String, String> endLocation = new HashMap<>();
            endLocation.put("type", "trip_to");
            endLocation.put("latitude", String.valueOf(toAddress.getLatitude()));
            endLocation.put("longitude", String.valueOf(toAddress.getLongitude()));
            endLocation.put("normalized", toAddress.getAddressLine(0));

            // A purchase cancelled earlier left its locations on the product.
            selectedProduct.getLocations().clear();
            selectedProduct.addLocation(startLocation);
            selectedProduct.addLocation(endLocation);
            JSONObject json = selectedProduct.getJson();
            JSONArray listOfLocations = new JSONArray();
            try {
                JSONObject startLocationObject = new JSONObject();
                JSONObject endLocationObject = new JSONObject();
                startLocationObject.putOpt("type", "trip_from");
                startLocationObject.putOpt("timestamp", Clock.getInstance().formatTimestamp(timestamp));
                startLocationObject.putOpt("latitude", String.valueOf(fromAddress.getLatitude()));
                startLocationObject.putOpt("longitude", String.valueOf(fromAddress.getLongitude()));
                startLocationObject.putOpt("normalized", fromAddress.getAddressLine(0));

                endLocationObject.putOpt("type", "trip_to");
                endLocationObject.putOpt("latitude", String.valueOf(toAddress.getLatitude()));
                endLocationObject.putOpt("longitude", String.valueOf(toAddress.getLongitude()));
                endLocationObject.putOpt("normalized", toAddress.getAddressLine(0));

                listOfLocations.put(startLocationObject);
                listOfLocations.put(endLocationObject);

                // Put the locations into the product JSON, and its text, which travels with the
                // product in an Intent
                json.putOpt("location", listOfLocations);
                selectedProduct.setJsonText(json.toString());
            } catch (JSONException e) {
                Log.e("FolixOrderWizardA", "Could not create JSON from locations!", e);
            }
            if (purchaseObject != null)
                purchaseObject.setSelectedProduct(selectedProduct);

            Intent purchaseIntent = new Intent();
            purchaseIntent.setClass(this, PurchaseActivity.class);
            // Simple mode swaps the target to the payment selection screen and also passes the
            // product directly.
            if (AppConfig.getInstance().isSimpleMode()) {
                purchaseIntent.setClass(this, SelectPaymentPrePurchaseActivity.class);
                purchaseIntent.putExtra("SELECTED_PRODUCTS", selectedProduct);
            }
            purchaseIntent.putExtra("PURCHASEOBJECT", purchaseObject);
            purchaseIntent.putExtra("MessageText", messageText);
            purchaseIntent.putExtra("SELECTED_ACCOUNT", selectedAccount);
            purchaseIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The result comes back in onPurchaseResult, which clears purchaseInProgress.
            resultLauncher.launch(purchaseIntent);
        }
    }


    /**
     * Sends the same two locations as startPurchase, using pickupTime for the start timestamp.
     * Progress stays visible until onAvailableTimesReceived runs. A call made while a query is
     * pending is dropped.
     */
    public synchronized void queryAvailableTimes() {
        // Make sure that we just do query once at the time
        if (!queryInProgress) {
            queryInProgress = true;

            String utcTimestamp = Clock.getInstance().formatTimestamp(pickupTime);

            ArrayList<HashMap<String, String>> locList = new ArrayList<>();
            HashMap<String, String> startLocation = new HashMap<>();
            startLocation.put("latitude", String.valueOf(fromAddress.getLatitude()));
            startLocation.put("longitude", String.valueOf(fromAddress.getLongitude()));
            startLocation.put("type", "trip_from");
            startLocation.put("normalized", fromAddress.getAddressLine(0));
            startLocation.put("timestamp", utcTimestamp);
            locList.add(startLocation);

            HashMap<String, String> endLocation = new HashMap<>();
            endLocation.put("latitude", String.valueOf(toAddress.getLatitude()));
            endLocation.put("longitude", String.valueOf(toAddress.getLongitude()));
            endLocation.put("type", "trip_to");
            endLocation.put("normalized", toAddress.getAddressLine(0));
            locList.add(endLocation);

            HashMap<String, Object> params = new HashMap<>();
            params.put("location", locList);

            showProgress();
            dateTimeFragment.showLoading();
            String text = AnalyticsEvents.buildLabel("purchase", "query for F\u00f6lix order product with time & places");
            AppSession.getInstance().searchTrips(params, this.selectedProduct.getProductId(), text
                    , response -> onAvailableTimesReceived(response)
            );
        }
    }

    /**
     * Status 1 is handled as success. Times are collected from each product whose
     * available_times_reason is empty, but only the last product's reason decides the outcome. For
     * example, if the first product has an empty reason and 3 times and the second has reason x,
     * error x is shown and the 3 times are dropped. No products at all gives a Confirm step with
     * an empty list.
     */
    private boolean onAvailableTimesReceived(ApiResponse response) {
        this.queryInProgress = false;
        List<String> list = new ArrayList<>();
        if (response.getStatus() == 1) {
            JSONObject json = response.getJson();
            // A null or empty JSON body with status 1 shows nothing, only hiding the progress.
            if (json != null && json.length() > 0) {
                try {
                    JSONArray products = json.getJSONArray("product");
                    String reason = "";
                    for (int i = 0; i < products.length(); ++i) {
                        JSONObject product = products.getJSONObject(i);
                        reason = product.getString("available_times_reason");
                        new StringBuilder().append("available_times_reason : ").append(reason);
                        if (reason.length() == 0) {
                            JSONArray availableTimes = product.getJSONArray("available_times");
                            for (int x = 0;x < availableTimes.length(); ++x) {
                                JSONObject timestamp = availableTimes.getJSONObject(x);
                                timestamp.getString("timestamp");
                                list.add(timestamp.getString("timestamp"));
                             }
                        }
                    }
                    if (reason.length() == 0) {
                        ConfirmFragment fragment = this.createConfirmFragment();
                        fragment.setAvailableTimes(list);
                        // Put on the back stack so back returns to the date and time step.
                        showFragment(fragment, "Confirm", true);
                    } else {
                        this.dateTimeFragment.showError(reason);
                    }
                } catch (Exception e) {
                    Log.e("FolixOrderWizardA", e.getMessage());
                }
            }
        } else this.dateTimeFragment.showError(getString(R.string.no_ride_found));
        hideProgress();
        return false;
    }
    // Result callback of the purchase activity.
    private final ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                    result -> onPurchaseResult(result));

    /**
     * Any result frees a new purchase. Only RESULT_OK closes the wizard; other codes leave the
     * user on the Confirm step.
     */
    private void onPurchaseResult(ActivityResult result) {
        this.purchaseInProgress = false;
        switch (result.getResultCode()) {
            case RESULT_OK:
                finish();
                break;
        }
    }

    /**
     * Replaces selectedProduct with the first product returned. A failed or empty response applies
     * nothing, so bounds and the lists keep their values.
     */
    private boolean onProductsReceived(ApiResponse response) {
        if (response.getStatus() == 1) {
            ProductList currentProducts = (ProductList) response.getData();
            if (currentProducts.size() > 0) {
                selectedProduct = currentProducts.get(0);
                applySelectedProduct();
            }
        }
        hideProgress();
        return false;
    }

    /**
     * Must run before the pickers are created, since they are built from the fields set here.
     */
    private void applySelectedProduct() {
        if (selectedProduct == null) {
            Log.e("FolixOrderWizardA", "mSelectedProduct is NULL!");
            return;
        }
        productJson = selectedProduct.getLocationJson();
        JSONObject json = selectedProduct.getListLocationJson();
        // Bounds come from the location JSON first, with the list JSON's geometry as the fallback
        // below.
        bounds = GeoJsonHelper.getBounds(productJson);
        // Only with ENFORCE_ONE_LOCATION are the stop lists and the defaults filled. Otherwise they
        // keep their earlier values, which are null on the first run.
        if (selectedProduct.getFlags().contains("ENFORCE_ONE_LOCATION")){
            fromAddresses = GeoJsonHelper.parseAddresses(json, "trip_from");
            toAddresses = GeoJsonHelper.parseAddresses(json, "trip_to");
            ArrayList<Address> defaultStartAddresses = GeoJsonHelper.parseAddresses(json, "default_trip_from");
            ArrayList<Address> defaultEndAddresses = GeoJsonHelper.parseAddresses(json, "default_trip_to");
            // Only the first default entry of each list is used.
            if (defaultStartAddresses.size()>0) defaultFromAddress = defaultStartAddresses.get(0);
            if (defaultEndAddresses.size()>0) defaultToAddress = defaultEndAddresses.get(0);
        }
        // If we could not find bounds, create it from what we have in addresses list.
        if (bounds == null && json != null) {
            bounds = GeoJsonHelper.getGeometryBounds(json);
        }
        // location counts as outside when it is null, or when bounds exist and do not contain it.
        // With location known but bounds null, it is kept. If outside and bounds are null, the new
        // Location keeps its default coordinates of 0, 0.
        boolean outside = (location == null);
        if (!outside && bounds != null && location != null) {
            outside |= !bounds.contains(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        if (outside) {
            location = new Location("CENTER");
            if (bounds != null) {
                location.setLatitude(bounds.getCenter().latitude);
                location.setLongitude(bounds.getCenter().longitude);
            }
        }
    }

    /**
     * Replaces the single container's fragment with a slide animation. Failures, such as a commit
     * after state is saved, are only logged.
     */
    private void showFragment(Fragment fragment, String tag, boolean addToStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left);
            transaction.replace(R.id.fragmentcontainer, fragment, tag );
            if (addToStack) transaction.addToBackStack(tag);
            new StringBuilder().append("Start fragment ").append(tag);
            transaction.commit();
        } catch (Exception e) {
            Log.e("FolixOrderWizardA", "Exception, could not activate fragment", e);
        }
    }

    private void hideProgress() { if (progressSpinner != null)  progressSpinner.setVisibility(View.GONE); }
    private void showProgress() { if (progressSpinner != null)  progressSpinner.setVisibility(View.VISIBLE); }

    /**
     * After a start pick the destination step follows, on the back stack. After a destination pick
     * the date and time step follows.
     */
    private void onLocationPicked(boolean pickStart, Address address) {
        String tag;
        Fragment fragment;
        boolean addToBackStack = false;

        if (pickStart) {
            this.fromAddress = address;
            fragment = createToFragment();
            addToBackStack = true;
            tag = "To";
        } else {
            this.toAddress = address;
            fragment = createDateTimeFragment();
            tag = "DateTime";
        }
        showFragment(fragment, tag, addToBackStack);
    }

    /**
     * ADDRESS opens the free address start. Any other value opens the stop picker, preset to the
     * default start stop.
     */
    private void showFromOrBusStop(int decision){

        String tag;
        Fragment fragment;

        if (decision == ChoiceFragment.ADDRESS) {

            usingBusStop = false;
            fragment = createFromFragment();
            tag = "From";


        } else {
            usingBusStop = true;
            fragment = createBusStopFragment(true, this.defaultFromAddress);
            tag = "BusStop";
        }
        showFragment(fragment, tag,false);

    }

    /**
     * The value is ignored.
     */
    private void showFromBusStopPicker(int value) {

        showFragment(createBusStopFragment(true,this.fromAddress),"BusStop", false);

    }
    /**
     * Called from the Confirm step; startPurchase ignores it while another purchase is open.
     */
    private void onPickupTimeSelected(long time) {
        new StringBuilder().append("pickupTime : ").append(time);
        startPurchase(time);
    }

    /**
     * Step 2 rebuilds the start step and step 3 the destination step, each by the path in
     * usingBusStop. The bus stop path pairs a stop start with a free destination, and the address
     * path the reverse. Other values are ignored.
     */
    private void onBusStopStepChosen(int step) {
        Fragment fragment;
        String tag = "BusStop";
        if (step == 2) {
            if (usingBusStop) {
                fragment = createBusStopFragment(true, fromAddress);
            } else {
                fragment = createFromFragment();
                tag = "From";
            }
        } else if (step == 3) {
            if (usingBusStop) {
                fragment = createToFragment();
                tag = "To";
            } else {
                fragment = createBusStopFragment(false, toAddress);
            }
        } else
            return;
        showFragment(fragment, tag, false);
    }

    /**
     * Stores the chosen time before querying, since queryAvailableTimes reads pickupTime rather
     * than a parameter.
     */
    private void onDateTimeSelected(long time) {
        new StringBuilder().append("pickupTime : ").append(time);
        this.pickupTime = time;
        queryAvailableTimes();
    }

    /**
     * On the address path the destination is picked from the stop list, preset to
     * defaultToAddress. address must be non-null because its getters are called here.
     */
    private void onFromAddressSelected(Address address) {
        this.fromAddress = address;
        this.fromAddress.getAddressLine(0);
        this.fromAddress.getPremises();
        new StringBuilder().append("lat :").append(this.fromAddress.getLatitude());
        new StringBuilder().append("lon :").append(this.fromAddress.getLongitude());

        showFragment(createBusStopFragment(false,this.defaultToAddress),"BusStop", false);
    }

    /**
     * The date and time step is created after toAddress is stored, because createDateTimeFragment
     * passes both addresses on.
     */
    private void onToAddressSelected(Address address) {
        this.toAddress = address;
        this.toAddress.getAddressLine(0);
        this.toAddress.getPremises();
        new StringBuilder().append("lat :").append(this.toAddress.getLatitude());
        new StringBuilder().append("lon :").append(this.toAddress.getLongitude());
        showFragment(createDateTimeFragment(),"DateTime", false);
    }

    /**
     * Runs on every start, including return from the purchase screen, so the product is applied
     * again each time. Without a product the wizard closes.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (selectedProduct == null) {
            finish();
            return;
        }
        // We don't seem to have the JSON for the initially selected product, lets fetch it
       if (selectedProduct.getLocationJson() == null) {
            showProgress();
            AppSession.getInstance().loadLocations(selectedProduct.getProductId(), response -> onProductsReceived(response));
        } else {
           applySelectedProduct();
        }
     }

    @Override
    public void onStop() {
        super.onStop();
    }

 }
