package errors;

import java.io.Serializable;

import shop.model.ApiResponse;

/**
 * Builds the error of a server answer.
 */
public class LoginErrorBuilder {
    /**
     * Code of a request that got no answer (no network).
     */
    public static final int NO_NETWORK = 1;

    /**
     * The answer's error code, message and arguments. A missing answer gives NO_NETWORK.
     */
    public static ApiError build(ApiResponse response) {
        if (response == null) {
            return new ApiError(NO_NETWORK, "", new String[0]);
        }
        return new ApiError(response.getErrorCode(), response.getErrorMessage(), response.getErrorArgs());
    }

    public static class ApiError implements Serializable {
        private final int code;
        private final String message;
        private final String[] args;

        public ApiError(int code, String message, String[] args) {
            this.code = code;
            this.message = message;
            this.args = args;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Names the error refers to, e.g. the field "consumer_str_email".
         */
        public String[] getArgs() {
            return args;
        }
    }
}
