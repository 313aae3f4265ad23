/*
 * Checks the purchase confirmation screen when it is started with a Visa account and a one-product
 * purchase. The screen must show the product name, the price for that account type and a readable
 * account label, and its accept button must finish the screen with RESULT_OK.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.payiq.korsisaari.R;
import purchase.PurchaseObject;
import shop.model.PaymentAccount;
import shop.model.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcceptPurchaseActivityTest {

    @Test
    public void showsThePriceOfTheAccountTypeAndAccepts() throws Exception {
        // The "amounts" map sets a price for each account type. The plain amount is 3.0 but the
        // Visa entry is 2.5, so the expected "2.50 €" proves the price is looked up by the
        // account's type.
        Product product = Product.fromJson(new JSONObject("{\"id\":\"p1\",\"name\":\"Single ticket\",\"currency\":\"EUR\","
                + "\"amount\":3.0,\"amounts\":{\"CREDITCARD_VISA\":2.5,\"PIVO\":3.0}}"));
        PaymentAccount card = new PaymentAccount("CREDITCARD_VISA", "************1234");
        // The same card is passed twice: as the "selected_account" extra and as the account inside
        // the PurchaseObject.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcceptPurchaseActivity.class)
                .putExtra("selected_account", card)
                .putExtra("PURCHASEOBJECT", new PurchaseObject(new ArrayList<>(List.of(product)), card, 0));
        Activity activity = Robolectric.buildActivity(AcceptPurchaseActivity.class, intent).setup().get();

        assertEquals("Single ticket", ((TextView) activity.findViewById(R.id.acceptProductName)).getText().toString());
        assertEquals("2.50 €", ((TextView) activity.findViewById(R.id.acceptPrice)).getText().toString());
        assertEquals("Payment card (Visa)", ((TextView) activity.findViewById(R.id.acceptAccount)).getText().toString());
        // Accepting sets RESULT_OK and finishes in one click, with no dialog or server call to
        // wait for.
        activity.findViewById(R.id.acceptButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
