/*
 * Logs in against the local backend server, opens the receipt viewer the way a receipt link does,
 * and checks what the web view loads. It checks the URL and User-Agent header, that the receipt
 * request itself answers 404, and how the loading sign and error view follow the web client's
 * callbacks. The login has to answer before the activity is built, because the expected URL
 * carries the session key.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.consumer_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.BackendServer;
import backend.WebPage;
import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import session.AppSession;
import session.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class ConsumerGetFileWebViewActivityTest {

    @Test
    public void asksForTheReceiptOfTheCodeAndShowsTheErrorWhenItFails() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        AtomicBoolean answered = new AtomicBoolean();
        // The callback only sets the flag, and idleUntil on the next line runs the main looper
        // until it is set.
        AppSession.getInstance().login(response -> answered.getAndSet(true), "anna@example.com", "secret1", null);
        MainLooper.idleUntil(answered::get);
        // as RePurchaseActivity opens a receipt
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsumerGetFileWebViewActivity.class);
        intent.putExtra("WEB_FRAG_TAG_ID", "ExtHtmlReceipt");
        // The colon in this id is percent-encoded in the loaded URL, so receipt:R-1001 appears
        // there as receipt%3AR-1001.
        intent.putExtra("FILE_ID", "receipt:R-1001");
        intent.putExtra("SHOW_PRINT_BUTTON", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ConsumerGetFileWebViewActivity activity = Robolectric.buildActivity(ConsumerGetFileWebViewActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Here the session key travels as the session query parameter after the encoded file id.
        assertEquals(BackendServer.BASE_URL + "pages/file/receipt%3AR-1001?session=" + AppSession.getInstance().getSessionKey(), url);
        // Only the prefix is compared, so the Android part that follows may differ from device to
        // device.
        assertTrue(shadowOf(webView).getLastAdditionalHttpHeaders().get("User-Agent").startsWith("Example-Transit/3.2.7 (Android/"));
        // R-1001 is no order of the consumer's (RePurchaseActivityTest reads a receipt that is)
        assertEquals(404, WebPage.get(url).status);

        // the loading sign shows again for every load, also after an earlier one hid it
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The finish between the two starts is what hides the sign, so without it the visibility
        // check below would prove nothing.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        client.onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.payiqProgress).getVisibility());

        // -2 is the platform's host-lookup error code. The error view takes the web view's place
        // and does not show beside it.
        client.onReceivedError(webView, -2, "host lookup", url);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webErrorView).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
    }
}
