package purchase;

import java.io.Serializable;
import java.util.ArrayList;

import model.ProductList;
import shop.model.ApiResponse;
import shop.model.PaymentAccount;
import shop.model.Product;
import util.Clock;

/**
 * What one purchase is about: the products the server gave for it (the first is the main product,
 * the others its variants), the one chosen to buy, how long the server's prices hold, and the
 * payment account the purchase can use without asking.
 */
public class PurchaseObject implements Serializable {
    private final ArrayList<Product> products;
    private final PaymentAccount paymentMethod;
    private final long expiryTime;
    private Product selectedProduct;
    private String code = "";

    /**
     * paymentMethod is kept only when the main product has a price for its type; expiryTime is
     * epoch ms, 0 when unknown.
     */
    public PurchaseObject(ArrayList<Product> products, PaymentAccount paymentMethod, long expiryTime) {
        this.products = products;
        this.expiryTime = expiryTime;
        Product main = getMainProduct();
        this.paymentMethod = paymentMethod != null && main != null
                && main.getPrices().containsKey(paymentMethod.getAccountType()) ? paymentMethod : null;
    }

    /**
     * The purchase of a products answer ({"product": [...], "expires_in": seconds}); null when the
     * server refused.
     */
    public static PurchaseObject fromResponse(ApiResponse response, PaymentAccount account) {
        if (!response.isSuccess()) {
            return null;
        }
        long expiresIn = response.getJson().optLong("expires_in", 0);
        return new PurchaseObject(ProductList.fromJson(response.getJson()), account,
                expiresIn > 0 ? Clock.getInstance().now() + expiresIn * 1000 : 0);
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    /**
     * The product asked for; null without products.
     */
    public Product getMainProduct() {
        return products.isEmpty() ? null : products.get(0);
    }

    /**
     * The chosen product, else the main product.
     */
    public Product getProduct() {
        return selectedProduct != null ? selectedProduct : getMainProduct();
    }

    public void setSelectedProduct(Product product) {
        selectedProduct = product;
    }

    /**
     * The id of the chosen product; "" when none is chosen.
     */
    public String getSelectedId() {
        return selectedProduct != null ? selectedProduct.getProductId() : "";
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * The code of the ticket this purchase buys again.
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The account to pay with, when one is known; null when the user has to choose.
     */
    public PaymentAccount getPaymentMethod() {
        return paymentMethod;
    }
}
