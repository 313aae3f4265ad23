package user.data;

import org.json.JSONObject;

import app.helper.AssetsPropertyReader;
import session.AppSession;

/**
 * How the app logs in and sells: ticket sales come from the settings asset ("ticket_sales"), the
 * virtual login is the device login saved in UserData.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the app asks for the consumer's email (settings asset "email_enabled").
     */
    public boolean isEmailEnabled() {
        return Boolean.parseBoolean(AssetsPropertyReader.getInstance().getConfig().getProperty("email_enabled"));
    }

    /**
     * The server's region settings (server_info), e.g. "feedback"; empty until they have arrived.
     */
    public JSONObject getSettings() {
        return AppSession.getInstance().getServerInfo();
    }

    /**
     * Whether the login is the saved virtual login rather than a registered one.
     */
    public boolean isVirtualLogin(String login) {
        return login != null && !login.isEmpty() && login.equals(AppSession.getInstance().getUserData().getLoginVirtual());
    }

    /**
     * Whether the saved login is the virtual one.
     */
    public boolean isVirtualLogin() {
        return isVirtualLogin(AppSession.getInstance().getUserData().getLogin());
    }

    public boolean isTicketSalesEnabled() {
        return Boolean.parseBoolean(AssetsPropertyReader.getInstance().getConfig().getProperty("ticket_sales"));
    }

    // The shop's settings a purchase follows

    /**
     * The app sells nothing (settings asset "ticket_sales" off), so no payment method is offered.
     */
    public boolean isRestricted() {
        return !isTicketSalesEnabled();
    }

    /**
     * The shop buys in simple steps (settings asset "simple_mode"): a purchase without a payment
     * method goes through choosing one before the purchase.
     */
    public boolean isSimpleMode() {
        return Boolean.parseBoolean(AssetsPropertyReader.getInstance().getConfig().getProperty("simple_mode"));
    }

    // The main screen (MainActivity)

    /**
     * The app runs as a demo (settings asset "demo"): no account tab of its own and no PIN lock.
     */
    public boolean isDemo() {
        return Boolean.parseBoolean(AssetsPropertyReader.getInstance().getConfig().getProperty("demo"));
    }
}
