/*
 * Tests the map screen. Given a "url" extra, it hides the app bar and loads that URL into its
 * WebView. Its WebViewClient claims a mailto link and starts an ACTION_VIEW intent for it. The
 * link is claimed even when no installed app can open it, so the WebView never navigates away from
 * the map.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.BackendServer;
import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void showsTheMapPageWithoutAppBarAndOpensOtherSitesOutside() {
        String mapUrl = BackendServer.BASE_URL + "pages/map";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("url", mapUrl);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();

        // The app bar is GONE, so the page takes the whole screen.
        assertEquals(View.GONE, activity.findViewById(R.id.appbar).getVisibility());
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(mapUrl, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the WebView does not load the link itself; the screen sends it to
        // another app instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("mailto:info@example.org", opened.getDataString());
        // where no installed app opens it, the map stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
    }
}
