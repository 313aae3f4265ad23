/*
 * Tests Catalog and Order built from JSON: which bought products count as active, how the catalog
 * key decides equality, and how a product's barcode payload follows its barcode type.
 */
package shop.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Builds an order with the given id, code "C" + id and prefix TKU; the brackets of the
     * products array are added around the given product objects.
     */
    private static Order order(String id, String products) throws Exception {
        return Order.fromJson(new JSONObject("{\"id\":\"" + id + "\",\"code\":\"C" + id
                + "\",\"prefix\":\"TKU\",\"products\":[" + products + "]}"));
    }

    @Test
    public void activeProductsAreTheEnabledUnexpiredOnes() throws Exception {
        long now = System.currentTimeMillis();
        Catalog catalog = new Catalog();
        // "valid" started a minute ago and lasts an hour. "expired" started two hours ago and
        // ended an hour ago. "disabled" is current but has enabled false. So only "valid" is
        // active.
        catalog.setOrders(new ArrayList<>(Arrays.asList(
                order("1", "{\"name\":\"valid\",\"start_time\":" + (now - 60000) + ",\"ttl_seconds\":3600},"
                        + "{\"name\":\"expired\",\"start_time\":" + (now - 7200000) + ",\"ttl_seconds\":3600}"),
                order("2", "{\"name\":\"disabled\",\"enabled\":false,\"start_time\":" + now + ",\"ttl_seconds\":3600}"))));

        ArrayList<BoughtProduct> active = BoughtProduct.activeProducts(catalog);

        assertEquals(1, active.size());
        assertEquals("valid", active.get(0).getName());
        // getProducts lists the orders' products in order, so index 2 is the disabled product and
        // links back to order 2; index 1 is the second product of order C1.
        assertSame(catalog.findOrder("2"), catalog.getProducts().get(2).getOrder());
        assertEquals("C1_1", catalog.getProducts().get(1).getUniqueId());
    }

    @Test
    public void catalogsOfOneKeyAreOneSetEntry() {
        Catalog first = new Catalog(), second = new Catalog();
        first.setCatalogKey("7");
        second.setCatalogKey("7");

        // Two catalogs with the same key are equal, so the set keeps one.
        assertEquals(1, new HashSet<>(Arrays.asList(first, second)).size());
    }

    @Test
    public void payloadFollowsTheBarcodeType() throws Exception {
        Order order = order("1", "{\"name\":\"Day\",\"serial_number\":\"S9\",\"start_time\":1700000000000,"
                + "\"ttl_seconds\":3600,\"barcode\":{\"type\":\"QR\"}},"
                + "{\"code\":\"P2\",\"barcode\":{\"type\":\"Code128\"}},"
                + "{\"barcode\":{\"type\":\"Aztec\",\"payload\":\"given\"}}");

        // With QR, the payload joins the prefix, the order code, the name, the start time and the
        // start plus the 3600 s ttl (both as yyyyMMddHHmmss) and the serial number. Code128 uses
        // the order code, and a payload given in the JSON is used as it is.
        assertEquals("TKU:C1:Day:20231114221320:20231114231320:S9:iqt", order.getProducts().get(0).getPayload());
        assertEquals("C1", order.getProducts().get(1).getPayload());
        assertEquals("given", order.getProducts().get(2).getPayload());
    }
}
