package util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import session.AppSession;
import user.data.AppConfig;

/**
 * Reads the fields of a product's JSON. Prices per payment account type are an object under
 * "amounts", e.g. {"CREDITCARD": 2.5, "IQ_BILLING": 2.4}, and the amounts paid on top per type
 * an object of the same shape under "amount_surplus".
 */
public class CategoryRepository {

    /**
     * The feedback categories of the config's "feedback" settings, each a map of "category" (its
     * id) and "description" (in the language, else the first one given, else the id); null when
     * the config has none.
     * E.g. {"categories": [{"category": "lost", "description": {"en": "Lost item"}}]}.
     */
    public static ArrayList<HashMap<String, String>> getCategories(AppConfig config, String language) {
        JSONObject feedback = config.getSettings().optJSONObject("feedback");
        JSONArray list = feedback != null ? feedback.optJSONArray("categories") : null;
        if (list == null) {
            return null;
        }
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = item.optString("category");
            JSONObject texts = item.optJSONObject("description");
            String description = texts != null ? texts.optString(language) : "";
            if (description.isEmpty() && texts != null && texts.keys().hasNext()) {
                description = texts.optString(texts.keys().next());
            }
            HashMap<String, String> category = new HashMap<>();
            category.put("category", id);
            category.put("description", description.isEmpty() ? id : description);
            result.add(category);
        }
        return result;
    }

    /**
     * The flag strings of a "flags" array; a missing array gives an empty list.
     */
    public static ArrayList<String> parseFlags(JSONArray flags) {
        ArrayList<String> result = new ArrayList<>();
        if (flags != null) {
            for (int i = 0; i < flags.length(); i++) {
                String flag = flags.optString(i, "");
                if (!flag.isEmpty()) {
                    result.add(flag);
                }
            }
        }
        return result;
    }

    public static HashMap<String, Number> parsePrices(JSONObject product) {
        return parseAmounts(product.optJSONObject("amounts"));
    }

    public static HashMap<String, Number> parseExtraAmounts(JSONObject product) {
        return parseAmounts(product.optJSONObject("amount_surplus"));
    }

    /**
     * The product's "price_text", "" when absent.
     */
    public static String parsePriceText(JSONObject product) {
        return product.optString("price_text", "");
    }

    /**
     * Type to amount; entries that are not numbers are skipped, a missing object gives an empty
     * map.
     */
    private static HashMap<String, Number> parseAmounts(JSONObject amounts) {
        HashMap<String, Number> result = new HashMap<>();
        if (amounts != null) {
            Iterator<String> keys = amounts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                double value = amounts.optDouble(key);
                if (!Double.isNaN(value)) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    /**
     * The product's "currency" code, "" when absent.
     */
    public static String getCurrency(JSONObject product) {
        return product.optString("currency", "");
    }

    /**
     * The product's VAT percentage "amount_vat_percent" as text, "" when absent.
     */
    public static String getVat(JSONObject product) {
        return product.optString("amount_vat_percent", "");
    }

    /**
     * An icon given as JSON text ({"content-type": ..., "value": ...}) as a map of its fields; any
     * other text is the value alone.
     */
    public static HashMap<String, String> parseIcon(String icon) {
        HashMap<String, String> result = new HashMap<>();
        try {
            JSONObject json = new JSONObject(icon);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            result.put("value", icon);
        }
        return result;
    }

    // Prices, validity, texts and variants of a shop product

    /**
     * The product's "amount" as text, "" when absent.
     */
    public static String getPrice(JSONObject product) {
        return product.optString("amount", "");
    }

    /**
     * The price for the payment account type ("amounts"), else the product's "amount".
     */
    public static String getPriceForAccount(JSONObject product, String accountType) {
        JSONObject amounts = product.optJSONObject("amounts");
        if (amounts != null && amounts.has(accountType)) {
            return amounts.optString(accountType);
        }
        return getPrice(product);
    }

    /**
     * How long the ticket is valid, in seconds ("validityseconds"); -1 when not given.
     */
    public static long getValiditySeconds(JSONObject product) {
        return product.has("validityseconds") ? product.optLong("validityseconds", -1) : -1;
    }

    /**
     * Whether the ticket stays valid until used up rather than for a time ("open_ended").
     */
    public static boolean isOpenEnded(JSONObject product) {
        return product.optBoolean("open_ended", false);
    }

    /**
     * Whether the product is sold for a range of dates ("start_date").
     */
    public static boolean hasDateRange(JSONObject product) {
        return product.has("start_date");
    }

    /**
     * The first day of the product's date range in epoch ms ("start_date" in the server's time
     * format); -1 when not given or not a time.
     */
    public static long getStartDate(JSONObject product) {
        long start = Clock.getInstance().parseTime(product.optString("start_date", ""));
        return start != 0 ? start : -1;
    }

    public static String getDescriptionText(JSONObject product) {
        return product.optString("description", "");
    }

    /**
     * The merchant logo of the product ("logo_id") and its variant ("logo_variant"), "" when
     * absent.
     */
    public static String getLogoKey(JSONObject product) {
        return product.optString("logo_id", "");
    }

    public static String getLogoVariant(JSONObject product) {
        return product.optString("logo_variant", "");
    }

    /**
     * The options the product's variants differ in, [{"key", "name", "values": [{"name",
     * "value"}]}]; null when it has none.
     */
    public static JSONArray getOptions(JSONObject product) {
        return product.optJSONArray("options");
    }

    /**
     * The product's variants, [{"id": product id, key: value of each option}]; null when none.
     */
    public static JSONArray getOptionValues(JSONObject product) {
        return product.optJSONArray("variants");
    }

    // The operator's own feedback form (server_info "feedback": {"url", "description", "single"})

    /**
     * Whether the operator's form replaces the app's feedback screens ("single"); false without
     * the config.
     */
    public static boolean hideOldFeedback(AppConfig config) {
        JSONObject feedback = config != null ? AppSession.getInstance().getServerInfo().optJSONObject("feedback") : null;
        return feedback != null && feedback.optBoolean("single", false);
    }

    /**
     * The operator's form: "url" (with the user's email when known) and "description" (the text
     * to open it with); null without the config or a url.
     */
    public static HashMap<String, String> getFeedbackUrlData(AppConfig config, String email) {
        JSONObject feedback = config != null ? AppSession.getInstance().getServerInfo().optJSONObject("feedback") : null;
        String url = feedback != null ? feedback.optString("url", "") : "";
        if (url.isEmpty()) {
            return null;
        }
        if (email != null && !email.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + "email=" + Uri.encode(email);
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("url", url);
        data.put("description", feedback.optString("description", ""));
        return data;
    }

    // Fields of a product that the display-field builder (app.helper.ProductJsonBuilder) reads

    /**
     * The product's "id", "" when absent.
     */
    public static String getProductId(JSONObject product) {
        return product.optString("id", "");
    }

    /**
     * Whether the ticket's uses are spent within a period from the first use ("usage_seconds").
     */
    public static boolean hasUsagePeriod(JSONObject product) {
        return product.has("usage_seconds");
    }

    /**
     * The length of that period in seconds ("usage_seconds"); -1 when not given.
     */
    public static long getDuration(JSONObject product) {
        return product.optLong("usage_seconds", -1);
    }

    /**
     * How many times the ticket can be used ("usage_count"); -1 when not given.
     */
    public static long getUsageCount(JSONObject product) {
        return product.optLong("usage_count", -1);
    }
}
