package session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import app.helper.AssetsPropertyReader;
import app.helper.PinLockManager;
import callback.ApiResponseCallback;
import callback.RequestCallback;
import catalog.ProductCatalog;
import errors.LoginErrorBuilder;
import features.FeatureFlags;
import http.HttpRequester;
import model.ProductList;
import shop.model.ApiResponse;
import shop.model.BoughtProduct;
import shop.model.Catalog;
import shop.model.PaymentAccount;
import shop.model.PaymentOptions;
import shop.model.UserAccount;
import user.data.ResponseListener;
import user.data.UserData;

/**
 * The app's session with its backend: the settings from the asset (AssetsPropertyReader), the
 * session key of the login, the consumer the server sent, and the saved login (UserData).
 * Requests are POSTs of JSON to {api_url}api/{command}; they run off the main thread and their
 * answers, ApiResponse, reach the callbacks on the main looper. A failed connection answers with
 * status 0 and error code 1.
 */
public class AppSession {
    private static AppSession instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicLong sent = new AtomicLong();
    private long consumerSent;
    private final Consumer consumer = new Consumer();
    private final ProductManager productManager = new ProductManager();
    private UserData userData;
    private String sessionKey = "";
    private JSONObject serverInfo = new JSONObject();
    private boolean loggedIn;
    private boolean refreshRequired;
    private boolean loginInProgress;

