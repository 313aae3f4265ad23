package sync;

import android.content.Context;

import java.util.Properties;

import analytics.AnalyticsEvents;
import app.helper.AssetsPropertyReader;
import session.AppSession;
import user.data.UserData;

/**
 * Keeps the device's region and the session's consumer in step: the region chosen at the first
 * start (with its settings file), and the consumer as the server has it now.
 */
public class DataSyncUtils {

    /**
     * Keeps the region as the device's (empty when the app has a single region), with the name of
     * the settings file found for it; AppSession.getRegionName() gives it back on later starts.
     */
    public static void setRegion(Context context, String region) {
        UserData userData = AppSession.getInstance().getUserData();
        userData.setRegion(region);
        Properties config = AssetsPropertyReader.getInstance().findConfigForRegion(region);
        if (config != null) {
            userData.setRegionFilename(config.getProperty("filename"));
        }
    }

    /**
     * With a session open, reads the consumer again from the server, so that the screens that
     * follow show its state of now; without one there is no consumer to read.
     */
    public static void startSync(Context context) {
        AppSession session = AppSession.getInstance();
        if (!session.getSessionKey().isEmpty()) {
            session.getConsumer().refreshUserData(response -> true, "force_skip_cache",
                    AnalyticsEvents.createParams("sync", "App start"), false);
        }
    }
}
