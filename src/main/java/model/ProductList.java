package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import shop.model.Product;

/**
 * The products of a server answer, in the order the server sent them.
 */
public class ProductList extends ArrayList<Product> {

    /**
     * The products of an answer's data ({"product": [...]}); entries that are not objects are
     * skipped, a missing array gives an empty list.
     */
    public static ProductList fromJson(JSONObject data) {
        ProductList list = new ProductList();
        JSONArray products = data != null ? data.optJSONArray("product") : null;
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null) {
                list.add(Product.fromJson(product));
            }
        }
        return list;
    }
}
