package app.helper;

import android.app.Activity;
import android.view.WindowManager;

/**
 * The screen brightness of the app's windows: the one the app started with is remembered, so a
 * screen that changed it (a ticket shown bright for scanning) can be given it back.
 */
public class BrightnessHelper {
    private static final BrightnessHelper INSTANCE = new BrightnessHelper();

    /**
     * BRIGHTNESS_OVERRIDE_NONE (the device's own brightness) until one is stored.
     */
    private float originalBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

    public static BrightnessHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Remembers the brightness of the activity's window as the app's own.
     */
    public synchronized void storeOriginalBrightness(Activity activity) {
        originalBrightness = activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * Gives the activity's window the remembered brightness.
     */
    public synchronized void apply(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = originalBrightness;
        activity.getWindow().setAttributes(params);
    }
}
