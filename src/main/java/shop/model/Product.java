/*
 * Represents one buyable catalog item, built mainly by fromJson from a server JSON object. Parsing
 * copies scalar fields with defaults and hands flags, prices, extra amounts and price text to
 * CategoryRepository. It then drops price entries whose payment key is not accepted and turns a
 * two-element 'location' array into trip_from and trip_to maps. The source JSON is kept as text
 * with a transient parsed cache, which getJson rebuilds on demand and getJsonObject reads named
 * sub-objects from.
 */
package shop.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.Params;
import util.CategoryRepository;

/**
 * Product defines one particular purchasable item.
 */
public class Product implements Purchasable {
    private String paymentDisplay;
    private String description;
    private double amount = 0.0;
    private String currency;
    private double amountNoVat;
    private double vatAmount;
    private double vatPercent;
    private String productId;
    private double validitySeconds = 0.0;
    private String name;
    private String groupName="";
    /**
     * Prices keyed by payment method.
     */
    private HashMap<String, Number> prices = new HashMap<>();
    /**
     * Extra payment amounts keyed by payment method.
     */
    private HashMap<String, Number> extraAmounts = new HashMap<>();
    /**
     * Product id list.
     */
    private ArrayList<String> ids = new ArrayList<>();
    private String uniqueKey = "";
    /**
     * User visible product title.
     */
    private String title="";
    private String priceText="";
    private HashMap<String, String> extraInfo = null;
    private ArrayList<HashMap<String, String>> locations = new ArrayList<>();

    private ArrayList<String> flags = new ArrayList<>();
    /**
     * Cached product data.
     */
    private String jsonText;
    private transient JSONObject json; //cache of parsed jsonText

    public Product() {
        // Every instance starts in the default group from Params, replacing the empty initial
        // value.
        setGroupName(Params.defaultGroup());
    }

    /**
     * Removes amounts whose payment method key is not known.
     */
    public static void removePaymentKeys(HashMap<String, Number> amounts) {
        // Uses the same acceptance rule as PaymentOptions.filterTypes: a CREDITCARD or FPS_
        // prefix, or an exact KNOWN_TYPES entry. Keys are collected first and removed afterwards,
        // because removing from the map while iterating its key set would throw
        // ConcurrentModificationException. The map passed in is changed in place; for example,
        // keys PLUSID, FOO and FPS_X leave PLUSID and FPS_X.
        boolean known;
        ArrayList<String> unknownKeys = new ArrayList<>();
        for (String key : amounts.keySet()) {
            known = false;
            if (key.startsWith("CREDITCARD")) {
                known = true;
            } else if (key.startsWith("FPS_")) {
                known = true;
            } else {
                for (String type : PaymentOptions.KNOWN_TYPES) {
                    if (type.equals(key)) {
                        known = true;
                    }
                }
            }
            if (!known) {
                unknownKeys.add(key);
            }
        }
        for (String key : unknownKeys) {
            amounts.remove(key);
        }
    }

