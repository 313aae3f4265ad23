/*
 * Robolectric tests of TermsOfUseActivity against BackendServer. Online, it loads the license page
 * for the English language with no OK or Cancel buttons. Its WebViewClient sends outside links to
 * an ACTION_VIEW intent and keeps the backend's own pages in the WebView. Offline, the test
 * removes the active network, finishes the page load by hand and expects the agree box ticked, OK
 * enabled and RESULT_OK on OK.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import backend.BackendServer;
import backend.WebPage;
import net.payiq.korsisaari.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermsOfUseActivityTest {

    @Before
    public void startBackend() throws Exception {
        BackendServer.startOnce();
        // reset runs before each test, so each test starts from the same backend state.
        BackendServer.reset();
    }

    @Test
    public void showsTheTermsInTheUsersLanguageAndOpensHslLinksOutside() throws Exception {
        TermsOfUseActivity activity = Robolectric.setupActivity(TermsOfUseActivity.class);

        WebView webView = activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The page URL is the backend base URL plus pages/license/ and the language code, here en.
        assertEquals(BackendServer.BASE_URL + "pages/license/en", url);
        // The shadow WebView loads nothing, so the page is fetched from BackendServer by the same
        // URL to check its status and text.
        WebPage page = WebPage.get(url);
        assertEquals(200, page.status);
        assertTrue(page.html.contains("Terms of use"));
        // online, the page alone is shown: no OK or Cancel
        assertEquals(View.GONE, activity.findViewById(R.id.btnOk).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnCancel).getVisibility());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the WebView does not load the link itself; instead the activity
        // starts an ACTION_VIEW intent with that URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.hsl.fi/en/tickets"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.hsl.fi/en/tickets", opened.getDataString());
        // The backend's own license page in another language returns false, so it opens inside the
        // WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, BackendServer.BASE_URL + "pages/license/fi"));
    }

    @Test
    public void offlineOkIsEnabledOnceTheTermsHaveLoaded() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity treat the device as offline, which shows the OK
        // button.
        shadowOf(manager).setActiveNetworkInfo(null);
        TermsOfUseActivity activity = Robolectric.setupActivity(TermsOfUseActivity.class);
        View ok = activity.findViewById(R.id.btnOk);
        // OK is disabled until the terms page has finished loading.
        assertFalse(ok.isEnabled());

        WebView webView = activity.findViewById(R.id.webView);
        // Robolectric's WebView fires no page callbacks, so the test calls onPageFinished itself
        // with the URL that was loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());

        // Finishing the load ticks the agree box itself, which is what enables OK.
        assertTrue(((CheckBox) activity.findViewById(R.id.cbAgree)).isChecked());
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
