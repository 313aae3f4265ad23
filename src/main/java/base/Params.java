package base;

import java.util.HashMap;

/**
 * Parameters of a server request, name to value. T is the model class whose fields the
 * parameters carry, e.g. Params&lt;PaymentAccount&gt;.
 */
public class Params<T> extends HashMap<String, String> {
    private static final String DEFAULT_GROUP = "default";

    /**
     * The group a product belongs to until a payment session gives it one of its own.
     */
    public static String defaultGroup() {
        return DEFAULT_GROUP;
    }
}
