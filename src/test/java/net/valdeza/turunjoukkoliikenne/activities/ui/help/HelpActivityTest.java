/*
 * Opens the help screen for the travelcard topic after logging in. It checks the URL built from
 * the topic and the session key, that the server serves that page, and how the web client splits
 * links. Pages under the backend's help path stay in the web view, and other sites are handed out
 * by a view intent.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
public class HelpActivityTest {

    @Test
    public void opensTheTopicsHelpPageAndOtherSitesOutside() throws Exception {
        BackendServer.startOnce();
        BackendServer.reset();
        AtomicBoolean answered = new AtomicBoolean();
        AppSession.getInstance().login(response -> answered.getAndSet(true), "anna@example.com", "secret1", null);
        MainLooper.idleUntil(answered::get);
        // as TravelcardListActivity opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("HELP_TOPIC", "travelcard");
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Topic and session key are both path segments here, not a query parameter.
        assertEquals(BackendServer.BASE_URL + "pages/help/travelcard/" + AppSession.getInstance().getSessionKey(), url);
        WebPage page = WebPage.get(url);
        assertEquals(200, page.status);
        assertTrue(page.html.contains("travel card"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false leaves the link to the web view, so backend help pages open in place.
        assertFalse(client.shouldOverrideUrlLoading(webView, BackendServer.BASE_URL + "pages/help/purchase/"));
        // true means the client handled the link itself, here by starting a view intent for the
        // same URL, read back below.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/fares?zone=AB"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.org/fares?zone=AB", opened.getDataString());
        // where no installed app opens it, the help stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/fares?zone=AB"));
    }
}
