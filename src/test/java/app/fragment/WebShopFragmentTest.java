package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialog.MessageDialog;
import backend.BackendServer;
import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardListActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import purchase.PurchaseObject;
import session.AppSession;
import session.MainLooper;
import shop.model.ApiResponse;

@RunWith(RobolectricTestRunner.class)
public class WebShopFragmentTest {
    private MainActivity activity;
    private WebShopFragment shop;

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        AppSession session = AppSession.getInstance();
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        session.fetchServerInfo(info -> {
            session.login(r -> { answer.set(r); return true; }, "anna@example.com", "secret1", null);
            return true;
        }, null);
        MainLooper.idleUntil(() -> answer.get() != null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).topActivityResumed(true).get();
        idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof WebShopFragment && ((WebShopFragment) f).webView != null) shop = (WebShopFragment) f;
            }
            return shop != null;
        });
    }

    private boolean tap(String link) {
        WebViewClient client = shadowOf(shop.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(shop.webView, BackendServer.BASE_URL + link);
    }

    @Test
    public void buyLinkOpensThePurchaseOfTheProduct() throws Exception {
        assertTrue(tap("shop/n-buy/p1"));
        AtomicReference<Intent> started = new AtomicReference<>();
        idleUntil(() -> started.get() != null || (started.getAndSet(shadowOf(activity).getNextStartedActivity())) != null);
        assertEquals(PurchaseActivity.class.getName(), started.get().getComponent().getClassName());
        PurchaseObject purchase = (PurchaseObject) started.get().getSerializableExtra("PURCHASEOBJECT");
        assertEquals("p1", purchase.getProduct().getJson().getString("id"));
    }

    @Test
    public void unknownProductIsNotBuyableNow() throws Exception {
        assertTrue(tap("shop/n-buy/nosuch"));
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName()) != null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(net.payiq.korsisaari.R.string.not_buyable_now),
                ((android.widget.TextView) dialog.findViewById(net.payiq.korsisaari.R.id.text_title)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void travelcardLinkOpensTheCardList() throws Exception {
        assertTrue(tap("shop/n-travelcard"));
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertNotNull(list);
        assertEquals(TravelcardListActivity.class.getName(), list.getComponent().getClassName());
    }
}
