/*
 * One Robolectric test of ShopProductDetails, given a product written as JSON text under the
 * Product extra. It checks the name, the price shown as "3.00 €" from amount 3 in EUR, and the
 * description. It also checks that the buy button starts ShopDetailActivity with the very same
 * text.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopProductDetailsTest {

    @Test
    public void showsTheProductAndLeadsToItsPurchase() {
        // Amount 3 with currency EUR is what the activity must show as "3.00 €": two decimals and
        // the euro sign.
        String product = "{\"id\":\"p1\",\"name\":\"Single ticket\",\"description\":\"One journey\",\"currency\":\"EUR\","
                + "\"amount\":3,\"buyable\":true}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopProductDetails.class).putExtra("Product", product);
        Activity activity = Robolectric.buildActivity(ShopProductDetails.class, intent).setup().get();

        assertEquals("Single ticket", ((TextView) activity.findViewById(R.id.productName)).getText().toString());
        assertEquals("3.00 €", ((TextView) activity.findViewById(R.id.productPrice)).getText().toString());
        assertEquals("One journey", ((TextView) activity.findViewById(R.id.productDescription)).getText().toString());
        activity.findViewById(R.id.productBuyButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopDetailActivity.class.getName(), next.getComponent().getClassName());
        // The product is passed on as the same string it came in as, not rebuilt from parsed
        // fields.
        assertEquals(product, next.getStringExtra("Product"));
    }
}
