package product;

import org.json.JSONException;
import org.json.JSONObject;

import shop.model.Product;

/**
 * One product of a payment as the server takes it: its id, the payment session it belongs to
 * (the product's group) and the number of legs of its trip, with the trip's locations.
 */
public class ProductItem {
    private final Product product;
    private final int legs;

    public ProductItem(Product product, int legs) {
        this.product = product;
        this.legs = legs;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject item = new JSONObject().put("id", product.getProductId())
                .put("group", product.getGroupName()).put("legs", legs);
        JSONObject json = product.getJson();
        if (json != null && json.optJSONArray("location") != null) {
            item.put("location", json.optJSONArray("location"));
        }
        return item;
    }
}
