/*
 * Opens the web screen with a "url" extra and checks that its WebView loads that address and keeps
 * followed links inside itself.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import backend.BackendServer;
import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentActivityTest {

    @Test
    public void showsThePageOfItsUrlAndKeepsLinksInside() {
        String url = BackendServer.BASE_URL + "pages/timetables";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebFragmentActivity.class).putExtra("url", url);
        WebFragmentActivity activity = Robolectric.buildActivity(WebFragmentActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // A false from shouldOverrideUrlLoading means the WebView loads the link itself rather
        // than handing it to another app.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.org/"));
    }
}
