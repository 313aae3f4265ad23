package analytics;

import java.util.HashMap;

/**
 * Tags telling why a request was made. They travel with the request to the app's own server as its
 * "reference" field and are recorded nowhere else.
 */
public class AnalyticsEvents {

    public static HashMap<String, String> createParams(String category, String label) {
        HashMap<String, String> params = new HashMap<>();
        params.put("reference", buildLabel(category, label));
        return params;
    }

    /**
     * The tag itself, "category: label", for a request that sends it as its reference.
     */
    public static String buildLabel(String category, String label) {
        return category + ": " + label;
    }
}
