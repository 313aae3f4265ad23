/*
 * Sends and receives intents within this process only, by passing every call straight to
 * LocalBroadcastManager.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's broadcasts inside its own process: what one screen sends, the receivers registered here
 * get (LocalBroadcastManager).
 */
public class BroadcastSender {
    private final LocalBroadcastManager manager;

    private BroadcastSender(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    /**
     * Each call makes a new wrapper, but LocalBroadcastManager.getInstance returns the
     * process-wide manager. So receivers registered through one wrapper hear broadcasts sent
     * through any other.
     */
    public static BroadcastSender getInstance(Context context) {
        return new BroadcastSender(LocalBroadcastManager.getInstance(context));
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    /**
     * Returns false when no registered receiver's filter matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
