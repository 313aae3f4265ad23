package app.fragment;

import app.dialog.MessageDialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import features.FeatureFlags;

import java.net.URI;

import net.payiq.korsisaari.R;

public class MapWebFragment extends BaseWebFragment {
    /**
     * static, so the warning shows once per process across all instances.
     */
    private static boolean shownMapWarning = false;


@Override
protected boolean handleUrl(String[] parts) {

    StringBuilder redirectedUrl = new StringBuilder();

    for (String s : parts) {
        redirectedUrl.append(s);
        redirectedUrl.append("/");
    }

    String url = redirectedUrl.substring(0, redirectedUrl.length() - 1);

    String requestedDomain = extractHost(url);
    String targetDomain = extractHost(this.url);

    // Only hosts are compared; scheme, port and path are ignored. A URL on another host is opened
    // with ACTION_VIEW (when an app can open it) and consumed here.
    if ( !targetDomain.equals(requestedDomain) ) {
        // Another domain: hand the URL to an app that can handle it
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // no app opens it: the page stays
        }
        return true; // handled here
    }

    return false;
}

@Override
public void onVisibilityChanged(boolean resume)
{
    super.onVisibilityChanged(resume);
    if ( resume && !shownMapWarning && FeatureFlags.getInstance().isEnabled("SHOW_MAP_WARNING") ) {
        //Show info!
        shownMapWarning = true;
        MessageDialog.showMessage(getParentFragmentManager(), R.string.moving_to_route_quide_service, 0);
    }
}

public String extractHost(String urlStr) {
    URI uri;
    try {
        uri = new URI(urlStr);
        return uri.getHost();
    }
    catch(Exception ex)
    {
        Log.e("MapWebFragment", "Error parsing URL ", ex);
        // A malformed URL yields "" instead of throwing.
        return "";
    }
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    setupWebView();

    setWebViewCallback(new WebViewCallback() {
        @Override
        public void onStateChanged(int state) {
            try {
                switch (state) {
                    case WebViewCallback.STATE_LOADED: {
                        // Only for digitransit pages: adds a style rule that hides elements with
                        // class logo.
                        if (url.contains("digitransit")) {
                            //In the map we must remove the DigiTransit logo at the first row
                            String style = "var styleEl = document.createElement('style'), styleSheet;\n" + "            document.head.appendChild(styleEl);\n" + "            styleSheet = styleEl.sheet;\n" + "            styleSheet.insertRule('.logo { display:none; max-width:0px; max-height:0px; }', 0);";
                            runJavascript(style);
                        }
                        break;
                    }
                }
            }
            catch(Exception ex)
            {
                Log.e("MapWebFragment", "Exception with javascript", ex);
            }
        }

        @Override
        public void onComplete() {

        }
    });

    return view;
}


}
