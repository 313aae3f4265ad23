/*
 * Runs one HTTP GET for a URL on a background pool and delivers the body to a StringCallback on
 * the main thread. On success the body is passed on. On failure the value passed may be null or an
 * empty body. Success needs an "ok" status from the requester, a non-empty body and response code
 * 200. initialize forwards a Context to HttpRequester.init.
 */
package app.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import http.HttpRequester;

public class NetworkTask {

    private final String url;
    private final StringCallback listener;
    /**
     * Each NetworkTask owns its own pool with an unbounded queue; with no core threads, its thread
     * ends once the run is done.
     */
    private final Executor executor = new ThreadPoolExecutor(
            0, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final HttpRequester client;
    /**
     * Set to 1 on every failure path. It is never reset, so a task that has failed stays at 1.
     */
    private int status = 0;

    public NetworkTask(String url, StringCallback listener) {
        // The requester is given isAborted as its abort check, and that check always returns
        // false.
        client = new HttpRequester(this::isAborted);
        this.url = url;
        this.listener = listener;
    }
    private void deliverResult(String result) {
        dispatchResult(result);
    }
    private void deliverFailure(String result) {
        dispatchResult(result);
    }
    private static void runInBackground(NetworkTask task) {
        task.doInBackground();
    }
    private boolean isAborted() {
        return false;
    }
    public static void initialize(Context context) {
        HttpRequester.init(context);
    }

    protected void doInBackground(String... params) {
        // The timeout is 70000 ms, which is 70 seconds.
        client.setTimeout(70000);
        String result = null;
        try {
            List<String> resultList = client.fetch(url);
            // The first list element is the status string, and on "ok" the second element holds
            // the body.
            if (resultList.get(0).equals("ok")) {
                result = resultList.get(1);
            }
            if (result != null && result.length() > 0) {
                // A body with a non-200 code falls through to the failure delivery below, which
                // passes null to the listener, as for any failure.
                if (client.getResponseCode() != 200) {
                    result = null;
                } else {
                    final String finalResult = result;
                    // The early return stops this run from also posting the failure delivery
                    // further down.
                    new Handler(Looper.getMainLooper()).post(() -> this.deliverResult(finalResult));
                    return;
                }
            } else if (client.getError() != null) {
                status = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        }
        if (status == 0) {
            status = 1;
        }
        final String failResult = result;
        // When the requester said "ok" but the body was empty, the empty string is what reaches
        // the listener.
        new Handler(Looper.getMainLooper()).post(() -> this.deliverFailure(failResult));
    }
    public void execute() {
        // Each call queues a new run of this same task on the task's own pool.
        executor.execute(() -> runInBackground(this));
    }

    protected void dispatchResult(String result) {
        // The listener is called on the main thread, for success and failure alike.
        listener.accept(result);
    }

    public void setRetryEnabled(boolean enabled) {
        client.setRetryEnabled(enabled);
    }
}
