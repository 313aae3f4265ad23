/*
 * Tests the payment progress screen for three kinds of account: a web payment through a provider
 * page, a payment in an outside app opened by a custom-scheme link, and an operator payment. Each
 * test logs in, registers a local receiver for the purchase-completed broadcast, loads the product
 * from the backend, and starts ProcessingPaymentActivity with the account and product as extras.
 * Progress is read through the activity's PaymentViewModel. The outcome is read from the check
 * mark, the progress text, the result code and intent, the broadcasts collected in completed, and
 * the session's catalog.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.BackendServer;
import net.payiq.korsisaari.R;
import payment.WebPaymentFragment;
import purchase.PurchaseObject;
import session.AppSession;
import session.MainLooper;
import shop.model.BoughtProduct;
import shop.model.PaymentAccount;
import shop.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProcessingPaymentActivityTest {
    private final AppSession session = AppSession.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every purchase-completed broadcast is appended here, so its size counts how many times an
     * outcome was announced.
     */
    private final List<Intent> completed = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        session.login(response -> done.getAndSet(true), "anna@example.com", "secret1", null);
        MainLooper.idleUntil(done::get);
        // The receiver is registered with LocalBroadcastManager, so it sees only broadcasts sent
        // through that manager with this action.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED"));
    }

    /** The shop's product as PurchaseActivity has it, read from the server. */
    static Product product(String id) throws InterruptedException {
        AtomicReference<PurchaseObject> purchase = new AtomicReference<>();
        // loadProducts hands back the built purchase object, and the helper waits on the main
        // looper until it has arrived.
        AppSession.getInstance().getProductManager().loadProducts(List.of(id), (p, response) -> {
            purchase.set(p);
            return true;
        });
        MainLooper.idleUntil(() -> purchase.get() != null);
        return purchase.get().getProduct();
    }

    private ProcessingPaymentActivity start(PaymentAccount account, Product product) {
        Intent intent = new Intent(context, ProcessingPaymentActivity.class)
                .putExtra("SELECTED_ACCOUNT", account).putExtra("SELECTED_PRODUCTS", product);
        return Robolectric.buildActivity(ProcessingPaymentActivity.class, intent).setup().get();
    }

    private static PaymentViewModel model(ProcessingPaymentActivity activity) {
        // A provider on the activity returns the same PaymentViewModel instance the activity uses,
        // because both go through its view model store.
        return new ViewModelProvider(activity).get(PaymentViewModel.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the finish animation and the delay after it. */
    private static void finishAnimation() {
        // If the animation plus delay ever take longer than these six seconds, the result checks
        // after this call run too early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void webPaymentPaidAtTheProviderPutsTheTicketOnTheAccount() throws Exception {
        ProcessingPaymentActivity activity = start(session.getDefaultAccount(), product("p1"));
        MainLooper.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.webContainer) != null);
        WebPaymentFragment fragment = (WebPaymentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.webContainer);
        WebView web = fragment.getView().findViewById(R.id.paymentWebView);
        // the page's link back to the app, as a tap on it would hand it over
        String page;
        // Fetches the provider page over HTTP from the URL the web view last loaded.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The greedy leading .* makes this keep the last href in the page. A page with no href
        // would come back unchanged.
        String back = page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1");
        PaymentViewModel model = model(activity);

        // not paid yet: the payment keeps waiting
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back));
        // The app link is handled, the check runs, and once the checking sign clears the state is
        // 2 with no broadcast sent.
        MainLooper.idleUntil(() -> !model.getCheckingSign().getValue());
        assertEquals(Integer.valueOf(2), model.getState().getValue());
        assertTrue(completed.isEmpty());

        // pay marks the order with the view model's query code as paid on the backend, and the
        // same link is then handed over again.
        assertTrue(BackendServer.pay(model.getQueryData().getValue().getString("queryCode")));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        MainLooper.idleUntil(() -> model.getPurchaseResult().getValue() != null);
        finishAnimation();

        // Success shows the check mark and text, sets RESULT_OK both as the activity result and in
        // the single broadcast, and finishes the activity.
        assertEquals("✓", text(activity, R.id.checkMark));
        assertEquals("Payment successful", text(activity, R.id.progressText));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, completed.size());
        assertEquals(Activity.RESULT_OK, completed.get(0).getIntExtra("PurchaseResultState", 0));
        assertTrue(activity.isFinishing());
        // The bought ticket lands in the catalog, with the product id p1 in note1.
        List<BoughtProduct> tickets = session.getCatalog().getProducts();
        assertEquals(1, tickets.size());
        assertEquals("p1", tickets.get(0).getNote1());
        assertEquals("Single ticket", tickets.get(0).getName());
    }

    @Test
    public void appPaymentCancelledWhileWaitingEndsWithTheReason() throws Exception {
        // the Pivo app is installed
        ComponentName pivo = new ComponentName("fi.pivo.app", "fi.pivo.app.Pay");
        // Registers an activity that handles VIEW links with this scheme, so the payment link can
        // be started.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(pivo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("pivo");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(pivo, filter);

        ProcessingPaymentActivity activity = start(new PaymentAccount("PIVO", "ADD"), product("p1"));
        MainLooper.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.webContainer) != null);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Only the link's start is compared, and the order value after order= is not checked.
        assertTrue(opened.getDataString().startsWith("pivo://pay?order="));
        assertEquals("Waiting for the payment in Pivo…", text(activity, R.id.timeouttitle));

        // Cancelling while waiting fails the purchase with the reason on a second line of the
        // progress text, and in the result intent's PURCHASE_MESSAGE.
        activity.findViewById(R.id.cancelButton).performClick();
        MainLooper.idleUntil(() -> model(activity).getPurchaseResult().getValue() != null);
        finishAnimation();

        assertEquals("✗", text(activity, R.id.checkMark));
        assertEquals("The purchase failed\nThe purchase was cancelled", text(activity, R.id.progressText));
        assertEquals(-666, shadowOf(activity).getResultCode());
        assertEquals("The purchase was cancelled", shadowOf(activity).getResultIntent().getStringExtra("PURCHASE_MESSAGE"));
        // The last request the backend saw is purchase_cancel, so the cancel reached the server.
        assertEquals("purchase_cancel", BackendServer.requests().get(BackendServer.requests().size() - 1).command);
    }

    @Test
    public void backAfterAnOperatorPaymentFailedForTheNetworkIsIgnored() throws Exception {
        Product ticket = product("p1");
        // With no active network the operator payment fails, and the back press after it leaves
        // the result code at -666.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ProcessingPaymentActivity activity = start(new PaymentAccount("OPERATOR", "0401234567"), ticket);
        activity.onBackPressed();
        assertEquals(-666, shadowOf(activity).getResultCode());
    }

    @Test
    public void soldOutProductCannotBeReserved() throws Exception {
        // p2 cannot be reserved. The single broadcast carries -666 and the same message, and the
        // catalog stays empty.
        ProcessingPaymentActivity activity = start(session.getDefaultAccount(), product("p2"));
        MainLooper.idleUntil(() -> model(activity).getPurchaseResult().getValue() != null);
        finishAnimation();

        String message = "The ticket could not be reserved. Try again later.";
        assertEquals("The purchase failed\n" + message, text(activity, R.id.progressText));
        assertEquals(-666, shadowOf(activity).getResultCode());
        assertEquals(1, completed.size());
        assertEquals(-666, completed.get(0).getIntExtra("PurchaseResultState", 0));
        assertEquals(message, completed.get(0).getStringExtra("PURCHASE_MESSAGE"));
        assertTrue(session.getCatalog().getProducts().isEmpty());
    }
}
