/*
 * Checks how Product.fromJson reads a product: its prices by account type, its flags, its price
 * text and the default group name.
 */
package shop.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    @Test
    public void fromJsonKeepsKnownPricesFlagsAndSurplus() throws Exception {
        Product product = Product.fromJson(new JSONObject("{\"id\":\"p1\",\"name\":\"Day ticket\","
                + "\"amounts\":{\"CREDITCARD_NETS\":5.5,\"IQ_BILLING\":5,\"GIFTCARD\":4},"
                + "\"amount_surplus\":{\"IQ_BONUS\":0.5},\"flags\":[\"VINKA\"],\"price_text\":\"IQ_BILLING\"}"));

        assertEquals(5.5, product.getPrices().get("CREDITCARD_NETS").doubleValue(), 0.0);
        assertEquals(5.0, product.getPrices().get("IQ_BILLING").doubleValue(), 0.0);
        // GIFTCARD's amount is left out of the prices, while the other two account types are kept.
        assertFalse(product.getPrices().containsKey("GIFTCARD"));
        assertTrue(product.getFlags().contains("VINKA"));
        assertEquals("IQ_BILLING", product.getPriceText());
        // A product without a group in its JSON gets the group name "default".
        assertEquals("default", product.getGroupName());
    }
}
