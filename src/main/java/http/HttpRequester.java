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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches a URL with OkHttp. fetch returns ["ok", body] when a response arrived (whatever its
 * code, see getResponseCode), or ["error", message] with getError set when it did not.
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
        Call call = client.newCall(new Request.Builder().url(url).build());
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
