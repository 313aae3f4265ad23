/*
 * Abstract base for screens that show a page in a WebView, with a loading animation and an error
 * view. onCreate configures the view, its client callbacks and its cookie policy; subclasses load
 * pages through loadUrl and implement onPageReady, which runs on every finished page. When the
 * main page fails, the error view replaces the web view and a reload is posted five seconds later
 * through mHandler. A successful reload swaps the web view back in. Destroying the activity
 * cancels the pending reload and removes all cookies.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.LoadingAnimator;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import session.AppSession;
import session.DeviceInfo;

import java.util.HashMap;

import net.payiq.korsisaari.R;

import broadcast.BroadcastSender;

/**
 * Class for web view activity.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class WebViewActivity extends AppCompatActivity {

    private WebView mWebView;
    private TextView mErrorView;
    private String mLastFailedUrl;
    /**
     * False from a main-page error until the next page start, so that onPageFinished, which still
     * fires after a failed load, leaves the error view in place.
     */
    private boolean mShouldShowPage = true;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted after a load error and removed again in onDestroy.
     */
    private final Runnable mRunnable = this::scheduleReload;
    private LoadingAnimator mProgressIndicator = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "Deprecation"})
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        ImageView imageView = findViewById(R.id.payiqProgress);
        mProgressIndicator = new LoadingAnimator(getApplicationContext(), imageView);

        mErrorView = findViewById(R.id.webErrorView);
        mWebView = findViewById(R.id.webView);

        // web view client

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Runs for every finished page, failed ones included, before the loading animation
                // stops.
                onPageReady();

                //update flow on webLoad finished ( and show webview )
                mProgressIndicator.stopLoading();

                if (mShouldShowPage) {
                    showWebView();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                //update flow on webLoad started.
                mProgressIndicator.startLoading();
                mShouldShowPage = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Only errors for the URL the view is currently showing count; failures of
                // resources with other URLs are ignored.
                if (failingUrl.equals(view.getUrl())) {
                    mShouldShowPage = false;
                    showError();
                    mLastFailedUrl = failingUrl;
                    // The retry runs through onPageStarted and onPageFinished again, so a success
                    // shows the page and another failure posts another retry five seconds later.
                    mHandler.postDelayed(mRunnable, 5000);
                }
            }

            @Override
            @TargetApi(23)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                if (req.getUrl().toString().equals(view.getUrl())) {
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            }
        });

        // custom settings

        String userAgentVersion = String.format("%s/%s (Android/%s)", "Example-Transit", getVersion(), DeviceInfo.osVersion);
        // The same agent string is also sent as an explicit header by loadUrl.
        mWebView.getSettings().setUserAgentString(userAgentVersion);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        mWebView.getSettings().setSupportMultipleWindows(false);

        mWebView.getSettings().setBuiltInZoomControls(false);

        mWebView.clearFocus();
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);

        mWebView.setWillNotCacheDrawing(false);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
            cookieManager.setAcceptCookie(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // The final false argument means a grant is not retained, so each request is decided again
        // through isPageOrigin.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grant geolocation only to the origin of the page shown in the view
                callback.invoke(origin, isPageOrigin(origin), false);
            }
        });

        // Only up to API 24 is the geolocation database placed in the app's files directory,
        // together with the cache and focus settings.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            mWebView.setAlwaysDrawnWithCacheEnabled(true);
            mWebView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
            mWebView.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * Replaces the error text with the web page error string whenever a broadcast reaches it; it
     * changes only the text, not which view is visible.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mErrorView != null) {
                mErrorView.setText(R.string.web_page_error);
            }
        }
    };

    @Override
    protected  void onDestroy() {
        // Unregisters the error receiver, cancels any pending reload so it cannot run after the
        // view is gone, and removes every cookie.
        BroadcastSender.getInstance(AppSession.getInstance().getContext()).unregisterReceiver(errorReceiver);
        mHandler.removeCallbacks(mRunnable);
        clearCookies(WebViewActivity.this);
        super.onDestroy();
    }

    /**
     * On API 22 and later, removeAllCookies clears cookies asynchronously and flush writes the
     * change to storage; older versions wrap the removal in a CookieSyncManager sync.
     */
    public void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else
            {CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Matches scheme and host case-insensitively and port exactly. A page and an origin that
     * differ only in host letter case match, because both ports are -1 when unspecified, while a
     * different scheme fails. A null origin or a view with no URL gives false.
     */
    private boolean isPageOrigin(String origin) {
        String pageUrl = mWebView != null ? mWebView.getUrl() : null;
        if (origin == null || pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri requester = Uri.parse(origin);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(requester.getScheme())
            && page.getHost() != null && page.getHost().equalsIgnoreCase(requester.getHost())
            && page.getPort() == requester.getPort();
    }

    /**
     * mLastFailedUrl acts only as a flag that some load failed; reload() repeats whatever URL the
     * view currently holds.
     */
    private void reloadPage() {
        if (mLastFailedUrl != null) {
            mWebView.reload();
        }
    }

    /**
     * Runs from mHandler after the five-second delay; it does nothing without a web view and hands
     * the reload to the UI thread.
     */
    private void scheduleReload() {
        if (mWebView == null) {
            return;
        }
        runOnUiThread(this::reloadPage);
    }

    /**
     * Fixed version string, used only in the user agent.
     */
    private String getVersion() {
        return "3.2.7";
    }

    /**
     * Loads a URL with the user agent repeated as a header; mWebView must already be set, so this
     * belongs after onCreate.
     */
    public void loadUrl(String sUrl) {

        HashMap<String,String> extraHeaders = new HashMap<String,String>();
        extraHeaders.put("User-Agent", String.format("%s/%s (Android/%s)", "Example-Transit", getVersion(), DeviceInfo.osVersion));
        mWebView.loadUrl(sUrl, extraHeaders);
    }

    /**
     * showError and showWebView always switch both views together, so exactly one of them is
     * visible.
     */
    private void showError() {
        mWebView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void showWebView() {
        mErrorView.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Called from onPageFinished for each finished page, before the loading animation stops.
     */
    public abstract void onPageReady();
}
