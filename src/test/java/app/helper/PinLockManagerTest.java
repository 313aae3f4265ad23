/*
 * Exercises PinLockManager's timeout and clearing through the app's session singleton and
 * broadcast sender. A receiver records the APP_PIN_LOCK_ENABLED extra of each APP_PIN_LOCK
 * broadcast, so the last one can be checked after clearLock. The main looper is idled before the
 * checks so that broadcasts posted to it are delivered.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import broadcast.BroadcastSender;
import session.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PinLockManagerTest {

    @Test
    public void lockTimesOutAfterItsTimeout() {
        Context context = AppSession.getInstance().getContext();
        AppSession.getInstance().getUserData().setLogin("anna@example.com");
        ArrayList<Boolean> broadcasts = new ArrayList<>();
        BroadcastSender.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getBooleanExtra("APP_PIN_LOCK_ENABLED", false));
            }
        }, new IntentFilter("APP_PIN_LOCK"));
        PinLockManager lock = PinLockManager.getInstance();

        // With a timeout of 5 and a fresh stamp, the lock must not report a timeout yet.
        lock.setLockTimeout(context, 5);
        lock.updateTimeStamp();
        assertFalse(lock.isTimedOut());
        // a reset stamp counts as long ago
        lock.resetTimeStamp();
        assertTrue(lock.isTimedOut());

        lock.clearLock(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lock.isTimedOut());
        // After clearing, the timeout reads -1 and no timeout is reported, even though the stamp
        // was reset just before.
        assertEquals(-1, lock.getLockTimeout());
        assertEquals(Boolean.FALSE, broadcasts.get(broadcasts.size() - 1));
    }
}
