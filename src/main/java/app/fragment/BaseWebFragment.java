package app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import base.BaseFragment;

import net.payiq.korsisaari.R;

import session.AppSession;

/**
 * One web page in a WebView: "target_url", or else the backend's page of "command", with
 * "command_params" after it as a path and, with "set_user_login", the session key. Each link the
 * user opens goes to handleUrl first; the page stays in the view unless a subclass takes the link.
 * The page's states reach the WebViewCallback, its load or failure the Listener.
 */
public class BaseWebFragment extends BaseFragment {

    /**
     * Hears whether the page (for TermsOfUseActivity the terms of use) loaded.
     */
    public interface Listener {
        /**
         * length: the height of the page's content, in CSS pixels.
         */
        void onLicenseLoaded(int length);

        /**
         * code: the WebView's error code, or the HTTP status of the page.
         */
        void onLicenseError(int code);
    }

    /**
     * The address of the page shown, made from the arguments.
     */
    protected String url;
    protected WebView webView;
    private Listener listener;
    private WebViewCallback webViewCallback;
    private boolean failed;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setWebViewCallback(WebViewCallback webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PageClient());
        url = pageUrl(getArguments());
        return view;
    }

    /**
     * Loads the page once the subclass has set the view up (in its onCreateView).
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (url != null) {
            webView.loadUrl(url);
        }
        onDataChanged();
    }

    /**
     * The session's data that the page goes with may have changed: called when the view is made
     * and each time a page has loaded. Nothing happens here.
     */
    public void onDataChanged() {
    }

    private static String pageUrl(Bundle args) {
        if (args == null) {
            return null;
        }
        String command = args.getString("command");
        if (args.getString("target_url") != null || command == null) {
            return args.getString("target_url");
        }
        String params = args.getString("command_params");
        String path = command + (params == null ? "" : "/" + params);
        return AppSession.getInstance().getPageUrl(path, args.getBoolean("set_user_login"));
    }

    /**
     * For pages that use the device's location (maps): the page's own host may have it.
     */
    protected void setupWebView() {
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                String host = Uri.parse(origin).getHost();
                callback.invoke(origin, host != null && host.equals(Uri.parse(url).getHost()), false);
            }
        });
    }

    protected void runJavascript(String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * The host shows (true) or hides the fragment.
     */
    public void setActive(boolean active) {
        onVisibilityChanged(active);
    }

    /**
     * A hidden page is paused (animations, location; not its JavaScript) until it shows again.
     */
    public void onVisibilityChanged(boolean visible) {
        if (webView == null) {
            return;
        }
        if (visible) {
            webView.onResume();
        } else {
            webView.onPause();
        }
    }

    /**
     * A link the user opens: true when the app took it, false to open it in the view. By default
     * the parts of the URL between its "/" go to handleUrl(String[]).
     */
    protected boolean handleUrl(String url) {
        return handleUrl(url.split("/"));
    }

    /**
     * The parts of a link's URL between its "/": true when the app took the link. None is taken
     * here.
     */
    protected boolean handleUrl(String[] parts) {
        return false;
    }

    private void changeState(int state) {
        if (webViewCallback != null) {
            webViewCallback.onStateChanged(state);
        }
    }

    private void fail(int code) {
        failed = true;
        changeState(WebViewCallback.STATE_FAILED);
        if (listener != null) {
            listener.onLicenseError(code);
        }
    }

    // As a tab of the main screen (MainActivity)

    @Override
    public void setUserVisible(boolean visible) {
        setActive(visible);
    }

    /**
     * Loads the page again from its address.
     */
    @Override
    public void reloadData() {
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void clearCache() {
        if (webView != null) {
            webView.clearCache(true);
        }
    }

    /**
     * Back goes back a page while the view has one.
     */
    @Override
    public boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void refreshView() {
        onDataChanged();
    }

    @Override
    public void release() {
        super.release();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            failed = false;
            changeState(WebViewCallback.STATE_LOADING);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onDataChanged();
            if (!failed) {
                changeState(WebViewCallback.STATE_LOADED);
                if (listener != null) {
                    listener.onLicenseLoaded(view.getContentHeight());
                }
            }
            if (webViewCallback != null) {
                webViewCallback.onComplete();
            }
        }

        /**
         * Called for the page itself only, not for the files it uses.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            fail(errorCode);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                fail(errorResponse.getStatusCode());
            }
        }
    }
}
