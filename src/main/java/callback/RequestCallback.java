package callback;

import shop.model.ApiResponse;

/**
 * What a request tells its caller. onResult gets the server's answer (a failed connection comes as
 * an answer with error code 1); onFailure() that no request could be sent. A caller overrides
 * onResult, or onSuccess and onFailure(ApiResponse) to hear done and refused apart.
 */
public interface RequestCallback {

    default boolean onResult(ApiResponse response) {
        if (response.isSuccess() || response.isActivationRequired()) {
            onSuccess();
            return true;
        }
        return onFailure(response);
    }

    default void onSuccess() {
    }

    default boolean onFailure(ApiResponse response) {
        return false;
    }

    default void onFailure() {
    }
}
