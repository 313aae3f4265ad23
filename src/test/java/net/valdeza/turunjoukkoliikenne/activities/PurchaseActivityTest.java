/*
 * Tests the product purchase screen while logged in to the backend server. Most tests start it
 * with a PurchaseObject built from local JSON. The server's p1 is named "Single ticket" and costs
 * 3.00 €, so a reload is visible as the name and price changing. The tests cover pricing by the
 * chosen account, a disabled purchase button for products that can't be bought, reloads that keep
 * trip locations, a single reload across a stop and restart with none after destroy, the offline
 * dialog, and a cancelled payment ending in the failure dialog.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.PaymentViewModel;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.ProcessingPaymentActivity;
import purchase.PurchaseObject;
import session.AppSession;
import session.MainLooper;
import session.TestLogin;
import shop.model.PaymentAccount;
import shop.model.Product;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Before
    public void logIn() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
    }

    /**
     * open returns the controller for tests that drive the lifecycle; start returns only the
     * activity.
     */
    private static ActivityController<PurchaseActivity> open(PurchaseObject purchase) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class).putExtra("PURCHASEOBJECT", purchase);
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
    }

    private static PurchaseActivity start(PurchaseObject purchase) {
        return open(purchase).get();
    }

    /** The stand-in's p1 as an older answer gave it: another name and prices, and no time left on them. */
    private static PurchaseObject purchase(String buyable) throws Exception {
        // The buyable fragment is spliced in before "amounts", so each caller passes text ending
        // with a comma. The Visa price equals the plain 8.0, and PIVO costs 7.5.
        Product product = Product.fromJson(new JSONObject("{\"id\":\"p1\",\"name\":\"Day ticket\",\"currency\":\"EUR\",\"amount\":8.0,"
                + "\"amount_vat_percent\":10,\"validityseconds\":86400," + buyable + "\"amounts\":{\"CREDITCARD_VISA\":8.0,\"PIVO\":7.5}}"));
        // No account is chosen yet, so the screen starts without one.
        return new PurchaseObject(new ArrayList<>(List.of(product)), null, 0);
    }

    private static PurchaseActivity start(String buyable) throws Exception {
        return start(purchase(buyable));
    }

    /**
     * Counts the "products" requests the server logged; each reload of the screen adds one.
     */
    private static long reloads() {
        return BackendServer.requests().stream().filter(r -> r.command.equals("products")).count();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProductPricedForTheAccountPicked() throws Exception {
        PurchaseActivity activity = start("\"buyable\":true,");
        assertEquals("Day ticket", text(activity, R.id.shop_detail_name));
        assertEquals("8.00 €", text(activity, R.id.shop_detail_price));
        // "VAT 10 %" comes from the product's amount_vat_percent of 10.
        assertEquals("VAT 10 %", text(activity, R.id.shop_detail_vat));
        // The product has validityseconds, and the validity row is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.validityLayout).getVisibility());

        activity.findViewById(R.id.accountLayout).performClick();
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectPaymentPrePurchaseActivity.class.getName(), choose.getComponent().getClassName());
        // The account picker is started for a result with ReturnToCaller set, so it hands the
        // account back instead of going on.
        assertTrue(choose.getBooleanExtra("ReturnToCaller", false));
        // Feeding back a PIVO account switches the title to "Pivo" and the price to the PIVO entry
        // of amounts, 7.50 €.
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("SELECTED_ACCOUNT", new PaymentAccount("PIVO", "ADD")));
        assertEquals("Pivo", text(activity, R.id.paymentMethodTitle));
        assertEquals("7.50 €", text(activity, R.id.shop_detail_price));
        assertTrue(activity.findViewById(R.id.purchaseButton).isEnabled());
    }

    @Test
    public void productNotBuyableNowCannotBeBought() throws Exception {
        PurchaseActivity activity = start("\"buyable\":false,\"buyable_reason\":\"out_of_stock\",");
        assertEquals(activity.getString(R.string.not_buyable_now), text(activity, R.id.not_buyable_message));
        // A product marked not buyable shows the not_buyable_now message and keeps the purchase
        // button disabled.
        assertFalse(activity.findViewById(R.id.purchaseButton).isEnabled());
    }

    @Test
    public void optionsMatchingNoVariantLeaveNothingToBuy() throws Exception {
        // The options offer zones A and B, but the only variant is zone B and buyable is false, so
        // the button stays disabled.
        PurchaseActivity activity = start("\"buyable\":false,\"options\":[{\"key\":\"zone\",\"values\":[{\"value\":\"A\"},{\"value\":\"B\"}]}],"
                + "\"variants\":[{\"id\":\"p1\",\"zone\":\"B\"}],");
        assertFalse(activity.findViewById(R.id.purchaseButton).isEnabled());
    }

    @Test
    public void reloadShowsTheServersProductAndKeepsTheTrip() throws Exception {
        // The product carries two locations, trip_from and trip_to.
        PurchaseActivity activity = start("\"buyable\":true,\"location\":[{\"type\":\"trip_from\"},{\"type\":\"trip_to\"}],");
        // The price turns into the server's 3.00 € once the reload has replaced the product.
        MainLooper.idleForUntil(() -> text(activity, R.id.shop_detail_price).equals("3.00 €"));
        assertEquals("Single ticket", text(activity, R.id.shop_detail_name));
        activity.findViewById(R.id.purchaseButton).performClick();
        Intent accept = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The product sent to the accept screen still has the two locations from the start,
        // although the reload replaced its name and price.
        assertEquals(2, ((PurchaseObject) accept.getSerializableExtra("PURCHASEOBJECT")).getProduct().getLocations().size());
    }

    @Test
    public void backFromHelpKeepsOneReloadAndClosingEndsIt() throws Exception {
        ActivityController<PurchaseActivity> screen = open(purchase("\"buyable\":true,"));
        // A stop and restart, as when coming back from a help screen, must not trigger a second
        // reload.
        screen.pause().stop().restart().resume();
        MainLooper.idleForUntil(() -> text(screen.get(), R.id.shop_detail_price).equals("3.00 €"));
        // The pause leaves time for any further request to reach the server before the count is
        // taken.
        Thread.sleep(300);
        assertEquals(1, reloads());
        screen.pause().stop().destroy();
        // Moves the main looper's clock 11 minutes past destroy; the count staying at 1 shows no
        // reload runs after the screen has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Thread.sleep(300);
        assertEquals(1, reloads());
    }

    @Test
    public void offlineBuyTellsAndCloses() throws Exception {
        PurchaseActivity activity = start("\"buyable\":true,");
        // A null active network makes the device look offline when the purchase starts.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.purchaseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No connection", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        // OK on the "No connection" dialog also finishes the purchase screen.
        dialog.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidPurchaseEndsInTheFailureWithoutATicket() throws Exception {
        AtomicReference<PurchaseObject> loaded = new AtomicReference<>();
        // Loads p1 through the product manager, so the purchase matches what the server has. The
        // callback keeps the first result only.
        AppSession.getInstance().getProductManager().loadProducts(new ArrayList<>(List.of("p1")), (p, r) -> loaded.getAndSet(p) == null);
        MainLooper.idleUntil(() -> loaded.get() != null);
        PurchaseActivity activity = start(loaded.get());
        activity.findViewById(R.id.purchaseButton).performClick();
        Intent accept = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The accept screen's OK, with no data, makes the purchase screen start the payment screen
        // for a result.
        shadowOf(activity).receiveResult(accept, Activity.RESULT_OK, null);
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        // in this task, so that its result comes back
        assertEquals(0, pay.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ProcessingPaymentActivity paying = Robolectric.buildActivity(ProcessingPaymentActivity.class, pay).setup().get();
        // The payment page appears as a fragment in webContainer only after the server has
        // answered.
        MainLooper.idleUntil(() -> paying.getSupportFragmentManager().findFragmentById(R.id.webContainer) != null);

        // Going back during payment cancels it, and the view model's purchase result gets set.
        paying.onBackPressed();
        PaymentViewModel model = new ViewModelProvider(paying).get(PaymentViewModel.class);
        MainLooper.idleUntil(() -> model.getPurchaseResult().getValue() != null);
        // Advances the clock six seconds so that work posted with a delay runs before the dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The purchase failed", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        assertEquals("The purchase was cancelled", ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        // The purchase screen itself stays open behind the failure dialog.
        assertFalse(activity.isFinishing());
        // The session's catalog holds no products after the cancelled purchase.
        assertTrue(AppSession.getInstance().getCatalog().getProducts().isEmpty());
    }
}
