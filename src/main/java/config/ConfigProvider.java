package config;

import session.AppSession;
import user.data.AppConfig;

/**
 * Hands out the app's config once the server has sent its region settings (server_info).
 */
public class ConfigProvider {

    /**
     * The config; null until the server's settings have arrived.
     */
    public static AppConfig getConfig() {
        return AppSession.getInstance().getServerInfo().length() > 0 ? AppConfig.getInstance() : null;
    }
}
