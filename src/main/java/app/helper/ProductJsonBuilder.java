/*
 * Builds the JSON field lists that describe a product detail screen. Each field is an object with
 * a "type" such as text, image, price or iconset, plus optional style, value, icons and link.
 * buildSections walks a section list and expands the "shopdetails" and "infodetails" placeholders
 * into concrete fields drawn from the product JSON; other sections pass through unchanged.
 * buildShopDetailsSection and buildBasicMainSection produce ready-made section lists. openMaps and
 * openUrl start activities for location and link fields, and getPurchaseBlockedMessage turns a
 * product's blocking reason into text.
 */
package app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import util.CategoryRepository;
import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductJsonBuilder {

    /**
     * Copies each element of entries onto the end of json. A JSONException stops the copy and
     * leaves the elements added so far.
     */
    private static void appendAll(JSONArray json,JSONArray entries) {

        try {
            for (int i = 0; i < entries.length(); i++) {
                json.put(entries.get(i));
            }
        } catch (JSONException e) {
            Log.e("ContentValues", "Exception  appeding arrays!", e);
        }
    }
    /**
     * Returns a one-element array holding a heading1 text field with the product name, an "about"
     * icon on the left and a forward arrow on the right. A missing name gives an empty heading.
     */
    public static JSONArray buildNameHeading(JSONObject product) {

        JSONArray json = new JSONArray();

        final String NAME = product.optString("name", "");

        JSONObject heading1 = null;
        try {
            heading1 = new JSONObject();
            heading1.put("type", "text");
            heading1.put("value", NAME);
            heading1.put("style", "heading1");

            JSONObject iconleft = new JSONObject();
            iconleft.put("value", "about");

            JSONObject iconright = new JSONObject();
            iconright.put("value", "ic_arrow_forward");

            heading1.put("icon-left", iconleft);
            heading1.put("icon-right", iconright);
            json.put(heading1);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Output order follows the section order. For example, a list of "shopdetails" then X yields
     * image, bus heading, price, purchase fields, description and iconset, then X itself.
     */
    public static JSONArray buildSections(Context context,JSONArray sections, JSONObject product) {

        JSONArray json = new JSONArray();

        for(int i=0;i<sections.length();i++){
            JSONObject section = sections.optJSONObject(i);
            // Sections without a type fall into the pass-through branch.
            String type = section.optString("type","");

             if(type.equals("shopdetails")) {

                 JSONObject imageField = buildImageField(section,product);
                 JSONObject busHeading = buildBusHeading(product);
                 JSONObject priceField = buildPriceField();

                 JSONArray purchaseFields = buildPurchaseFields(context,product);
                 JSONArray iconSet = buildIconSet(context,product);

                 json.put(imageField);
                 json.put(busHeading);
                 json.put(priceField);
                 appendAll(json,purchaseFields);
                 appendAll(json,iconSet);

             } else if (type.equals("infodetails")){
                 JSONArray iconSet = buildIconSet(context,product);
                 appendAll(json,iconSet);
             } else {
                 json.put(section);
             }
        }
        return json;
    }

    /**
     * A buyable product gets one button linked to the "buy" action. Otherwise a heading2 explains
     * the reason. A button is added only for travel-card reasons (link "travelcard") or a missing
     * address (link "usersettings"); any other reason yields the heading alone.
     */
    public static JSONArray buildPurchaseFields(Context context,JSONObject product) {

        JSONArray json = new JSONArray();

        try {
            final boolean BUYABLE = product.optBoolean("buyable", false);
            final String REASON = product.optString("buyable_reason", "");
            JSONObject buyfield = new JSONObject();
            buyfield.put("type","text");

            if (BUYABLE) {
                String buyTitle = context.getString(R.string.buy_button_title);
                buyfield.put("style", "button");
                buyfield.put("value", buyTitle);

                JSONObject buylink = new JSONObject();
                buylink.put("type","buy");

                buyfield.put("link",buylink);
                json.put(buyfield);
            } else {

                JSONObject blocked_heading = new JSONObject();
                String buyBlockedReason = getPurchaseBlockedMessage(REASON, context);
                blocked_heading.put("type","text");
                blocked_heading.put("style","heading2");
                blocked_heading.put("value", buyBlockedReason);

                // These defaults are replaced below whenever the button is actually added, so they
                // never reach the output.
                buyfield.put("style","heading2");
                buyfield.put("link",new JSONObject());

                json.put(blocked_heading);

                if (REASON.startsWith("require_travelcard_")) {

                    JSONObject travelcardlink = new JSONObject();
                    buyfield.put("style","button");
                    travelcardlink.put("type", "travelcard");
                    buyfield.put("link", travelcardlink);
                    buyfield.put("value", context.getString(R.string.add_travel_card_title));
                    json.put(buyfield);
                }

                if (REASON.equals("require_address")) {
                    JSONObject settingslink = new JSONObject();
                    buyfield.put("style","button");
                    settingslink.put("type", "usersettings");
                    buyfield.put("link", settingslink);
                    buyfield.put("value", context.getString(R.string.user_settings));
                    json.put(buyfield);
                }
            }

        } catch (JSONException e) {
            Log.e("ContentValues","Exception when creating heading field!",e);
        }
        return json;
    }
    /**
     * optString without a default returns an empty string for a missing key, so both absent and
     * empty descriptions return null; callers must check for it.
     */
    public static JSONObject buildDescription(JSONObject product) {

        final String DESC = product.optString("description");
        if (DESC != null && !DESC.isEmpty()) {
            return buildInfoField(DESC, "about");
        }

        return null;
    }
    /**
     * Returns a bare price marker; the price itself is not filled in here.
     */
    public static JSONObject buildPriceField()
    {
        JSONObject result = null;

        try {
            result = new JSONObject();
            result.put("type", "price");
        } catch (JSONException e) {
            Log.e("ContentValues","Exception when creating heading field!",e);
        }

        return result;
    }
    /**
     * Works like buildNameHeading, but with a single local bus icon on the left and no right icon.
     */
    public static JSONObject buildBusHeading(JSONObject product){

        JSONObject result = null;
        try {
        result = new JSONObject();

            final String NAME = product.optString("name","");
            result.put("type","text");
            result.put("value",NAME);
            result.put("style","heading1");
            JSONObject iconleft = new JSONObject();
            iconleft.put("content-type","localfile");
            iconleft.put("value","ic_directions_bus");
            result.put("icon-left",iconleft);
        } catch (JSONException e) {
            Log.e("ContentValues","Exception when creating heading field!",e);
        }
        return result;
    }

    /**
     * Prefers the section's own "image" object, which is tagged and returned as the same instance,
     * so the section itself is changed. Otherwise a product id gives an x-consumergetfile image
     * named "product:" plus the id. Without an id, the local default purchase image is used.
     */
    public static JSONObject buildImageField(JSONObject section, JSONObject product) {

        JSONObject result = null;
        try {
            if(section!=null) {
                result = section.optJSONObject("image");

                if(result != null){
                    result.put("type", "image");
                    return result;
                }
            }

            final String PRODUCT_ID = CategoryRepository.getProductId(product);

            if(PRODUCT_ID!=null && !PRODUCT_ID.isEmpty()) {
                result = new JSONObject();
                result.put("type", "image");
                result.put("content-type", "x-consumergetfile");
                result.put("value", "product:" + PRODUCT_ID);
                result.put("style", "security");
                return result;
            } else {
                result = new JSONObject();
                result.put("type", "image");
                result.put("content-type", "localfile");
                result.put("value", "purchase-default-image");
            }
        } catch (JSONException e) {
            Log.e("ContentValues","Exception when creating image field!",e);
        }

        return result;
    }
    /**
     * Shared builder for info-style text rows with a local icon on the left; used for the
     * description, validity, duration and usage count.
     */
    public static JSONObject buildInfoField(String text,String iconName) {
        JSONObject desc = null;
        try {
            desc = new JSONObject();
            desc.put("type","text");
            desc.put("value",text);
            desc.put("style","info");
            JSONObject iconleft = new JSONObject();
            iconleft.put("content-type","localfile");
            iconleft.put("value",iconName);
            desc.put("icon-left",iconleft);

        } catch (JSONException e) {
            Log.e("ContentValues","Exception when creating description field!",e);
        }
        return desc;
    }
    /**
     * The iconset is added to the result before its values are filled. This works because the
     * values array is held by reference, so rows added later still appear. For example, a product
     * with positive validity, a usage period with positive duration and a usage count of 10 gets
     * three rows, the last showing "10".
     */
    public static JSONArray buildIconSet(Context context, JSONObject product) {

        JSONArray result = new JSONArray();

        final JSONObject description = buildDescription(product);

        if(description!=null) {
            result.put(description);
        }

        try {
            JSONObject iconset = new JSONObject();
            iconset.put("type", "iconset");
            JSONArray iconValues = new JSONArray();
            iconset.put("values", iconValues);
            result.put(iconset);

            long validity = CategoryRepository.getValiditySeconds(product);

            if(validity > 0) {
                final String VALIDITY = FormatUtils.formatValidity(context, validity);
                JSONObject val = buildInfoField(VALIDITY, "validity");
                iconValues.put(val);
            }

            // Duration and usage count appear only for products with a usage period, and each only
            // when positive.
            if(CategoryRepository.hasUsagePeriod(product)) {
                long duration = CategoryRepository.getDuration(product);
                if(duration > 0) {
                    final String DURATION = FormatUtils.formatValidity(context, duration);
                    JSONObject dur = buildInfoField(DURATION, "ic_date_range");
                    iconValues.put(dur);
                }

                long usageCount = CategoryRepository.getUsageCount(product);
                if(usageCount > 0) {
                    final String USAGE_COUNT = Long.toString(usageCount);
                    JSONObject usage = buildInfoField(USAGE_COUNT, "ic_replay");
                    iconValues.put(usage);
                }
            }
        } catch (JSONException e) {
            Log.e("ContentValues","Exception when creating description field!",e);
        }
        return result;
    }

    /**
     * Tries navigation in the Google Maps app first, then falls back to a generic geo: URI for any
     * map handler; without one, nothing happens.
     */
    public static void openMaps(Activity activity, JSONObject infojson) {

        // optString returns an empty string for a missing key, so the check below covers absent
        // coordinates too.
        String lat = infojson.optString("latitude");
        String lng = infojson.optString("longitude");

        if (lat.isEmpty() || lng.isEmpty()) {
            return;
        }

        Uri uri = Uri.parse("google.navigation:q=" + lat + "," + lng);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(mapIntent);
        } else {
            uri = Uri.parse("geo:" + lat + "," + lng);

            Intent geoIntent = new Intent(Intent.ACTION_VIEW, uri);

            if (geoIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(geoIntent);
            }
        }
    }

    /**
     * Opens the "value" field as a URL when some activity can handle it; otherwise nothing
     * happens.
     */
    public static void openUrl(Activity activity, JSONObject value) {
        String url = value.optString("value");

        if(url==null){
            return;
        }

        Intent urlIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        if(urlIntent.resolveActivity(activity.getPackageManager())!=null) {
            activity.startActivity(urlIntent);
        }
    }

    /**
     * Returns a single section of type "basic-main", which buildSections passes through as is.
     */
    public static JSONArray buildBasicMainSection(){
        JSONArray json = new JSONArray();

        try {
            JSONObject basicMainSection = new JSONObject();
            basicMainSection.put("type", "basic-main");
            json.put(basicMainSection);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns a single section of type "shopdetails", which buildSections expands into the full
     * purchase layout.
     */
    public static JSONArray buildShopDetailsSection() {
        JSONArray json = new JSONArray();
        JSONObject section = new JSONObject();
        try {
            section.put("type","shopdetails");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        json.put(section);
        return json;
    }

    /**
     * Unlike PaymentDisplayMaps.getErrorMessage, this matches travel-card reasons by prefix, gives
     * "out_of_stock" its own text and gives unknown reasons the product-not-available message. A
     * null reason throws at the first equals.
     */
    public static String getPurchaseBlockedMessage(String reason, @NonNull Context context){

        int resId;

        if (reason.equals("require_real_user")) {
            resId = R.string.require_real_user;
        }else if (reason.startsWith("require_travelcard_")) {
            resId = R.string.product_requires_travelcard;
        } else if(reason.equals("emailverify_pending")){
            resId = R.string.common_emailverify_pending;
        } else if (reason.equals("require_address")) {
            resId = R.string.require_address;
        } else if (reason.equals("require_app_update")) {
            resId = R.string.require_app_update;
        } else if(reason.equals("not_buyable_now")) {
            resId = R.string.not_buyable_now;
        } else if(reason.equals("too_many_active")) {
            resId = R.string.too_many_active;
        } else if(reason.equals("out_of_stock")) {
            resId = R.string.out_of_stock;
        } else
        {
            resId = R.string.product_not_available_for_purchase;
        }

        return context.getString(resId);
    }
}
