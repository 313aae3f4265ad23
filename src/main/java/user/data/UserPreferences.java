package user.data;

import android.content.Context;
import android.content.SharedPreferences;

import session.AppSession;

/**
 * The user's choices kept on the device, in the app's preferences (where UserData keeps its own).
 */
public class UserPreferences {
    private final SharedPreferences prefs;

    private UserPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The preferences of the session's app.
     */
    public static UserPreferences getInstance() {
        Context context = AppSession.getInstance().getContext();
        return new UserPreferences(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE));
    }

    /**
     * The user turned off paying with the only payment method there is without choosing it
     * ("default_payment_disabled"); false until then.
     */
    public boolean isDefaultPaymentDisabled() {
        return prefs.getBoolean("default_payment_disabled", false);
    }
}
