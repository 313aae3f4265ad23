/*
 * Builds an order from the server's JSON and turns each product entry into a BoughtProduct that
 * points back at the order it belongs to. fromJson does all the parsing in one pass, and the
 * getters only hand back what it stored. Missing fields get fixed defaults, so none of the string
 * getters return null.
 */
package shop.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An order of the user and the products bought with it.
 */
public class Order implements Serializable {
    private String id;
    private String code;
    private String prefix;
    private String merchantId;
    private String logoId;
    private boolean receipt;
    private ArrayList<BoughtProduct> products = new ArrayList<>();

    /**
     * Reads {"id", "code", "prefix", "merchant_id", "logo_id", "receipt", "products": [...]}.
     * Each product is the shop product's JSON plus what the purchase gave it: "code",
     * "start_time" (epoch ms), "ttl_seconds", "serial_number", "enabled", "active", "quantity",
     * "note1".."note3" and "barcode".
     */
    public static Order fromJson(JSONObject input) {
        // A missing key becomes "" or false instead of failing, so an order with only an id still
        // parses.
        Order order = new Order();
        order.id = input.optString("id", "");
        order.code = input.optString("code", "");
        order.prefix = input.optString("prefix", "");
        order.merchantId = input.optString("merchant_id", "");
        order.logoId = input.optString("logo_id", "");
        order.receipt = input.optBoolean("receipt", false);

        JSONArray items = input.optJSONArray("products");
        // A missing "products" array leaves the list empty; a non-object entry is skipped, so
        // indexes in the list may not match the JSON array's.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            BoughtProduct p = new BoughtProduct();
            // The whole item is kept as text, so fields not copied below can still be read from
            // the product later.
            p.setJsonText(item.toString());
            p.setProductId(item.optString("id", ""));
            p.setCode(item.optString("code", ""));
            p.setName(item.optString("name", ""));
            p.setCategory(item.optString("category", ""));
            p.setValiditySeconds(item.optDouble("validityseconds", 0.0));
            p.setStartTime(item.optLong("start_time", 0L));
            // A missing ttl_seconds becomes -1, which keeps it apart from an explicit 0.
            p.setTtlSeconds(item.optDouble("ttl_seconds", -1));
            p.setSerialNumber(item.optString("serial_number", ""));
            p.setEnabled(item.optBoolean("enabled", true));
            p.setActive(item.optBoolean("active", false));
            // An entry without "quantity" counts as one item.
            p.setQuantity(item.optInt("quantity", 1));
            p.setNote1(item.optString("note1", ""));
            p.setNote2(item.optString("note2", ""));
            p.setNote3(item.optString("note3", ""));
            p.parseBarcode(item);
            // Every product shares this same Order instance, whose fields are already set at this
            // point.
            p.setOrder(order);
            order.products.add(p);
        }
        return order;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * First field of the ticket payload.
     */
    public String getPrefix() {
        return prefix;
    }

    public ArrayList<BoughtProduct> getProducts() {
        return products;
    }

    public boolean hasReceipt() {
        return receipt;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getLogoId() {
        return logoId;
    }
}