    private AppSession(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Makes the app's session; SessionApplication calls it at start.
     */
    public static synchronized void init(Context context) {
        instance = new AppSession(context);
    }

    public static synchronized AppSession getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Whether a network is connected.
     */
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * A random id made at the first start and kept in the app's preferences.
     */
    public synchronized String getDeviceId() {
        String id = preferences().getString("installation_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            preferences().edit().putString("installation_id", id).apply();
        }
        return id;
    }

    /**
     * The saved login, PIN and settings of the app's user, in the app's preferences.
     */
    public synchronized UserData getUserData() {
        if (userData == null) {
            userData = new UserData(preferences());
        }
        return userData;
    }

    /**
     * The name of the per-user LocalPrefs: the saved login.
     */
    public String getLocalPrefsName() {
        return getUserData().getLogin();
    }

    /**
     * The language the user chose, else the device's.
     */
    public String getLanguage() {
        String language = getUserData().getConsumerLanguage();
        return language.isEmpty() ? Locale.getDefault().getLanguage() : language;
    }

    /**
     * The languages the server offers (server_info), empty until it has answered.
     */
    public ArrayList<String> getLanguageCodes() {
        return Consumer.strings(serverInfo.optJSONArray("languages"));
    }

    /**
     * The region of the settings asset in lower case, e.g. "fi".
     */
    public String getCountryCode() {
        return AssetsPropertyReader.getInstance().getConfig().getProperty("region", "").toLowerCase(Locale.ROOT);
    }

    /**
     * The welcome text of the server (server_info), shown when the consumer has none.
     */
    public String getDefaultWelcomeText() {
        return serverInfo.optString("welcome_text", "");
    }

    // Feedback and the consumer's email (FeedbackFragment), and the server's settings (ConfigProvider)
    private boolean emailConfirmed;

    /**
     * The server's region settings (server_info data); empty until the server has answered.
     */
    public JSONObject getServerInfo() {
        return serverInfo;
    }

    /**
     * Sends the user's feedback: its text, the category chosen ("" for none) and the id of what it
     * is about (a purchase's transaction id, or ""). Answers to POSTs are never cached, so every
     * cache mode reads the server.
     */
    public void sendFeedback(ResponseListener callback, String id, String text, String category, String cacheMode) {
        post("feedback", params(null, "id", id, "text", text, "category", category), true, callback);
    }

    /**
     * The consumer has an email that the server does not ask to verify, or one was accepted here.
     */
    public boolean isEmailConfirmed() {
        UserAccount account = consumer.getSessionState();
        return emailConfirmed || account != null && account.getEmail() != null && !account.getEmail().isEmpty()
                && !account.getItems().contains("emailverify");
    }

    public void setEmailConfirmed(boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    /**
     * Same as getConsumer.
     */
    public Consumer getUser() {
        return consumer;
    }

    public ProductManager getProductManager() {
        return productManager;
    }

    /**
     * The consumer's default payment account; null without one.
     */
    public PaymentAccount getDefaultAccount() {
        return consumer.getDefaultAccount();
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Set by NewPinFragment once the login has a PIN; cleared with the session.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * True after the server refused the session key (error 2), until a login clears it.
     */
    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    /**
     * True while a login request is on its way; refreshSession waits for it.
     */
    public void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    /**
     * The login is saved behind a PIN, so the app may log in with it.
     */
    public boolean hasSavedLogin() {
        return getUserData().isPinCreated() && consumer.hasCredentials();
    }

    /**
     * The PIN must be entered before the saved login is used: the PIN lock has timed out.
     */
    public boolean requiresManualLogin() {
        return getUserData().isPinCreated() && PinLockManager.getInstance().isTimedOut();
    }

    public void setPin(String pin) {
        getUserData().resetPin(pin);
        getUserData().setPinCreated(true);
    }

    public void setFingerprintMode(int mode) {
        getUserData().setFingerprintSensor(mode);
    }

    public int getFingerprintMode() {
        return getUserData().getFingerprintSensor();
    }

    public boolean hasFingerprintSetting() {
        return getUserData().hasFingerprintSensor();
    }

    /**
     * Logs in with the username and password; empty ones log in with the saved login, through its
     * provider if it had one. attrs go with the request.
     */
    public void login(ResponseListener callback, String username, String password, HashMap<String, String> attrs) {
        if (username.isEmpty()) {
            loginWithProvider(callback, getUserData().getLogin(), getUserData().getOtp(), getUserData().getLoginProvider(), attrs);
        } else {
            loginWithProvider(callback, username, password, "", attrs);
        }
    }

    /**
     * Logs in through a sign-in provider ("google"): the password is the provider's id token; an
     * empty provider logs in with the password. A login that the server takes (status 1 or 16) is
     * saved, with its provider, for the next start.
     */
    public void loginWithProvider(ResponseListener callback, String user, String pass, String provider, HashMap<String, String> attrs) {
        HashMap<String, Object> params = params(attrs, "username", user, "password", pass);
        if (!provider.isEmpty()) {
            params.put("provider", provider);
        }
        sendLogin(params, response -> {
            if (response.isSuccess() || response.isActivationRequired()) {
                getUserData().setLogin(user);
                getUserData().updateOtp(pass);
                getUserData().setLoginProvider(provider);
            }
            return callback.onResponse(response);
        });
    }

    private void sendLogin(HashMap<String, Object> params, ResponseListener callback) {
        loginInProgress = true;
        post("login", params, true, response -> {
            loginInProgress = false;
            return callback.onResponse(response);
        });
    }

    /**
     * Logs in again with the saved login for a new session key. Without a saved login, or while a
     * login is on its way, the callback hears onFailure().
     */
    public void refreshSession(RequestCallback callback) {
        if (loginInProgress || !consumer.hasCredentials()) {
            mainHandler.post(callback::onFailure);
            return;
        }
        login(callback::onResult, "", "", null);
    }

    /**
     * Ends the session on the server, then clears it here whatever the answer, then runs after.
     */
    public void logout(BooleanSupplier after) {
        post("logout", null, false, response -> {
            clearSession();
            return after.getAsBoolean();
        });
    }

    /**
     * Drops the session key, the consumer and the saved password, so that no auto-login follows.
     */
    public void clearSession() {
        sessionKey = "";
        loggedIn = false;
        consumer.clear();
        travelCardStore.clear();
        getUserData().clearPassword();
    }

    public void clearVirtualSession() {
        getUserData().clearLoginVirtualPassword();
        clearSession();
    }

    /**
     * Reads the server's region settings: features, languages, welcome text and page addresses.
     */
    public void fetchServerInfo(ResponseListener callback, HashMap<String, String> attrs) {
        post("server_info", attrs, true, response -> {
            if (response.isSuccess()) {
                serverInfo = response.getJson();
                FeatureFlags.getInstance().setFeatures(serverInfo.optJSONObject("features"));
            }
            return callback.onResponse(response);
        });
    }

    /**
     * Reads the consumer from the server; the answer updates getConsumer(). Answers to POSTs are
     * never cached, so every cache mode reads the server. retry repeats a failed connection.
     */
    public void consumerGet(ApiResponseCallback callback, HashMap<String, Object> fields, String cacheMode, boolean retry) {
        post("consumer_get", fields, retry, response -> response.isSuccess() ? callback.onSuccess(response) : callback.onError(response));
    }

    /**
     * Asks the server to send a verification code to the phone number.
     */
    public void sendPhoneVerification(ResponseListener callback, String phone) {
        post("phone_verify", params(null, "consumer_str_telephone", phone), true, callback);
    }

    static HashMap<String, Object> params(Map<String, ?> extra, String... pairs) {
        HashMap<String, Object> params = new HashMap<>();
        if (extra != null) {
            params.putAll(extra);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * Sends the command with the shop's id and password, the device, the language and the session
     * key. Before the callback hears the answer, a session key or consumer in it is taken.
     */
    void post(String command, Map<String, ?> params, boolean retry, ResponseListener callback) {
        Properties config = AssetsPropertyReader.getInstance().getConfig();
        JSONObject body = new JSONObject(params(params));
        try {
            body.put("shop_id", config.getProperty("shop_id", ""))
                    .put("shop_password", config.getProperty("shop_password", ""))
                    .put("device_id", getDeviceId())
                    .put("language", getLanguage())
                    .put("session", sessionKey);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String url = AssetsPropertyReader.getInstance().getApiUrl() + "api/" + command;
        long order = sent.incrementAndGet();
        executor.execute(() -> {
            HttpRequester requester = new HttpRequester(() -> false);
            requester.setRetryEnabled(retry);
            List<String> result = requester.post(url, body.toString());
            ApiResponse response = answerOf(result, requester.getResponseCode());
            mainHandler.post(() -> {
                take(response, order);
                callback.onResponse(response);
            });
        });
    }

    private static ApiResponse answerOf(List<String> result, int responseCode) {
        try {
            if ("ok".equals(result.get(0)) && responseCode == 200) {
                return new ApiResponse(new JSONObject(result.get(1)));
            }
        } catch (JSONException ignored) {
            // not an answer of the server: taken as a failed connection
        }
        try {
            return new ApiResponse(new JSONObject().put("status", 0)
                    .put("error", new JSONObject().put("code", LoginErrorBuilder.NO_NETWORK)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the answer's session key, and its consumer unless the answer to a request sent later
     * has brought one already: answers may come back in another order than their requests went.
     */
    private void take(ApiResponse response, long order) {
        JSONObject data = response.getJson();
        if (data.has("session")) {
            sessionKey = data.optString("session");
        }
        if (data.has("consumer") && order > consumerSent) {
            consumerSent = order;
            consumer.updateFromJson(data);
        }
        if (response.getErrorCode() == 2) {
            refreshRequired = true;
        }
    }

    // Web pages and permissions (help, terms, receipts, camera)

    /**
     * The address of the backend's web page at path: {api_url}pages/{path}; with the session key
     * as "session" when the page is the logged-in consumer's.
     */
    public String getPageUrl(String path, boolean withSession) {
        String url = AssetsPropertyReader.getInstance().getApiUrl() + "pages/" + path;
        return withSession ? url + "?session=" + Uri.encode(sessionKey) : url;
    }

    /**
     * Tells the activity, on the main looper, which permission to ask the user for: onSuccess with
     * the permission as the answer's data when the app has a request code for it
     * (PermissionRequestCodes), else onError.
     */
    public void requestPermission(Activity activity, ApiResponseCallback callback, String permission) {
        boolean known = PermissionRequestCodes.requestCodesByPermission.containsKey(permission);
        ApiResponse response = new ApiResponse(new JSONObject(Collections.singletonMap("status", known ? ApiResponse.STATUS_OK : 0)));
        response.setData(permission);
        mainHandler.post(() -> {
            if (known) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
        });
    }

    // Registration and phone change (RegistrationFragment, RegistrationViewModel, PhoneChangeActivity)

    /**
     * Opens a session of this device alone, before it has a consumer: registration logs in this
     * way before it registers the consumer. The callback hears onSuccess() or onFailure(answer).
     */
    public void login(RequestCallback callback) {
        sendLogin(params(null, "provider", "device"), callback::onResult);
    }

    /**
     * Registers a new consumer from its fields (consumer_str_email, consumer_str_password and
     * consumer_str_telephone when given); the session becomes the consumer's. A consumer the
     * server takes is saved as the login for the next start, as a login is. Answers to POSTs are
     * never cached, so the cache mode changes nothing.
     */
    public void registerConsumer(ResponseListener callback, HashMap<String, Object> fields, String cacheMode) {
        post("consumer_register", fields, false, response -> {
            if (response.isSuccess() || response.isActivationRequired()) {
                getUserData().setLogin(String.valueOf(fields.get("consumer_str_email")));
                getUserData().updateOtp(String.valueOf(fields.get("consumer_str_password")));
            }
            return callback.onResponse(response);
        });
    }

    /**
     * Sends back the code that sendPhoneVerification had sent to the number; when it fits, the
     * server makes the number the consumer's phone and answers with the consumer.
     */
    public void confirmPhoneVerification(ResponseListener callback, String phone, String code) {
        post("phone_verify_confirm", params(null, "consumer_str_telephone", phone, "code", code), true, callback);
    }

    // Payment accounts, travel cards, share codes and the deletion of the consumer
    // (ConsumerAccountsActivity, AddConsumerAccountActivity, TravelcardDetailActivity, ShareableActivity,
    // DeleteAccountDialog)
    private final TravelCardStore travelCardStore = new TravelCardStore();

    /**
     * The payment account types of the region (server_info "account_types"); null until the server
     * has answered.
     */
    public PaymentOptions getPaymentOptions() {
        JSONArray types = serverInfo.optJSONArray("account_types");
        if (types == null) {
            return null;
        }
        PaymentOptions options = new PaymentOptions();
        options.setAllowedTypes(Consumer.strings(types).toArray(new String[0]));
        return options;
    }

    /**
     * Makes the account the consumer's default on the server; the answer's consumer updates
     * getConsumer(). Answers to POSTs are never cached, so the cache mode changes nothing.
     */
    public void setDefaultPaymentAccount(ResponseListener callback, PaymentAccount account, String cacheMode) {
        post("account_default", accountParams(account), true, callback);
    }

    /**
     * Removes the account from the consumer on the server; the answer's consumer updates
     * getConsumer().
     */
    public void deletePaymentAccount(ResponseListener callback, PaymentAccount account, String cacheMode) {
        post("account_delete", accountParams(account), false, callback);
    }

    private static HashMap<String, Object> accountParams(PaymentAccount account) {
        return params(null, "account_type", account.getAccountType(), "account_number", account.getAccountNumber());
    }

    /**
     * The server's page where the consumer registers a payment account of one of the types (all
     * the region's types when none are given), with the session key of this login.
     */
    public String getAddAccountPageUrl(String[] types) {
        return AssetsPropertyReader.getInstance().getApiUrl() + "pages/account_add?session=" + Uri.encode(sessionKey)
                + "&types=" + Uri.encode(types != null ? String.join(",", types) : "");
    }

    /**
     * The consumer's travel cards on the server.
     */
    public TravelCardStore getTravelCardStore() {
        return travelCardStore;
    }

    ArrayList<String> getTravelCardTypes() {
        return Consumer.strings(serverInfo.optJSONArray("travelcard_types"));
    }

    /**
     * The consumer's pending verifications (e.g. "emailverify"), comma separated; empty when none.
     */
    public String getPendingMessage() {
        UserAccount account = consumer.getSessionState();
        return account != null ? String.join(",", account.getItems()) : "";
    }

    /**
     * Redeems a share code: the server puts the shared ticket on the consumer's account.
     */
    public void submitShareCode(ResponseListener callback, String code) {
        post("sharecode_redeem", params(null, "code", code), false, callback);
    }

    /**
     * Deletes the consumer on the server; when done, the session and the saved login are cleared.
     */
    public void deleteConsumer(ResponseListener callback) {
        post("consumer_delete", null, false, response -> {
            if (response.isSuccess()) {
                clearSession();
                getUserData().clearLogin();
            }
            return callback.onResponse(response);
        });
    }

    // Shop and payments: products, purchases, the consumer's tickets (ProcessingPaymentActivity,
    // ShopDetailActivity, RePurchaseActivity, PurchaseActivity)

    private final AppLogger logger = new AppLogger();

    /**
     * The tickets the consumer has bought, by order, as the server last sent them.
     */
    public Catalog getCatalog() {
        return consumer.getCatalog();
    }

    public AppLogger getLogger() {
        return logger;
    }

    /**
     * The consumer's email; "" until the server has sent the consumer.
     */
    public String getEmail() {
        UserAccount account = consumer.getSessionState();
        return account != null && account.getEmail() != null ? account.getEmail() : "";
    }

    /**
     * Reads the consumer again, with its accounts and tickets; the callback may be null. Answers
     * to POSTs are never cached, so every cache mode reads the server.
     */
    public void reload(ResponseListener callback, String cacheMode) {
        post("consumer_get", null, true, response -> callback == null || callback.onResponse(response));
    }

    /**
     * Asks the server for the products with these ids, as they are for sale now: the answer's
     * data is {"product": [...], "expires_in": seconds}. params, when given, go with the request.
     */
    public void checkProducts(HashMap<String, Object> params, List<String> productIds, ResponseListener callback) {
        HashMap<String, Object> request = params(params);
        request.put("products", new JSONArray(productIds));
        post("products", request, true, callback);
    }

    /**
     * Starts paying for the products (ProductItem JSON) with the account: the server reserves them
     * and opens an order, {"order": {"id", ...}, "queryCode", "url"}. Not repeated on a failed
     * connection, so one tap never buys twice.
     */
    public void startPurchase(ResponseListener callback, PaymentAccount account, JSONArray items) {
        HashMap<String, Object> request = params(null, "account_type", account.getAccountType(),
                "account_number", account.getAccountNumber());
        request.put("products", items);
        post("purchase_start", request, false, callback);
    }

    /**
     * The order's payment status, {"order": {"status": "unpaid" | "paid" | "cancelled", ...}}; a
     * paid order comes with the consumer holding its tickets.
     */
    public void getPurchaseStatus(ResponseListener callback, String orderId) {
        post("purchase_status", params(null, "order", orderId), true, callback);
    }

    /**
     * Cancels the unpaid order, telling the server why; answers as getPurchaseStatus.
     */
    public void cancelPurchase(ResponseListener callback, String orderId, String reason) {
        post("purchase_cancel", params(null, "order", orderId, "reason", reason), true, callback);
    }

    // Trip wizards: a product's area and stops, and its ride times (TravelOrderWizardActivity,
    // FolixOrderWizardActivity)

    /**
     * Reads the product again with all its data, its area ("location") and stops
     * ("list_location"); the answer's data also comes as a ProductList (getData(ProductList.class)).
     */
    public void loadLocations(String productId, ResponseListener callback) {
        checkProducts(null, Collections.singletonList(productId), response -> {
            response.setData(ProductList.fromJson(response.getJson()));
            return callback.onResponse(response);
        });
    }

    /**
     * Asks for the product's ride times for a trip. params hold "location": the trip's start
     * ("type" trip_from, with the wanted "timestamp") and destination (trip_to), each with
     * "latitude", "longitude" and "normalized"; reference tells why. The answer's data is
     * {"product": [{"id", "available_times_reason", "available_times": [{"timestamp"}]}]}.
     */
    public void searchTrips(HashMap<String, Object> params, String productId, String reference, ResponseListener callback) {
        post("trip_times", params(params, "product", productId, "reference", reference), true, callback);
    }

    // The account tab, the web shop and the travel card list (NativeSettingsFragment,
    // WebShopFragment, TravelcardListActivity)

    /**
     * Runs the task on the main looper after what runs there now (e.g. the answer being handled).
     */
    public void runTask(BooleanSupplier task) {
        mainHandler.post(task::getAsBoolean);
    }

    /**
     * What the region's shop sells for: its travel card types. Null until the server's region
     * settings have arrived.
     */
    public ProductCatalog getProductCatalog() {
        return serverInfo.length() > 0 ? new ProductCatalog(getTravelCardTypes()) : null;
    }

    /**
     * Whether the consumer holds a ticket that is valid now.
     */
    public boolean hasValidTickets() {
        return !BoughtProduct.activeProducts(getCatalog()).isEmpty();
    }

    // Start-up, lost password and guest login (AppStartActivity, LostPasswordActivity,
    // VirtualLoginFragment)

    /**
     * The region chosen on this device (DataSyncUtils.setRegion); empty until one is.
     */
    public String getRegionName() {
        return getUserData().getRegion();
    }

    /**
     * Asks the server to send a temporary password to the consumer with this email: onSuccess
     * when it has, else onError (error 5: no consumer has the email).
     */
    public void sendLostPasswordRequest(ApiResponseCallback callback, String email, HashMap<String, String> attrs) {
        post("lost_password", params(attrs, "email", email), false,
                response -> response.isSuccess() ? callback.onSuccess(response) : callback.onError(response));
    }

    /**
     * Makes a guest (virtual) consumer for this device, through a session of the device alone,
     * and saves its login and password as the device's virtual login and the login for the next
     * start.
     */
    public void registerVirtualConsumer(ResponseListener callback) {
        sendLogin(params(null, "provider", "device"), device -> {
            if (!device.isSuccess()) {
                return callback.onResponse(device);
            }
            post("consumer_register_virtual", null, false, response -> {
                JSONObject guest = response.getJson().optJSONObject("consumer");
                if (response.isSuccess() && guest != null) {
                    getUserData().setLoginVirtual(guest.optString("login"));
                    getUserData().setLogin(guest.optString("login"));
                    getUserData().updateOtp(response.getJson().optString("password"));
                }
                return callback.onResponse(response);
            });
            return true;
        });
    }

    // The main screen (MainActivity): the pages of its tabs and the background data warning

    /**
     * The address server_info gives for the page of that name ("urls"); "" when it gives none.
     */
    private String getServerUrl(String name) {
        JSONObject urls = serverInfo.optJSONObject("urls");
        return urls != null ? urls.optString(name, "") : "";
    }

    public String getTimetablesUrl() {
        return getServerUrl("timetables");
    }

    public String getServiceInfoUrl() {
        return getServerUrl("service_info");
    }

    public String getMapUrl() {
        return getServerUrl("map");
    }

    public String getPerilleUrl() {
        return getServerUrl("perille");
    }

    /**
     * Data Saver restricts the app's background data, so the tickets are not brought up to date
     * while the app is in the background.
     */
    public boolean hasDataWarning(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
                && manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
