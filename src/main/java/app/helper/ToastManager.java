/*
 * Shows top-aligned toasts one at a time. show posts the toast to the main thread, and a static
 * flag set when the toast appears blocks further toasts until a delayed reset clears it.
 */
package app.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class ToastManager {

    private static boolean isToasting = false;
    private static ToastManager instance = null;

    protected ToastManager(){
    }

    public synchronized static ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }

        return instance;
    }

    private void showToast(Context context, String message, int duration){

        isToasting = true;

        final Toast toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();

        // The delays of 3500 and 2000 ms follow the usual long and short toast lengths. Any other
        // duration schedules no reset and leaves the flag set.
        if (duration == Toast.LENGTH_LONG){
            scheduleReset(3500);
        } else if (duration == Toast.LENGTH_SHORT) {
            scheduleReset(2000);
        }
    }

    private static void resetToasting(){
        isToasting = false;
    }

    private void scheduleReset(int delay){

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            resetToasting();
        }, delay);
    }

    /**
     * Calls made while a toast is showing are dropped with a log entry, not queued, and priority
     * is not used. A duration of -1 means long.
     */
    public synchronized void show(Context context, String message, int duration, int priority){

        if (isToasting){
            Log.e("ToastMessage", "already toasting...");
            return;
        }

        if (duration == -1)
        {
            duration = Toast.LENGTH_LONG;
        }

        // An effectively final copy for the lambda, since duration may be reassigned above.
        int finalDuration = duration;

        new Handler(Looper.getMainLooper()).post(() -> {
            showToast(context, message, finalDuration);
        });
    }
}
