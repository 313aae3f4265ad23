package callback;

import shop.model.ApiResponse;

/**
 * Hears a server answer: onSuccess when it is done (status 1), onError otherwise.
 */
public interface ApiResponseCallback {
    boolean onSuccess(ApiResponse response);

    boolean onError(ApiResponse response);
}
