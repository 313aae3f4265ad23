package http;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Fetches (GET) or posts to a URL with OkHttp. fetch and post return ["ok", body] when a response
 * arrived (whatever its code, see getResponseCode), or ["error", message] with getError set when it
 * did not.
 */
public class HttpRequester {

    private static OkHttpClient sharedClient = new OkHttpClient();

    private final BooleanSupplier aborted;
    private int timeoutMs = 10000;
    private boolean retryEnabled = true;
    private int responseCode = 0;
    private IOException error;

    public HttpRequester(BooleanSupplier aborted) {
        this.aborted = aborted;
    }

    /** Gives every requester a 10 MB response cache in the app's cache folder. */
    public static synchronized void init(Context context) {
        sharedClient = sharedClient.newBuilder()
                .cache(new Cache(new File(context.getCacheDir(), "http"), 10L * 1024 * 1024))
                .build();
    }

    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public IOException getError() {
        return error;
    }

    public List<String> fetch(String url) {
        return execute(new Request.Builder().url(url).build());
    }

    /**
     * Posts the JSON text to the URL; the result is as fetch gives it.
     */
    public List<String> post(String url, String json) {
        return execute(new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)).build());
    }

    private List<String> execute(Request request) {
        responseCode = 0;
        error = null;
        OkHttpClient client;
        synchronized (HttpRequester.class) {
            client = sharedClient;
        }
        client = client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(retryEnabled)
                .build();
        Call call = client.newCall(request);
        if (aborted.getAsBoolean()) {
            call.cancel();
        }
        try (Response response = call.execute()) {
            responseCode = response.code();
            String body = response.body() != null ? response.body().string() : "";
            if (aborted.getAsBoolean()) {
                throw new IOException("Aborted");
            }
            return Arrays.asList("ok", body);
        } catch (IOException e) {
            error = e;
            return Arrays.asList("error", String.valueOf(e.getMessage()));
        }
    }
}
