/*
 * Keeps the PIN lock settings in the user's LocalPrefs. The "timeout" key holds the lock timeout
 * in minutes, and its presence means the lock is on; "timeStamp" holds the last activity time from
 * Clock. isTimedOut compares the two, and updateTimeStamp refreshes the time only while a timeout
 * is set. Enabling or clearing the lock sends a local "APP_PIN_LOCK" broadcast with the new state.
 */
package app.helper;

import android.content.Context;
import android.content.Intent;

import session.AppSession;
import util.Clock;
import user.data.LocalPrefs;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PinLockManager {

    /**
     * Static and not persisted, so after a process restart the first setLockTimeout broadcasts
     * again; clearLock resets it.
     */
    private static boolean lockEnabled = false;

    private static PinLockManager instance;

    private PinLockManager() {
    }

    private void sendLockBroadcast(Context context, boolean enabled){
        Intent intent = new Intent("APP_PIN_LOCK");
        intent.putExtra("APP_PIN_LOCK_ENABLED", enabled);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public synchronized static PinLockManager getInstance() {
        if (instance == null) {
            instance = new PinLockManager();
        }
        return instance;
    }
    
    /**
     * The timeout is read into a long, so the millisecond product does not overflow int. For
     * example, a timeout of 5 means locked once more than 300000 ms have passed since timeStamp.
     */
    public synchronized boolean isTimedOut() {

        LocalPrefs prefs = AppSession.getInstance().getUserData().getLocalPrefs();

        if (prefs.contains("timeout")){
            long timeStamp = prefs.getLong("timeStamp", 0);
            long timeout = prefs.getInt("timeout", 0);
            long now = Clock.getInstance().now();
            return (now - timeStamp) > timeout * 60 * 1000;
        }

        return false;
    }

    public synchronized void clearLock(Context context) {

        LocalPrefs prefs = AppSession.getInstance().getUserData().getLocalPrefs();

        // Removing the key is what disables the lock, since the other methods test for its
        // presence.
        prefs.removeKey("timeout");
        prefs.ensurePrefs(context);

        lockEnabled = false;

        sendLockBroadcast(context, false);
    }

    public synchronized int getLockTimeout() {

        LocalPrefs prefs = AppSession.getInstance().getUserData().getLocalPrefs();
        int result = -1;

        if (prefs.contains("timeout")){
            result = prefs.getInt("timeout", -1);
        }

        return result;
    }

    public synchronized boolean hasLockTimeout() {

        LocalPrefs prefs = AppSession.getInstance().getUserData().getLocalPrefs();
        return prefs.contains("timeout");
    }

    /**
     * With a timeout set, a stamp of 0 makes isTimedOut report true as soon as the clock reading
     * exceeds the timeout in milliseconds.
     */
    public synchronized void resetTimeStamp() {
        LocalPrefs prefs = AppSession.getInstance().getUserData().getLocalPrefs();

        prefs.putLong("timeStamp",0);
    }

    /**
     * Negative values are ignored. The broadcast is sent only while lockEnabled is false, so
     * changing an existing timeout stays silent.
     */
    public synchronized void setLockTimeout(Context context, int timeout) {

        if (timeout > -1) {

            LocalPrefs prefs = AppSession.getInstance().getUserData().getLocalPrefs();
            prefs.ensurePrefs(context);

            prefs.putInt("timeout", timeout);
            
            if (!lockEnabled){
                sendLockBroadcast(context, true);
                lockEnabled = true;
            }
        }
    }

    public synchronized void updateTimeStamp() {

        LocalPrefs prefs = AppSession.getInstance().getUserData().getLocalPrefs();

        if (prefs.contains("timeout")){
            prefs.putLong("timeStamp", Clock.getInstance().now());
        }
    }
}
