package app.helper;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import app.dialog.MessageDialog;
import errors.LoginErrorBuilder;
import net.payiq.korsisaari.R;
import shop.model.ApiResponse;

/**
 * Tells the user why the server refused a request.
 */
public class ErrorHandler {

    /**
     * Tells the user of the errors every screen treats alike: no network, and a session the server
     * no longer takes. True when it did; other errors are left to the caller.
     */
    public static boolean handleError(FragmentManager manager, Activity activity, ApiResponse response) {
        int code = response.getErrorCode();
        if (response.isSuccess() || code != LoginErrorBuilder.NO_NETWORK && code != 2) {
            return false;
        }
        showErrorDialog(manager, activity, response);
        return true;
    }

    /**
     * The server's message when it sent one, else the app's text for the error code.
     */
    public static String getErrorMessage(LoginErrorBuilder.ApiError error, Context context) {
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            return error.getMessage();
        }
        switch (error.getCode()) {
            case LoginErrorBuilder.NO_NETWORK:
                return context.getString(R.string.error_no_network);
            case 2:
                return context.getString(R.string.error_session_expired);
            case 5:
            case 8193:
                return context.getString(R.string.error_login_failed);
            case 8194:
                return context.getString(R.string.error_service_unavailable);
            default:
                return context.getString(R.string.error_unknown, error.getCode());
        }
    }

    public static void showErrorDialog(FragmentManager manager, Activity activity, ApiResponse response) {
        MessageDialog.showTitled(manager, "", getErrorMessage(response.getError(), activity));
    }

    /**
     * Why the product cannot be bought: the app's text for the reason the server names (the
     * error's first argument, e.g. "require_travelcard"), else the server's message; "" without
     * either.
     */
    public static String getNotBuyableMessage(LoginErrorBuilder.ApiError error, Context context) {
        if (error.getArgs() != null && error.getArgs().length > 0 && !error.getArgs()[0].isEmpty()) {
            return PaymentDisplayMaps.getInstance().getErrorMessage(error.getArgs()[0], context);
        }
        return error.getMessage() != null ? error.getMessage() : "";
    }
}
