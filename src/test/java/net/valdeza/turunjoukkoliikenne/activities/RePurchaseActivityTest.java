/*
 * Robolectric tests of RePurchaseActivity. The first test logs in, starts and pays a purchase of
 * product p1 on BackendServer, and reloads the catalog. It then opens the activity with the bought
 * product and checks the order's fields. It also checks that the receipt, feedback and repurchase
 * buttons start the expected screens with the order's data. The shared AppSession singleton
 * carries the login and catalog from boughtTicket to the activity, so the backend must be started
 * and reset before boughtTicket runs. The second test gives only an empty transaction id and
 * expects the repurchase button to be disabled.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import backend.BackendServer;
import backend.WebPage;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.consumer_webview.ConsumerGetFileWebViewActivity;
import purchase.PurchaseObject;
import session.AppSession;
import session.MainLooper;
import shop.model.BoughtProduct;
import shop.model.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RePurchaseActivityTest {
    /**
     * AppSession.getInstance() is a singleton, so the login and catalog set up here are the same
     * ones the activity reads.
     */
    private final AppSession session = AppSession.getInstance();

    /**
     * Casts the view found by id to TextView, so an id of any other view type throws
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A ticket the consumer bought and paid: p1. */
    private BoughtProduct boughtTicket() throws Exception {
        // Hands each callback's response from the main looper to the test. It is cleared to null
        // between the two waits, so the second wait can only end on the reload's answer.
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        JSONArray items = new JSONArray().put(new JSONObject().put("id", "p1"));
        // The purchase is started inside the login callback, so it runs only after the login has
        // answered.
        session.login(response -> {
            // getAndSet(started) == null is true only for the first response stored since the
            // reference was last cleared, so a second response cannot overwrite the query code
            // read below.
            session.startPurchase(started -> answer.getAndSet(started) == null, session.getDefaultAccount(), items);
            return true;
        }, "anna@example.com", "secret1", null);
        MainLooper.idleUntil(() -> answer.get() != null);
        // Pays the started purchase on BackendServer by the queryCode in the start response, so
        // the reload below finds a paid order.
        BackendServer.pay(answer.get().getJson().getString("queryCode"));
        answer.set(null);
        // The reload runs after the payment, so the catalog it fills includes the bought ticket.
        // get(0) below takes it as the first product.
        session.reload(read -> answer.getAndSet(read) == null, "force_skip_cache");
        MainLooper.idleUntil(() -> answer.get() != null);
        return session.getCatalog().getProducts().get(0);
    }

    @Test
    public void showsTheTicketsHistoryAndBuysItAgain() throws Exception {
        BackendServer.startOnce();
        // Reset before buying, so state left by earlier tests does not change which product get(0)
        // returns.
        BackendServer.reset();
        BoughtProduct ticket = boughtTicket();
        // Both extras are given here: the order id and the BoughtProduct. The second test leaves
        // out PRODUCT.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RePurchaseActivity.class)
                .putExtra("TRANSACTION_ID", ticket.getOrder().getId()).putExtra("PRODUCT", ticket);
        // setup() drives the activity through create, start and resume, so its views are filled
        // before they are read.
        Activity activity = Robolectric.buildActivity(RePurchaseActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals("Single ticket", text(activity, R.id.shop_detail_name));
        assertEquals("3.00 €", text(activity, R.id.shop_detail_price));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyTable).getVisibility());
        assertEquals("3.00 €", text(activity, R.id.amountText));
        // The validity is shown as hours:minutes:seconds, so 1:30:00 is one and a half hours.
        assertEquals("1:30:00", text(activity, R.id.validityText));

        activity.findViewById(R.id.open_receipt_button).performClick();
        // getNextStartedActivity removes the intent it returns, so the feedback check below sees
        // the next started intent, not the receipt one.
        Intent receipt = shadow.getNextStartedActivity();
        assertEquals(ConsumerGetFileWebViewActivity.class.getName(), receipt.getComponent().getClassName());
        // The file id is "receipt:" followed by the order code, not the order id.
        assertEquals("receipt:" + ticket.getOrder().getCode(), receipt.getStringExtra("FILE_ID"));
        Activity file = Robolectric.buildActivity(ConsumerGetFileWebViewActivity.class, receipt).setup().get();
        // The receipt page is fetched again from BackendServer by the URL the WebView last loaded,
        // because the shadow WebView renders nothing itself.
        WebPage page = WebPage.get(shadowOf((WebView) file.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(page.html.contains("Single ticket, 3.00 EUR, bought " + LocalDate.now()));

        activity.findViewById(R.id.feedback_button).performClick();
        Intent feedback = shadow.getNextStartedActivity();
        assertEquals(CustomerFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(ticket.getOrder().getId(), feedback.getStringExtra("id"));

        activity.findViewById(R.id.repurchase_button).performClick();
        // Repurchase starts PurchaseActivity asynchronously. peekNextStartedActivity waits without
        // removing the intent, so the next line can still take it.
        MainLooper.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent purchase = shadow.getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        PurchaseObject object = (PurchaseObject) purchase.getSerializableExtra("PURCHASEOBJECT");
        assertEquals("p1", object.getProduct().getProductId());
        // The activity finishes itself once it has handed the purchase on.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheTicketNothingIsBoughtAgain() {
        // Only an empty TRANSACTION_ID is given and no PRODUCT extra, so there is nothing to buy
        // again.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RePurchaseActivity.class).putExtra("TRANSACTION_ID", "");
        Activity activity = Robolectric.buildActivity(RePurchaseActivity.class, intent).setup().get();
        assertFalse(activity.findViewById(R.id.repurchase_button).isEnabled());
    }
}
