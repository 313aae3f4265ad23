/*
 * Keeps an activity's screen on for three minutes at a time. Nothing happens until attachActivity
 * supplies a window; each keepScreenOn restarts the timer, and allowScreenOff ends it early.
 */
package app.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

public class ScreenKeepAwake {

    private Window window;
    private final Runnable clearFlagTask = this::allowScreenOff;
    private final Handler handler = new Handler(Looper.getMainLooper());


    public void keepScreenOn() {
        if(window != null){
            // Cancels any pending clear, so repeated calls extend rather than stack timers.
            handler.removeCallbacksAndMessages(null);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // 180000 ms is three minutes; the clear runs on the main thread through this handler.
            handler.postDelayed(clearFlagTask, 180000);
        }
    }

    public void allowScreenOff() {
        if(window != null){
            handler.removeCallbacksAndMessages(null);
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void attachActivity(Activity activity) {
        if(activity != null) window = activity.getWindow();
    }

}
