package net.valdeza.turunjoukkoliikenne.activities.ui.consumer_webview;

import android.net.Uri;
import android.os.Bundle;

import net.valdeza.turunjoukkoliikenne.activities.WebViewActivity;

import session.AppSession;

/**
 * Shows a file of the logged-in consumer by its id (FILE_ID, e.g. "receipt:123" for a receipt):
 * the backend's page file/{id}, opened with the session key.
 */
public class ConsumerGetFileWebViewActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fileId = getIntent().getStringExtra("FILE_ID");
        loadUrl(AppSession.getInstance().getPageUrl("file/" + Uri.encode(fileId), true));
    }

    @Override
    public void onPageReady() {
        // the file fills the screen: nothing more to show
    }
}
