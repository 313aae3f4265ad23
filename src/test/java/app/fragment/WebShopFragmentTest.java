/*
 * End-to-end Robolectric tests of the in-app web shop. setUp logs in a test user, starts
 * MainActivity and waits until its WebShopFragment has a WebView. Each test then hands a backend
 * link straight to that WebView's client, as if the page had been tapped, and follows the intents
 * that result. Started activities are built by hand from the captured intents, and results are
 * passed back with receiveResult. BackendServer takes the payments. Intents must be read in order,
 * because getNextStartedActivity removes each one it returns.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dialog.MessageDialog;
import app.helper.AssetsPropertyReader;
import backend.BackendServer;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.AcceptPurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.SelectPaymentPrePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardListActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.folix.FolixOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.PaymentViewModel;
import net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment.ProcessingPaymentActivity;
import purchase.PurchaseObject;
import session.AppSession;
import session.MainLooper;
import session.TestLogin;
import shop.model.ApiResponse;

@RunWith(RobolectricTestRunner.class)
public class WebShopFragmentTest {
    /**
     * Keeps the MainActivity lifecycle so tests can pause, stop, restart and resume it around the
     * screens they start.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set by setUp once the fragment and its WebView exist; tap() relies on it being non-null.
     */
    private WebShopFragment shop;

    @Before
    public void setUp() throws Exception {
        TestLogin.logIn("anna@example.com", "secret1");
        // Window focus and top-resumed state are set so that MainActivity counts as the front
        // activity, as on a device.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true);
        activity = controller.get();
        // The shop fragment and its WebView appear asynchronously, so the fragment list is polled
        // until a WebShopFragment with a non-null webView shows up.
        MainLooper.idleForUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof WebShopFragment && ((WebShopFragment) f).webView != null) shop = (WebShopFragment) f;
            }
            return shop != null;
        });
    }

    private boolean tap(String link) {
        // Calls the WebView client's shouldOverrideUrlLoading directly with BASE_URL plus the
        // relative link. A true result means the shop handled the link itself instead of loading
        // it, and every test asserts this.
        WebViewClient client = shadowOf(shop.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(shop.webView, BackendServer.BASE_URL + link);
    }

    private static Intent next(Activity from) throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        // If an intent is already held, the condition is true at once. Otherwise it pops the next
        // started intent and stores it. getAndSet returns the previous value (null), so the poll
        // that captures an intent still answers false, and the following poll ends the wait
        // through started.get().
        MainLooper.idleForUntil(() -> started.get() != null || started.getAndSet(shadowOf(from).getNextStartedActivity()) != null);
        return started.get();
    }

    /** A shop link through the purchase, its acceptance and the payment to the ticket on the tickets tab. */
    @Test
    public void buyLinkLeadsThroughThePurchaseToTheTicket() throws Exception {
        assertTrue(tap("shop/n-buy/p1"));
        // In this test p1 bought through n-buy goes to PurchaseActivity. The product travels as
        // the serializable PURCHASEOBJECT extra.
        Intent toPurchase = next(activity);
        assertEquals(PurchaseActivity.class.getName(), toPurchase.getComponent().getClassName());
        PurchaseObject chosen = (PurchaseObject) toPurchase.getSerializableExtra("PURCHASEOBJECT");
        assertEquals("p1", chosen.getProduct().getProductId());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, toPurchase).setup().get();
        // Stopping MainActivity puts it behind the purchase flow. It is restarted after the
        // payment so that it comes back to the front.
        controller.pause().stop(); // behind the purchase, as on a device

        purchase.findViewById(R.id.purchaseButton).performClick();
        Intent toAccept = next(purchase);
        assertEquals(AcceptPurchaseActivity.class.getName(), toAccept.getComponent().getClassName());
        AcceptPurchaseActivity accept = Robolectric.buildActivity(AcceptPurchaseActivity.class, toAccept).setup().get();
        accept.findViewById(R.id.acceptButton).performClick();
        // Robolectric does not deliver results between hand-built activities, so the accept
        // screen's result code and data are passed to the purchase screen here.
        shadowOf(purchase).receiveResult(toAccept, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());

        Intent toPay = next(purchase);
        assertEquals(ProcessingPaymentActivity.class.getName(), toPay.getComponent().getClassName());
        ProcessingPaymentActivity paying = Robolectric.buildActivity(ProcessingPaymentActivity.class, toPay).setup().get();
        MainLooper.idleForUntil(() -> paying.getSupportFragmentManager().findFragmentById(R.id.webContainer) != null);
        WebView web = paying.getSupportFragmentManager().findFragmentById(R.id.webContainer).getView().findViewById(R.id.paymentWebView);
        String page;
        // The page at the payment WebView's last URL is fetched so that the test can find the link
        // on it.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        PaymentViewModel model = new ViewModelProvider(paying).get(PaymentViewModel.class);
        // The query code needed to pay arrives asynchronously in the view model, so the test waits
        // for it before paying through the test backend.
        MainLooper.idleForUntil(() -> model.getQueryData().getValue() != null);
        assertTrue(BackendServer.pay(model.getQueryData().getValue().getString("queryCode")));
        // The greedy leading (?s).* makes the regex capture the last href on the page. That URL is
        // then fed to the payment WebView's client as a tapped link, after which the payment
        // screen finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1"));
        MainLooper.idleForUntil(paying::isFinishing);
        // Bringing MainActivity back to the front after payment is what lets its tickets list fill
        // with the bought ticket.
        controller.restart().resume();

        MainLooper.idleForUntil(() -> {
            LinearLayout list = activity.findViewById(R.id.products_list);
            return list != null && list.getChildCount() == 1;
        });
        // After the purchase the app shows the Tickets tab, so the toolbar title changes and the
        // shop fragment is hidden.
        assertEquals("Tickets", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(shop.isHidden());
        assertEquals("Single ticket", ((TextView) ((LinearLayout) activity.findViewById(R.id.products_list)).getChildAt(0)
                .findViewById(R.id.bought_product_name)).getText().toString());
    }

    @Test
    public void unknownProductIsNotBuyableNow() throws Exception {
        // An unknown product id starts no activity. It shows a MessageDialog with the not-buyable
        // text and clears the WebView's cache.
        assertTrue(tap("shop/n-buy/nosuch"));
        MainLooper.idleForUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName()) != null);
        // its own dialog: another (the progress) may be the latest
        android.app.Dialog dialog = ((MessageDialog) activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName())).getDialog();
        // The title is read from the MessageDialog found by tag, not from the latest dialog, as
        // the comment above explains.
        assertEquals(activity.getString(R.string.not_buyable_now),
                ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(shop.webView).wasClearCacheCalled());
    }

    @Test
    public void buyLinkWithoutProductSegmentsIsNotBuyableNow() throws Exception {
        // A buy keyword with no product path segment is also refused: a MessageDialog appears and
        // no screen is started.
        assertTrue(tap("shop?n-buy"));
        MainLooper.idleForUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName()) != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rideLinksOpenTheWizardOfTheirProduct() throws Exception {
        // p3 through n-kutsubussi opens TravelOrderWizardActivity, while p4 through n-buy opens
        // FolixOrderWizardActivity; p1 through n-buy in other tests opens PurchaseActivity.
        assertTrue(tap("shop/n-kutsubussi/p3"));
        Intent travel = next(activity);
        assertEquals(TravelOrderWizardActivity.class.getName(), travel.getComponent().getClassName());
        // isFinishing being false shows that the wizard accepted the intent it was given and did
        // not close at once.
        assertFalse(Robolectric.buildActivity(TravelOrderWizardActivity.class, travel).setup().get().isFinishing());
        // MainActivity goes through pause and resume, as when returning from the wizard, before
        // the second link is tapped.
        controller.pause().resume();
        assertTrue(tap("shop/n-buy/p4"));
        Intent folix = next(activity);
        assertEquals(FolixOrderWizardActivity.class.getName(), folix.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(FolixOrderWizardActivity.class, folix).setup().get().isFinishing());
    }

    @Test
    public void simpleModeWithoutAPaymentMethodChoosesOneFirst() throws Exception {
        // A second test user is logged in, and simple mode is switched on in the shared config
        // singleton.
        TestLogin.logIn("eva@example.com", "secret4");
        AssetsPropertyReader.getInstance().getConfig().setProperty("simple_mode", "true");
        try {
            assertTrue(tap("shop/n-buy/p1"));
            Intent choose = next(activity);
            // With simple mode on and no payment method, the same p1 link goes to
            // SelectPaymentPrePurchaseActivity first, carrying the product along.
            assertEquals(SelectPaymentPrePurchaseActivity.class.getName(), choose.getComponent().getClassName());
            assertEquals("p1", ((PurchaseObject) choose.getSerializableExtra("PURCHASEOBJECT")).getProduct().getProductId());
        } finally {
            // The property is removed in finally so that later tests using the same config
            // singleton do not run in simple mode.
            AssetsPropertyReader.getInstance().getConfig().remove("simple_mode");
        }
    }

    @Test
    public void productLinkTakesTheIdsOfItsPresetSegment() throws Exception {
        // The product id is taken from the fourth segment after n-product, up to the plus sign:
        // "p1+1" gives p1.
        assertTrue(tap("shop/n-product/x/x/p1+1/x"));
        Intent toPurchase = next(activity);
        assertEquals("p1", ((PurchaseObject) toPurchase.getSerializableExtra("PURCHASEOBJECT")).getProduct().getProductId());
    }

    @Test
    public void logoutLinkLogsOutAndRestarts() throws Exception {
        assertTrue(tap("shop/n-logout"));
        Intent restart = next(activity);
        assertEquals(AppStartActivity.class.getName(), restart.getComponent().getClassName());
        // The logout link sends the same stage extra, 13, as the login button of the register
        // prompt.
        assertEquals(13, restart.getIntExtra("appStartActivityNextStage", 0));
    }

    @Test
    public void userSelectWarnsOfValidTicketsBeforeTheLogout() throws Exception {
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        AppSession session = AppSession.getInstance();
        // p1 is bought straight through the session so that the account holds a valid ticket. The
        // callback keeps only the first response.
        session.startPurchase(r -> answer.getAndSet(r) == null, session.getDefaultAccount(),
                new org.json.JSONArray().put(new org.json.JSONObject().put("id", "p1")));
        MainLooper.idleUntil(() -> answer.get() != null);
        assertTrue(BackendServer.pay(answer.get().getJson().getString("queryCode")));
        // answer is cleared so that the wait below ends only on the reply from reload.
        answer.set(null);
        session.reload(r -> { answer.set(r); return true; }, null);
        MainLooper.idleUntil(() -> answer.get() != null);

        assertTrue(tap("shop/n-goto-userselect"));
        MainLooper.idleForUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName()) != null);
        // With a valid ticket, the user-select link shows a warning dialog instead of restarting
        // at once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        android.app.Dialog warning = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.buttonCancel).performClick();
        // after a Cancel the link warns again
        assertTrue(tap("shop/n-goto-userselect"));
        // After Cancel, a second tap produces a new dialog, which is detected as the latest dialog
        // differing from the first warning.
        MainLooper.idleForUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != warning);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        Intent restart = next(activity);
        // Confirming with OK restarts through AppStartActivity with stage extra 7, unlike the 13
        // sent by the logout link.
        assertEquals(7, restart.getIntExtra("appStartActivityNextStage", 0));
    }

    @Test
    public void travelcardAndSharecodeLinksOpenTheirScreens() throws Exception {
        assertTrue(tap("shop/n-travelcard"));
        // These two links start their screens without waiting, so the queue is read directly
        // instead of through next().
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertNotNull(list);
        assertEquals(TravelcardListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(tap("shop/n-sharecode"));
        assertEquals(ShareableActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
