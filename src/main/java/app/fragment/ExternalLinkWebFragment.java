package app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.URI;

public class ExternalLinkWebFragment extends BaseWebFragment
{
    /**
     * Joins the parts with "/" and compares hosts with the page's url. On
     * the same host it returns false and the web view loads the page. Otherwise it opens the URL
     * through ACTION_VIEW, when an app can open it, and returns true.
     */
    @Override
    protected boolean handleUrl(String[] parts)
    {
        String target = "";

        for (String m : parts) {
            target += m + "/";
        }

        String domainToBe = extractHost(target);
        String currentDomain = extractHost(this.url);

        if (currentDomain.equals(domainToBe)) {
            return false;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(target.substring(0, target.length() - 1)));
        try {
            this.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            // no app opens it: the page stays
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        this.setupWebView();

        return ret;
    }

    /**
     * Returns "" when parsing fails.
     */
    public String extractHost(String targetUrl) {
        try {
            URI uri = new URI(targetUrl);
            return uri.getHost();
        } catch (Exception ex) {
            android.util.Log.e("MapWebFragment", "Error parsing URL ", ex);
            return "";
        }
    }
}
