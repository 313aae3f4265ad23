/*
 * Robolectric tests of SelectPaymentPrePurchaseActivity with product p1 loaded from BackendServer.
 * The @Before method fetches the server info, logs in and loads p1, each step inside the previous
 * step's callback, and waits for the product. One test taps the card row and follows
 * AcceptPurchaseActivity and then ProcessingPaymentActivity. Each is answered through
 * receiveResult, until the activity finishes with RESULT_OK. The other starts with ReturnToCaller
 * and expects the tapped account to come back as the activity's result, with no accept screen.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.ProcessingPaymentActivity;
import purchase.PurchaseObject;
import session.AppSession;
import session.MainLooper;
import shop.model.PaymentAccount;
import shop.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SelectPaymentPrePurchaseActivityTest {
    /**
     * Product filled by logIn and passed as SELECTED_PRODUCTS to each started activity.
     */
    private Product product;

    @Before
    public void logIn() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        // Set from the loadProducts callback. The test thread idles the main looper until it is
        // non-null, so it waits for all three nested calls.
        AtomicReference<PurchaseObject> purchase = new AtomicReference<>();
        AppSession.getInstance().fetchServerInfo(info -> {
            AppSession.getInstance().login(response -> {
                AppSession.getInstance().getProductManager().loadProducts(List.of("p1"), (p, r) -> {
                    purchase.set(p);
                    return true;
                });
                return true;
            }, "anna@example.com", "secret1", null);
            return true;
        }, null);
        MainLooper.idleUntil(() -> purchase.get() != null);
        product = purchase.get().getProduct();
    }

    private Activity start(boolean returnToCaller) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPaymentPrePurchaseActivity.class)
                .putExtra("SELECTED_PRODUCTS", product).putExtra("MessageText", "Buy for 3.00 €");
        // The extra is added only when it is true, so the false case carries no ReturnToCaller key
        // at all rather than a false value.
        if (returnToCaller) {
            intent.putExtra("ReturnToCaller", true);
        }
        return Robolectric.buildActivity(SelectPaymentPrePurchaseActivity.class, intent).setup().get();
    }

    /** Taps the row of the account named so; the names of all rows before the tap. */
    private static List<String> tapRow(Activity activity, String name) {
        // The RecyclerView has no size in a test, so measure and layout are forced: measure(0, 0)
        // is an unspecified measure of size 0, and layout gives it 1000 by 2000 pixels. Without
        // the layout it makes no child rows and getChildCount is 0.
        RecyclerView list = activity.findViewById(R.id.accountList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        // Only rows that fit in the 2000-pixel layout exist as children, so a later row would not
        // be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        // indexOf returns -1 for a name that is not shown; getChildAt(-1) then gives null, and the
        // click throws NullPointerException.
        list.getChildAt(names.indexOf(name)).performClick();
        return names;
    }

    @Test
    public void chosenAccountPaysAfterTheUserAccepts() {
        Activity activity = start(false);
        // the consumer's card first, then the shop's other types with a price for the product
        List<String> rows = tapRow(activity, "Payment card (Visa)");
        assertEquals(0, rows.indexOf("Payment card (Visa)"));
        assertTrue(rows.contains("Pivo"));

        ShadowActivity shadow = shadowOf(activity);
        // The accept screen is started for a result, which is why receiveResult below can answer
        // it.
        Intent accept = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AcceptPurchaseActivity.class.getName(), accept.getComponent().getClassName());
        PaymentAccount card = (PaymentAccount) accept.getSerializableExtra("selected_account");
        assertEquals("CREDITCARD_VISA", card.getAccountType());
        assertEquals(product.getGroupName(), ((PurchaseObject) accept.getSerializableExtra("PURCHASEOBJECT")).getProduct().getGroupName());
        // RESULT_OK with no data stands for the user accepting. The activity reacts by starting
        // the payment screen.
        shadow.receiveResult(accept, Activity.RESULT_OK, null);

        Intent payment = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ProcessingPaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The account picked in the list is forwarded to the payment step under SELECTED_ACCOUNT,
        // with a different key case than selected_account above.
        assertEquals(card, payment.getSerializableExtra("SELECTED_ACCOUNT"));
        assertEquals("p1", ((Product) payment.getSerializableExtra("SELECTED_PRODUCTS")).getProductId());
        // A successful payment result is passed on as the activity's own RESULT_OK before it
        // finishes.
        shadow.receiveResult(payment, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnsTheChosenAccountToItsCaller() {
        Activity activity = start(true);
        // With ReturnToCaller the tap alone sets the result and finishes; no accept or payment
        // screen is started.
        tapRow(activity, "Pivo");

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PaymentAccount chosen = (PaymentAccount) shadowOf(activity).getResultIntent().getSerializableExtra("SELECTED_ACCOUNT");
        assertEquals("PIVO", chosen.getAccountType());
        assertTrue(activity.isFinishing());
    }
}
