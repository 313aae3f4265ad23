package session;

import android.os.Build;

/**
 * The device, as the app's web views name it in their user agent.
 */
public final class DeviceInfo {
    /**
     * The Android version, e.g. "13".
     */
    public static final String osVersion = Build.VERSION.RELEASE;

    private DeviceInfo() {
    }
}
