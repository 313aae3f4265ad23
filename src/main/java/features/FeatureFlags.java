package features;

import org.json.JSONObject;

/**
 * The features the server turns on (server_info's "features": {"NAME": true, ...}). All are off
 * until the server has answered.
 */
public class FeatureFlags {
    private static final FeatureFlags INSTANCE = new FeatureFlags();

    private JSONObject features = new JSONObject();

    public static FeatureFlags getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isEnabled(String name) {
        return features.optBoolean(name, false);
    }

    public synchronized void setFeatures(JSONObject features) {
        this.features = features != null ? features : new JSONObject();
    }
}
