package util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
}
