/*
 * Callback that is handed an ApiResponse and answers with a boolean.
 */
package user.data;

import shop.model.ApiResponse;

public interface ResponseListener {
    boolean onResponse(ApiResponse response);
}
