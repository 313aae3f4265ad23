package session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import shop.model.Catalog;
import shop.model.Order;
import shop.model.PaymentAccount;
import shop.model.UserAccount;
import user.data.ResponseListener;
import user.data.UserData;
import util.Clock;

/**
 * The consumer of the session as the server last sent it (an answer's data.consumer): its account
 * state, settings and payment accounts, and the requests that change it on the server. Empty until
 * a login or consumer_get answers. The saved login it reports on is in UserData.
 */
public class Consumer {
    private JSONObject json = new JSONObject();
    private UserAccount account;
    private ArrayList<PaymentAccount> paymentAccounts = new ArrayList<>();
    private PaymentAccount defaultAccount;
    private int themeChoice;

    static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    /**
     * Takes the consumer of an answer's data ({"consumer": {...}}); data without one changes nothing.
     */
    public synchronized void updateFromJson(JSONObject data) {
        JSONObject consumer = data != null ? data.optJSONObject("consumer") : null;
        if (consumer == null) {
            return;
        }
        json = consumer;
        // A theme chosen here stands until the server holds it
        if (getThemeMode() == settings().optInt("consumer_int_theme", 0)) {
            themeChoice = 0;
        }
        account = new UserAccount();
        account.setLogin(consumer.optString("login"));
        account.setEmail(consumer.optString("email"));
        account.setPhone(consumer.optString("phone"));
        account.setPremium(consumer.optBoolean("registered"));
        account.setTwoFactor(consumer.optBoolean("virtual"));
        // The pending verifications are the state's items, a pending OTP its flag
        account.setProviders(strings(consumer.optJSONArray("verification")));
        ArrayList<String> flags = new ArrayList<>();
        if (consumer.optBoolean("otp_pending")) {
            flags.add("password");
        }
        account.setAuthTypes(flags);
        paymentAccounts = new ArrayList<>();
        defaultAccount = null;
        JSONArray accounts = consumer.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++) {
            JSONObject item = accounts.optJSONObject(i);
            PaymentAccount payment = new PaymentAccount(item.optString("type"), item.optString("number"));
            payment.setLabel(item.optString("label"));
            payment.setEnabled(item.optBoolean("enabled", true));
            payment.setBalanceLimited(item.optBoolean("balance_limited"));
            payment.setBalance(item.optDouble("balance", 0));
            paymentAccounts.add(payment);
            if (item.optBoolean("default")) {
                defaultAccount = payment;
            }
        }
        account.setAccounts(paymentAccounts);
    }

    synchronized void clear() {
        json = new JSONObject();
        account = null;
        paymentAccounts = new ArrayList<>();
        defaultAccount = null;
        themeChoice = 0;
    }

    /**
     * Whether the server has sent a consumer.
     */
    public synchronized boolean isActive() {
        return json.length() > 0;
    }

    /**
     * The consumer's account and verification state; null until the server has sent a consumer.
     */
    public synchronized UserAccount getSessionState() {
        return account;
    }

    public synchronized ArrayList<PaymentAccount> getPaymentAccounts() {
        return paymentAccounts;
    }

    synchronized PaymentAccount getDefaultAccount() {
        return defaultAccount;
    }

    public synchronized String getWelcomeText() {
        return json.optString("welcome_text", "");
    }

    public synchronized boolean isRegistered() {
        return account != null && account.isRegistered();
    }

    private synchronized JSONObject settings() {
        JSONObject settings = json.optJSONObject("settings");
        return settings != null ? settings : new JSONObject();
    }

    public String getLanguage() {
        return settings().optString("consumer_str_language", "");
    }

    /**
     * Whether the consumer chose a theme: 1 follows the system, 2 is light, 3 dark.
     */
    public boolean hasThemeMode() {
        return getThemeMode() > 0;
    }

    public synchronized int getThemeMode() {
        return themeChoice > 0 ? themeChoice : settings().optInt("consumer_int_theme", 0);
    }

    /**
     * A login and its password are saved.
     */
    public boolean hasCredentials() {
        UserData data = AppSession.getInstance().getUserData();
        return !data.getLogin().isEmpty() && data.getOtp() != null && !data.getOtp().isEmpty();
    }

    /**
     * The saved login may be used without asking: it is there and its OTP has not failed.
     */
    public boolean isAutoLoginEnabled() {
        return hasCredentials() && !AppSession.getInstance().getUserData().isOtpErrorState();
    }

    /**
     * The app was upgraded, so the user goes through the terms again.
     */
    public boolean needsRestore() {
        return AppSession.getInstance().getUserData().isAppUpgradeSession();
    }

    /**
     * Sets one setting of the consumer (e.g. consumer_str_language) on the server.
     */
    public void updateSetting(String key, String value, ResponseListener callback) {
        AppSession.getInstance().post("consumer_update", AppSession.params(null, "key", key, "value", value), true, callback);
    }

    /**
     * Sets the consumer's fields (e.g. consumer_str_telephone) on the server; a done answer carries
     * the updated account as its data. The reference, when given, tells why.
     */
    public void updateUserData(ResponseListener callback, HashMap<String, String> fields, String reference) {
        HashMap<String, Object> params = AppSession.params(fields);
        if (reference != null) {
            params.put("reference", reference);
        }
        AppSession.getInstance().post("profile_update", params, true, response -> {
            if (response.isSuccess()) {
                response.setData(getSessionState());
            }
            return callback.onResponse(response);
        });
    }

    /**
     * Asks the server to send the SMS that verifies the consumer's phone.
     */
    public void requestSmsVerification(ResponseListener callback) {
        AppSession.getInstance().post("sms_verify", null, true, callback);
    }

    // Payment accounts and the consumer number (ConsumerAccountsActivity, SettingsUserInfoActivity)

    /**
     * Reads the consumer again from the server (consumer_get); the answer updates this consumer.
     * The reference tells why; answers to POSTs are never cached, so the cache mode changes nothing.
     */
    public void refreshUserData(ResponseListener callback, String cacheMode, HashMap<String, String> reference, Boolean retry) {
        AppSession.getInstance().post("consumer_get", reference, retry, callback);
    }

    /**
     * The consumer's customer number at the operator; empty until the server has sent the consumer.
     */
    public synchronized String getConsumerNumber() {
        return json.optString("number", "");
    }

    // The consumer's tickets and the account a product names

    /**
     * The orders the server sent with the consumer ("orders", as Order.fromJson reads them) and
     * their tickets.
     */
    public synchronized Catalog getCatalog() {
        ArrayList<Order> orders = new ArrayList<>();
        JSONArray list = json.optJSONArray("orders");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null) {
                orders.add(Order.fromJson(list.optJSONObject(i)));
            }
        }
        Catalog catalog = new Catalog();
        catalog.setCatalogKey(json.optString("id"));
        catalog.setTimestamp(Clock.getInstance().now());
        catalog.setOrders(orders);
        return catalog;
    }

    /**
     * The consumer's payment account whose type or number is the key; null when none is.
     */
    public synchronized PaymentAccount findAccount(String key) {
        for (PaymentAccount account : paymentAccounts) {
            if (key.equals(account.getAccountType()) || key.equals(account.getAccountNumber())) {
                return account;
            }
        }
        return null;
    }

    // The account tab (NativeSettingsFragment)

    /**
     * Whether the consumer gets receipts by email (setting consumer_bool_receipt).
     */
    public boolean isReceiptEnabled() {
        return settings().optBoolean("consumer_bool_receipt", false);
    }

    /**
     * Chooses the theme (1 follows the system, 2 light, 3 dark) here, until saveThemeMode stores
     * it: the server's answers, which replace the consumer, do not undo the choice. Without a
     * consumer nothing is chosen.
     */
    public synchronized void setThemeMode(int mode) {
        if (isActive()) {
            themeChoice = mode;
        }
    }

    /**
     * Stores the theme on the server as the consumer's setting consumer_int_theme, which the next
     * start reads.
     */
    public void saveThemeMode() {
        updateSetting("consumer_int_theme", String.valueOf(getThemeMode()), response -> true);
    }

    public AccountStatus getAccountStatus() {
        return new AccountStatus();
    }

    /**
     * The consumer's verifications still pending, and whether it logs in with a password.
     */
    public static class AccountStatus {

        public boolean isVerified() {
            return getReason().isEmpty();
        }

        /**
         * The pending verifications, comma separated (e.g. "emailverify"); "" when none.
         */
        public String getReason() {
            return AppSession.getInstance().getPendingMessage();
        }

        /**
         * The login was made with a password, which is saved (a sign-in provider's is not).
         */
        public boolean hasPassword() {
            return AppSession.getInstance().getConsumer().hasCredentials();
        }
    }

    // Start-up and password change (ConsumerLoginFragment, ChangePasswordActivity, Navigator)
    private String shareCode = "";

    /**
     * The consumer's phone number; empty until the server has sent the consumer.
     */
    public synchronized String getPhone() {
        return json.optString("phone", "");
    }

    /**
     * Whether the consumer logged in with a temporary password (sent after a lost password
     * request), which it should replace.
     */
    public synchronized boolean hasTemporaryPassword() {
        return json.optBoolean("temporary_password", false);
    }

    public synchronized void setTemporaryPassword(boolean temporary) {
        try {
            json.put("temporary_password", temporary);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Changes the consumer's password on the server; the old one is null when a temporary
     * password is replaced. A wrong old password is error 8193. When done, the new password is the
     * saved login's for the next start. Answers to POSTs are never cached, so the cache mode
     * changes nothing.
     */
    public void changePassword(ResponseListener callback, String oldPassword, String newPassword, String cacheMode) {
        HashMap<String, Object> params = AppSession.params(null, "consumer_str_password", newPassword);
        if (oldPassword != null) {
            params.put("old_password", oldPassword);
        }
        AppSession.getInstance().post("password_change", params, false, response -> {
            if (response.isSuccess()) {
                AppSession.getInstance().getUserData().updateOtp(newPassword);
            }
            return callback.onResponse(response);
        });
    }

    /**
     * The target of the link the app was opened for (a share code), which the main screen opens;
     * empty when there is none.
     */
    public synchronized String getShareCode() {
        return shareCode;
    }

    public synchronized void setShareCode(String shareCode) {
        this.shareCode = shareCode != null ? shareCode : "";
    }
}
