package payment;

import java.util.UUID;

/**
 * The id of the payment the user is making, which groups its products: made when the purchase is
 * accepted, the same until the next reset.
 */
public class PaymentSession {
    private static String id = "";

    public static synchronized void reset() {
        id = "";
    }

    public static synchronized String createId() {
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }
}
