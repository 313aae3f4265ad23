/*
 * Checks how ProductJsonBuilder turns product JSON into display fields, and how it opens a map for
 * a stop. The sections test feeds a full product through the shop details layout and checks all
 * six fields by position, including icon values derived from second counts. The purchase test
 * covers a product blocked for a travel card reason. The maps test registers fake map activities
 * in Robolectric's package manager one at a time, so each openMaps call sees one more app than the
 * call before.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductJsonBuilderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shopDetailsSectionBecomesTheProductsFields() throws Exception {
        JSONObject product = new JSONObject("{\"id\": \"p3\", \"name\": \"Ten rides\", \"description\": \"Ten journeys\","
                + " \"validityseconds\": 5400, \"buyable\": true, \"usage_seconds\": 86400, \"usage_count\": 10}");
        // buildShopDetailsSection supplies the layout and buildSections fills it from the product,
        // so the field order asserted below follows that layout.
        JSONArray fields = ProductJsonBuilder.buildSections(context, ProductJsonBuilder.buildShopDetailsSection(), product);

        assertEquals(6, fields.length());
        // The id is shown with a product: prefix.
        assertEquals("product:p3", fields.getJSONObject(0).getString("value"));
        assertEquals("Ten rides", fields.getJSONObject(1).getString("value"));
        assertEquals("price", fields.getJSONObject(2).getString("type"));
        assertEquals("Buy", fields.getJSONObject(3).getString("value"));
        assertEquals("buy", fields.getJSONObject(3).getJSONObject("link").getString("type"));
        assertEquals("Ten journeys", fields.getJSONObject(4).getString("value"));
        JSONArray icons = fields.getJSONObject(5).getJSONArray("values");
        // 5400 s is shown as 1 h 30 min, 86400 s as 1 d, and usage_count as a plain number.
        assertEquals("1 h 30 min", icons.getJSONObject(0).getString("value"));
        assertEquals("1 d", icons.getJSONObject(1).getString("value"));
        assertEquals("10", icons.getJSONObject(2).getString("value"));
    }

    @Test
    public void productNeedingATravelCardOffersToAddOne() throws Exception {
        // A product that is not buyable carries its reason; this one yields a message field and a
        // link field of type travelcard.
        JSONObject product = new JSONObject("{\"buyable\": false, \"buyable_reason\": \"require_travelcard_foli\"}");
        JSONArray fields = ProductJsonBuilder.buildPurchaseFields(context, product);

        assertEquals(2, fields.length());
        assertEquals(context.getString(R.string.product_requires_travelcard), fields.getJSONObject(0).getString("value"));
        assertEquals("travelcard", fields.getJSONObject(1).getJSONObject("link").getString("type"));
        // The bare reason without the suffix maps to the generic not-available message, not to the
        // travel card one.
        assertEquals(context.getString(R.string.product_not_available_for_purchase),
                ProductJsonBuilder.getPurchaseBlockedMessage("require_travelcard", context));
    }

    @Test
    public void mapsOpenInGoogleMapsElseInAnyMapApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject stop = new JSONObject("{\"latitude\": \"60.45\", \"longitude\": \"22.27\"}");
        // no map app at all: nothing opens, as startActivity would throw
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ProductJsonBuilder.openMaps(activity, stop);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A generic app for the geo scheme receives a geo: URI made of latitude,longitude.
        addMapApp(new ComponentName("org.example.maps", "org.example.maps.MapActivity"), "geo");
        ProductJsonBuilder.openMaps(activity, stop);
        assertEquals("geo:60.45,22.27", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once an app for the google.navigation scheme is present, it is chosen over the geo app,
        // and the coordinates follow q=.
        addMapApp(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"), "google.navigation");
        ProductJsonBuilder.openMaps(activity, stop);
        assertEquals("google.navigation:q=60.45,22.27", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers an activity plus a VIEW filter with the DEFAULT category for the given scheme,
     * which is what an implicit VIEW intent with that data needs in order to resolve.
     */
    private void addMapApp(ComponentName app, String scheme) throws Exception {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }
}
