/*
 * Robolectric tests of ShopDetailActivity, started with one product's JSON text under the Product
 * extra. The @Before method gets that text from the checkProducts answer, after fetching the
 * server info and logging in. When logged in, the test checks the heading, price, VAT and duration
 * row. It also checks that buying starts SelectPaymentPrePurchaseActivity with the Product and the
 * "Buy for" message. The second test does not call setLoggedIn and expects buying to go straight
 * to PurchaseActivity with card payment chosen and a selected account.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import purchase.PurchaseObject;
import session.AppSession;
import session.MainLooper;
import shop.model.Product;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ShopDetailActivityTest {
    private final AppSession session = AppSession.getInstance();
    /**
     * JSON text of product p1 exactly as BackendServer sent it, used as the Product extra.
     */
    private String product;

    /** Logs in and reads the product's JSON, as the shop's page has it. */
    @Before
    public void logIn() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        AtomicReference<String> json = new AtomicReference<>();
        session.fetchServerInfo(info -> {
            session.login(response -> {
                session.checkProducts(null, List.of("p1"), answer -> {
                    // The first entry of the answer's product array, turned back into text.
                    // optJSONArray and optJSONObject give null when missing, so an answer of
                    // another shape makes toString throw inside this callback.
                    json.set(answer.getJson().optJSONArray("product").optJSONObject(0).toString());
                    return true;
                });
                return true;
            }, "anna@example.com", "secret1", null);
            return true;
        }, null);
        MainLooper.idleUntil(() -> json.get() != null);
        product = json.get();
    }

    private Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class).putExtra("Product", product);
        return Robolectric.buildActivity(ShopDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loggedInUserChoosesHowToPayTheProduct() {
        // The flag is set before start, because it decides which screen the buy button opens.
        session.setLoggedIn(true);
        Activity activity = start();

        assertEquals("Single ticket", text(activity, R.id.shop_details_heading));
        assertEquals("3.00 €", text(activity, R.id.shop_detail_price));
        assertEquals("VAT 10 %", text(activity, R.id.shop_detail_vat));
        LinearLayout details = activity.findViewById(R.id.shop_product_details_layout);
        // Child 1 of the details layout is the row carrying the duration, shown here as 1 h 30
        // min.
        assertEquals("1 h 30 min", ((TextView) details.getChildAt(1).findViewById(R.id.shop_detail_description)).getText().toString());

        activity.findViewById(R.id.shop_detail_buy_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectPaymentPrePurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p1", ((Product) next.getSerializableExtra("SELECTED_PRODUCTS")).getProductId());
        // The message combines the word Buy with the formatted price, "3.00 €".
        assertEquals("Buy for 3.00 €", next.getStringExtra("MessageText"));
    }

    @Test
    public void withoutLoginThePurchaseScreenGetsTheProductToBuy() throws Exception {
        Activity activity = start();
        activity.findViewById(R.id.shop_detail_buy_button).performClick();

        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        PurchaseObject purchase = (PurchaseObject) next.getSerializableExtra("PURCHASEOBJECT");
        // Both sides are turned into text by org.json, so the product handed on keeps the same
        // fields and values as the JSON the activity got.
        assertEquals(new JSONObject(product).toString(), purchase.getProduct().getJson().toString());
        // Without a payment choice screen, the card account type is the one preselected.
        assertEquals("CREDITCARD_VISA", purchase.getPaymentMethod().getAccountType());
        assertTrue(next.hasExtra("SELECTED_ACCOUNT"));
    }
}
