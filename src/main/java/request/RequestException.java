package request;

/** A request that gave no usable result: no answer, an error code or an unreadable body. */
public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
