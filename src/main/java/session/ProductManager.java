package session;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import purchase.PurchaseObject;
import shop.model.ApiResponse;
import shop.model.PaymentAccount;
import util.CategoryRepository;

/**
 * Prices of products for the session's consumer, who pays with a payment account.
 */
public class ProductManager {

    /**
     * The product's price for the type of the consumer's default account ("amounts"), else its
     * "amount"; null when it has neither.
     */
    public String getProductPrice(JSONObject product) {
        PaymentAccount account = AppSession.getInstance().getDefaultAccount();
        Number price = account != null ? CategoryRepository.parsePrices(product).get(account.getAccountType()) : null;
        if (price == null && product.has("amount")) {
            price = product.optDouble("amount");
        }
        return price != null ? String.valueOf(price) : null;
    }

    /**
     * The consumer's payment accounts of the given types, the default account first.
     */
    public ArrayList<PaymentAccount> getPaymentAccounts(ArrayList<String> types) {
        PaymentAccount defaultAccount = AppSession.getInstance().getDefaultAccount();
        ArrayList<PaymentAccount> result = new ArrayList<>();
        for (PaymentAccount account : AppSession.getInstance().getConsumer().getPaymentAccounts()) {
            if (types.contains(account.getAccountType())) {
                result.add(account == defaultAccount ? 0 : result.size(), account);
            }
        }
        return result;
    }

    /**
     * What ProductManager.loadProducts hands its caller: the purchase of the products (null when
     * the server refused) and the server's answer.
     */
    public interface ProductsCallback {
        boolean onLoaded(PurchaseObject purchase, ApiResponse response);
    }

    /**
     * Loads the products with these ids as a purchase, with the consumer's default account as its
     * payment method when the product has a price for it.
     */
    public void loadProducts(List<String> productIds, ProductsCallback callback) {
        AppSession.getInstance().checkProducts(null, productIds, response ->
                callback.onLoaded(PurchaseObject.fromResponse(response, AppSession.getInstance().getDefaultAccount()), response));
    }
}
