package navigation;

import android.app.Activity;
import android.content.Context;

import session.AppSession;
import sync.DataSyncUtils;

/**
 * Takes the user where the start-up sends them: the link the app was opened for, and the region
 * whose screens the login shows.
 */
public class Navigator {

    /**
     * Hands the target of the link the app was opened for (a share code) to the session, where
     * the main screen looks for it and opens it. An empty target leaves the session's as it is.
     */
    public static void navigate(Activity activity, String target) {
        if (target != null && !target.isEmpty()) {
            AppSession.getInstance().getUser().setShareCode(target);
        }
    }

    /**
     * Opens the screens of the region for the login that follows: a given region becomes the
     * device's (DataSyncUtils.setRegion); an empty one changes nothing.
     */
    public static void openScreen(Context context, String region) {
        if (region != null && !region.isEmpty()) {
            DataSyncUtils.setRegion(context, region);
        }
    }

    /**
     * Makes the user's own preferences (LocalPrefs, named by the login) the ones in use, after the
     * app's user has changed.
     */
    public static void openUserSession(Context context, String userId) {
        AppSession.getInstance().getUserData().getLocalPrefs().openPrefs(userId, context);
    }

    /**
     * Keeps the language the user chose, for the app's next start to use.
     */
    public static void setLanguage(Context context, String language) {
        AppSession.getInstance().getUserData().setConsumerLanguage(language);
    }
}
