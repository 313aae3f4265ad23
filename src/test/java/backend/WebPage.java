/*
 * Fetches a URL with a plain GET and keeps its status and its body as UTF-8 text, so tests can
 * inspect the page a WebView was sent to.
 */
package backend;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * For tests: GETs the page that a WebView was given, as its browser would.
 */
public final class WebPage {
    public final int status;
    public final String html;

    private WebPage(int status, String html) {
        this.status = status;
        this.html = html;
    }

    public static WebPage get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        // From status 400 up, the body is read from the error stream, because getInputStream
        // throws for those statuses.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new WebPage(status, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
