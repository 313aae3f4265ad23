package base;

/**
 * Base of the models that are sent to the server as request parameters.
 */
public abstract class BaseModel {

    /**
     * Adds the value under the key. A null value is left out, so the server never gets "null".
     */
    protected void putParam(Params<?> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
