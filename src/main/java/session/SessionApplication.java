package session;

import android.app.Application;

import app.helper.AssetsPropertyReader;
import http.HttpRequester;

/**
 * The app's Application: at start it gives the HTTP client its cache, reads the settings asset and
 * makes the session.
 */
public class SessionApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HttpRequester.init(this);
        AssetsPropertyReader.getInstance().loadConfigs(getAssets(), "config**.properties", "config.properties");
        AppSession.init(this);
    }
}
