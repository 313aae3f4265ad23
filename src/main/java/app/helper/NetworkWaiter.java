/*
 * Watches for networks that offer internet and forwards each arrival and loss to one listener,
 * posted to the main thread. The callback field is the shared state: non-null means watching is
 * on. startNetworkCheck and stopNetworkCheck are synchronized on it, so only one callback is ever
 * registered at a time. A listener must be set before the first event, since the posted tasks call
 * it without a null check.
 */
package app.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import session.AppSession;

/**
 * While started, tells its listener on the main thread when a network with internet comes or goes.
 */
public class NetworkWaiter {

    public interface NetworkCheckListener {
        void onNetworkAvailable();

        void onNetworkLost();
    }

    private final ConnectivityManager manager = (ConnectivityManager) AppSession.getInstance().getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NetworkCheckListener listener;
    private ConnectivityManager.NetworkCallback callback;

    public void setListener(NetworkCheckListener listener) {
        this.listener = listener;
    }

    public synchronized void startNetworkCheck() {
        if (callback != null) {
            return;
        }
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The system calls this on its own thread. The posted task reads the listener
                // field only when it runs, so it calls whichever listener is set at that moment.
                mainHandler.post(() -> listener.onNetworkAvailable());
            }

            @Override
            public void onLost(Network network) {
                mainHandler.post(() -> listener.onNetworkLost());
            }
        };
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        manager.registerNetworkCallback(request, callback);
    }

    public synchronized void stopNetworkCheck() {
        // Calling stop twice, or without a start, does nothing. After stopping, start can register
        // a fresh callback.
        if (callback != null) {
            manager.unregisterNetworkCallback(callback);
            callback = null;
        }
    }
}
