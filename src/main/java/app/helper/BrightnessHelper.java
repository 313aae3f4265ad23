package app.helper;

import android.app.Activity;

/**
 * The screen brightness the app's window had before a screen of the app changed it (a ticket
 * shown brighter for scanning), so that it can be put back.
 */
public class BrightnessHelper {
    private static final BrightnessHelper INSTANCE = new BrightnessHelper();

    private float originalBrightness = -1f;

    public static BrightnessHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the brightness of the activity's window as the original one: from 0 to 1, or -1
     * (BRIGHTNESS_OVERRIDE_NONE) when the window follows the system's brightness.
     */
    public synchronized void storeOriginalBrightness(Activity activity) {
        originalBrightness = activity.getWindow().getAttributes().screenBrightness;
    }
}
