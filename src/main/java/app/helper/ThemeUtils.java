/*
 * Decides whether the app should draw in dark mode, starting from the system night setting and
 * letting the consumer's theme preference override it.
 */
package app.helper;

import android.content.res.Configuration;

import session.AppSession;

public class ThemeUtils {

    public static boolean isNightMode() {
        // Masks uiMode down to the night bits of the current configuration from the session
        // context.
        int nightMode = AppSession.getInstance().getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNightMode = nightMode == Configuration.UI_MODE_NIGHT_YES;

        // Any other theme mode value, or no stored mode, leaves the system setting in force.
        if(AppSession.getInstance().getConsumer().hasThemeMode()) {
            // theme mode 2 forces light, 3 forces dark
            if(AppSession.getInstance().getConsumer().getThemeMode() == 2)
                isNightMode = false;
            else if(AppSession.getInstance().getConsumer().getThemeMode() == 3)
                isNightMode = true;
        }

        return isNightMode;
    }

}