    /**
     * Parse a product from json.
     *
     * @param input The product json.
     * @return Parsed product object.
     */
    public static Product fromJson(JSONObject input) {
        Product newProduct = new Product();
        // The input object itself becomes the cache, so getJson returns it without reparsing; the
        // stored text lets the cache be rebuilt after serialization.
        newProduct.json = input;
        newProduct.setJsonText(input.toString());

        newProduct.setProductId(input.optString("id", ""));
        // The same id also goes into ids, which starts empty, so a freshly parsed product has
        // exactly one entry there.
        newProduct.ids.add(input.optString("id", ""));
        newProduct.setName(input.optString("name", ""));
        newProduct.setDescription(input.optString("description", ""));
        newProduct.setCurrency(input.optString("currency", ""));
        // Missing fields fall back to empty strings and 0.0 rather than null.
        newProduct.setAmount(input.optDouble("amount", 0.0));
        newProduct.setVatAmount(input.optDouble("amount_vat", 0.0));
        newProduct.setAmountNoVat(input.optDouble("amount_no_vat", 0.0));
        newProduct.setVatPercent(input.optDouble("amount_vat_percent", 0.0));
        newProduct.setValiditySeconds(input.optDouble("validityseconds", 0.0));
        /*setting display of product payment method*/
        newProduct.setPaymentDisplay(input.optString("payment_display", ""));

        newProduct.flags = CategoryRepository.parseFlags(input.optJSONArray("flags"));
        HashMap<String, Number> amounts;
        HashMap<String, Number> extraAmounts;
        amounts = CategoryRepository.parsePrices(input);
        extraAmounts = CategoryRepository.parseExtraAmounts(input);
        newProduct.priceText = CategoryRepository.parsePriceText(input);

        // Filtering happens before the maps are stored, so a freshly parsed product's prices and
        // extra amounts hold only accepted payment keys.
        removePaymentKeys(amounts);
        removePaymentKeys(extraAmounts);
        newProduct.setPrices(amounts);
        newProduct.setExtraAmounts(extraAmounts);
        if (input.has("amount_surplus")) {
            newProduct.setPrices(amounts);
        }

        try {
            JSONArray location = input.optJSONArray("location");
            // Needs at least two entries and reads only the first two: the first becomes trip_from
            // with its timestamp, and the second becomes trip_to without one. Missing fields
            // become empty strings.
            if ((location != null) && (location.length() >= 2)) {
                JSONObject locationFrom = location.optJSONObject(0);
                JSONObject locationTo = location.optJSONObject(1);

                HashMap<String, String> locationFromMap = new HashMap<>();
                locationFromMap.put("type", "trip_from");
                locationFromMap.put("timestamp", locationFrom.optString("timestamp"));
                locationFromMap.put("latitude", locationFrom.optString("latitude"));
                locationFromMap.put("longitude", locationFrom.optString("longitude"));
                locationFromMap.put("normalized", locationFrom.optString("normalized"));

                HashMap<String, String> locationToMap = new HashMap<>();
                locationToMap.put("type", "trip_to");
                locationToMap.put("latitude", locationTo.optString("latitude"));
                locationToMap.put("longitude", locationTo.optString("longitude"));
                locationToMap.put("normalized", locationTo.optString("normalized"));

                // Both maps are added only after both are built. If either entry is not an object,
                // the resulting exception is caught and logged and no location is added.
                newProduct.addLocation(locationFromMap);
                newProduct.addLocation(locationToMap);
            }
        } catch (Exception ex) {
            Log.e("Product", "ERROR parsing location object");
        }
        return newProduct;
    }

    public void setJsonText(String jsonText) {
        this.jsonText = jsonText;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setExtraAmounts(HashMap<String, Number> amounts) {
        this.extraAmounts = amounts;
    }

    public void setValiditySeconds(double validitySeconds) {
        this.validitySeconds = validitySeconds;
    }

    public void addLocation(HashMap<String, String> location) {
        locations.add(location);
    }

    public ArrayList<String> getFlags() {
        return flags;
    }

    public String getProductId() {
        return productId;
    }

    public ArrayList<String> getIds() {
        return ids;
    }

    /**
     * List location information.
     *
     * @return JSONObject
     */
    public JSONObject getListLocationJson() {
        // Reads 'list_location' from the cached JSON, not from the locations list built by
        // fromJson.
        return getJsonObject("list_location");
    }

    /**
     * Location information is JSONObject.
     *
     * @return JSONOBject
     */
    public JSONObject getLocationJson() {
        // Gives null, with a log entry, when 'location' is missing or is not an object, such as
        // the array form that fromJson reads.
        return getJsonObject("location");
    }

    public JSONObject getJsonObject(String name) {
        JSONObject json = getJson();
        if (json != null) {
            try {
                // getJSONObject throws when the key is missing or not an object; both cases are
                // logged and give null, as does a missing cache.
                return json.getJSONObject(name);
            } catch (JSONException jex) {
                Log.e("Product", "could not make jsonObject", jex);
            }
        }
        return null;
    }

    public ArrayList<HashMap<String, String>> getLocations() {
        return locations;
    }

    public String getPriceText() {
        return priceText;
    }

    /**
     * Returns the stored map itself, so a caller's edits change this product's prices.
     */
    public HashMap<String, Number> getPrices() {
        return prices;
    }

    /**
     * Lazy initialized parsed json object from jsonText.
     *
     * @return JSONObject
     */
    public JSONObject getJson() {
        // The transient cache is empty after deserialization, so the text is reparsed on first
        // use. A failed parse is logged and retried on every later call.
        if (json != null) {
            return json;
        }
        if (jsonText != null) {
            try {
                json = new JSONObject(jsonText);
            } catch (JSONException jex) {
                Log.e("Product", "could not make product json object");
            }
        }
        return json;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getTitle() {
        return title;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setAmountNoVat(double amountNoVat) {
        this.amountNoVat = amountNoVat;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

    public void setVatPercent(double vatPercent) {
        this.vatPercent = vatPercent;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPaymentDisplay(String paymentDisplay) {
        this.paymentDisplay = paymentDisplay;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrices(HashMap<String, Number> prices) {
        this.prices = prices;
    }

}
