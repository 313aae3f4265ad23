package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import net.payiq.korsisaari.R;

import app.helper.NetworkWaiter;
import app.helper.PinLockManager;
import session.AppSession;
import model.LoadResult;
import analytics.AnalyticsEvents;
import features.FeatureFlags;
import shop.model.ApiResponse;
import shop.model.UserAccount;
import user.data.AppConfig;
import user.data.ResponseListener;
import user.data.SessionState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * {@code AppStartViewModel} is the ViewModel responsible for managing the state and business logic
 * during the application startup process.
 *
 * <p>It handles network connectivity checks, session handling, user login (credentials, Google and auto-login)
 * and the navigation codes that decide which screen should be shown.</p>
 */
public class AppStartViewModel extends ViewModel {
    private MutableLiveData<Integer> startStep;
    private MutableLiveData<Integer> navigationCode;
    private MutableLiveData<String[]> permissionList;
    private MutableLiveData<List<String>> neededPermissions;
    private MutableLiveData<Boolean> permissionsNeeded;
    private MutableLiveData<Boolean> termsAccepted;
    private MutableLiveData<Boolean> firstStart;
    private MutableLiveData<Boolean> loggedIn;
    private MutableLiveData<Boolean> googleSignedIn;
    private MutableLiveData<LoadResult> accountCredentials;
    private MutableLiveData<Integer> errorCode;
    private MutableLiveData<ApiResponse> operationResult;
    private MutableLiveData<Integer> retryCount;
    private MutableLiveData<ArrayList<String>> phoneOptions;
    private MutableLiveData<Boolean> smsVerifyNeeded;
    private MutableLiveData<String> phoneNumber;
    private MutableLiveData<ApiResponse> phoneUpdateResult;
    private boolean dataReady;
    private MutableLiveData<String> fragmentTarget;
    private MutableLiveData<Boolean> allowExit;
    private String pendingPhone = "";
    private String welcomeText = "";
    private String currentFragment = "noneFragment";
    private boolean forceRefresh = false;
    private NetworkWaiter connectivityMonitor = null;
    private String errorMessage = "";
    private String userPhone = "";

    /**
     * A single callback instance is shared by every login path, so all of them report to
     * onSessionResult.
     */
    private final ResponseListener loginCallback = response -> onSessionResult(response);

    private boolean autoLoginPending;
    private int loginState;
    private String lastFragment;

    public AppStartViewModel() {
        // The listener reports network availability as start step 1 and network loss as start step
        // 2.
        initConnectivityMonitor();
        autoLoginPending = false;
        // Creating the navigation LiveData here keeps the direct field read in isSignupRequired
        // from seeing null.
        getNavigationCode().setValue(0);
        // This overrides the 0 that getStartStep assigns on creation, so observers first see 3.
        getStartStep().setValue(3);
        loginState = 0;
        lastFragment = "noneFragment";
    }

    /**
     * Handles the general result of an app startup API call, routing the user to the appropriate screen.
     *
     * @param response The API response from the startup request.
     */
    private void handleStartResult(ApiResponse response) {
        // Every result ends the in-flight login, which lets startLogin run again.
        loginState = 0;

        switch (response.getStatus()) {
            case 1:
                getAccountCredentials().setValue(LoadResult.from(getAccountCredentials().getValue()));
                if (AppSession.getInstance().isRefreshRequired()) {
                    AppSession.getInstance().setRefreshRequired(false);
                }

                /* SMS or OTP verification may be required before continuing. */
                SessionState session = AppSession.getInstance().getUser().getSessionState();
                if (session != null) {
                    ArrayList<String> methods = session.getItems();
                    // A pending SMS verification wins over a pending OTP, and both win over the
                    // logged-in check below.
                    if (methods.contains("smsverify")) {
                        showSmsVerify(session);
                        return;
                    }
                    if (session.isFlagged()) {
                        getNavigationCode().setValue(19);
                        return;
                    }
                }

                /* A temporary password is changed first (15), else the PIN or main screen follows. */
                boolean isLoggedIn = AppSession.getInstance().getUser().hasTemporaryPassword();
                getLoggedIn().setValue(isLoggedIn);
                // This reference comparison works because setValue with a boolean autoboxes to the
                // cached Boolean.TRUE. A null value counts as not logged in.
                if (getLoggedIn().getValue() == Boolean.TRUE) {
                    getNavigationCode().setValue(15);
                    return;
                }
                // checkLoginReady sets navigation code 10 itself when it returns false, so the
                // else branch only adjusts the session flag.
                if (checkLoginReady()) {
                    if (getGoogleSignedIn().getValue() == Boolean.TRUE) {
                        getNavigationCode().setValue(-2);
                    } else {
                        getNavigationCode().setValue(16);
                    }
                } else {
                    LoadResult credentials = getAccountCredentials().getValue();
                    if (credentials != null && credentials.hasCredentials()) {
                        AppSession.getInstance().setLoginInProgress(false);
                    }
                }
                break;

            // Unlike status 1, status 16 neither checks for a pending OTP nor starts a login when
            // the user is not logged in.
            case 16:
                if (AppSession.getInstance().isRefreshRequired()) {
                    AppSession.getInstance().setRefreshRequired(false);
                }
                getLoggedIn().setValue(AppSession.getInstance().getUser().hasTemporaryPassword());
                SessionState sessionState = AppSession.getInstance().getUser().getSessionState();
                if (sessionState != null) {
                    ArrayList<String> methods = sessionState.getItems();
                    if (methods.contains("smsverify")) {
                        showSmsVerify(sessionState);
                        return;
                    }
                }
                if (getLoggedIn().getValue() == Boolean.TRUE) {
                    getNavigationCode().setValue(15);
                }
                break;

            default:
                handleBEerrorCode(response);
                break;
        }
    }

    /**
     * Handles backend error codes to determine the next navigation step.
     *
     * @param response The API response containing the error.
     */
    private void handleBEerrorCode(ApiResponse response) {
        // The stored message is only overwritten when the backend supplies a non-empty one, so an
        // earlier message survives otherwise.
        if (response.getError().getMessage() != null && !response.getError().getMessage().isEmpty()) {
            errorMessage = response.getError().getMessage();
        }

        int errorCode = response.getErrorCode();
        switch (errorCode) {
            case 1:
                getStartStep().setValue(1);
                break;

            case 8194:
                getNavigationCode().setValue(3);
                break;

            default:
                Log.e("AppStartViewModel", "error code : " + errorCode);
                // For codes 8193 and 5 the session is dropped. The virtual or regular session is
                // cleared according to the configured login mode, and the start step goes to -1.
                if (errorCode == 8193 || errorCode == 5) {
                    if (AppConfig.getInstance().isVirtualLogin()) {
                        AppSession.getInstance().clearVirtualSession();
                    } else {
                        AppSession.getInstance().clearSession();
                    }
                    // This replaces the backend message set above with the stored user phone.
                    errorMessage = userPhone;
                    LoadResult credentials = getAccountCredentials().getValue();
                    if (credentials != null) {
                        setPendingPhone(credentials.getUsername());
                    }
                    getStartStep().setValue(-1);
                } else {
                    // Both values are set one after the other on the same LiveData. An active
                    // observer receives 17 and then 7, and a late observer sees only 7.
                    getNavigationCode().setValue(17);
                    getNavigationCode().setValue(7);
                }
                break;
        }
    }

    MutableLiveData<Integer> getErrorCode() {
        if (errorCode == null) {
            errorCode = new MutableLiveData<>();
        }
        return errorCode;
    }

    /**
     * Callback for the SMS verification request.
     *
     * @param response The API response.
     * @return Always returns true.
     */
    private boolean onCheckComplete(ApiResponse response) {
        // The message is cleared first so a stale error is not shown after this request. It is set
        // again only on failure with a non-empty message.
        errorMessage = "";
        if (!response.isSuccess() && response.getError().getMessage() != null
                && !response.getError().getMessage().isEmpty()) {
            errorMessage = response.getError().getMessage();
        }
        handleStartResult(response);
        return true;
    }

    /**
     * Callback navigating to the login page.
     *
     * @return Always returns true.
     */
    private boolean showLoginPage() {
        errorMessage = "";
        getNavigationCode().setValue(7);
        return true;
    }

    /**
     * Callback to cancel the current navigation request.
     *
     * @return Always returns true.
     */
    private boolean cancelNavigation() {
        errorMessage = "";
        getNavigationCode().setValue(-1);
        return true;
    }

    /**
     * Callback handler for the result of a main session/login operation.
     *
     * @param response The API response.
     * @return Always returns true.
     */
    private boolean onSessionResult(ApiResponse response) {
        errorMessage = "";
        int opStatus = response.getStatus();
        // The PIN lock timestamp is reset on every session result, whether it succeeded or failed.
        PinLockManager.getInstance().resetTimeStamp();

        // Observers of the operation result receive the raw response before any navigation code
        // set while routing it.
        getOperationResult().setValue(response);
        switch (opStatus) {
            // A success (1 or 16) clears the pending phone before routing. Any other status goes
            // straight to the start-result and error handling.
            case 16:
            case 1:
                setPendingPhone("");
                loginState = 0;
                routeOperationResult(response);
                break;
            default:
                handleStartResult(response);
                break;
        }

        return true;
    }

    /**
     * Callback when the user's phone number has been updated on the server.
     *
     * @param response The API response with updated user account details.
     * @return Always returns false.
     */
    private boolean onPhoneUpdated(ApiResponse response) {
        errorMessage = "";
        if (response.getStatus() == 1) {
            // On success the response data is expected to be a UserAccount.
            UserAccount user = (UserAccount) response.getData();
            String phone = user.getPhone();
            getPhoneNumber().setValue(phone);
            StringBuilder sb = new StringBuilder();
            sb.append("onComplete: New number: ");
            sb.append(phone);
            // The UI is told whether the new number still needs SMS verification.
            boolean smsNeeded = user.getItems().contains("smsverify");
            getSmsVerifyNeeded().setValue(smsNeeded);
        } else if (response.getError().getMessage() != null && !response.getError().getMessage().isEmpty()) {
            errorMessage = response.getError().getMessage();
        }
        return false;
    }

    /**
     * Callback for when the server info has been loaded.
     *
     * @param response The API response containing server info.
     * @return Always returns false.
     */
    private boolean onServerInfoLoaded(ApiResponse response) {
        errorMessage = "";
        // A null response is handled the same as error code 1: back to start step 1.
        if (response == null || response.getErrorCode() == 1) {
            getStartStep().setValue(1);
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("onComplete: opStatus ");
        sb.append(response.getStatus());

        if (response.getStatus() == 1) {
            String welcome = AppSession.getInstance().getUser().getWelcomeText();
            if (welcome.isEmpty()) {
                welcome = AppSession.getInstance().getDefaultWelcomeText();
            }
            setWelcomeText(welcome);
            getNavigationCode().setValue(5);
            return false;
        }

        Log.e("AppStartViewModel", "Failed to get server info for welcome page.");
        if (response.getError().getMessage() != null && !response.getError().getMessage().isEmpty()) {
            errorMessage = response.getError().getMessage();
        }

        // The fallback to automatic login requires all of these: online, auto-login enabled, not
        // virtual, registered, and a Google sign-in or saved login. Any failed check stops here.
        if (!AppSession.getInstance().isConnected() || !AppSession.getInstance().getUser().isAutoLoginEnabled()) {
            getStartStep().setValue(1);
            return false;
        }
        if (AppConfig.getInstance().isVirtualLogin() || !AppSession.getInstance().getUser().isRegistered()) {
            getStartStep().setValue(1);
            return false;
        }
        // When this is false, checkLoginReady has already set navigation code 10.
        if (!checkLoginReady()) {
            return false;
        }
        getNavigationCode().setValue(16);

        return false;
    }

    /**
     * Callback for when a result from a phone verification call is received.
     *
     * @param response The API response.
     * @return Always returns true.
     */
    private boolean onOtpResult(ApiResponse response) {
        // The message is cleared first and set only on failure with a non-empty message. The
        // response is published either way.
        errorMessage = "";
        if (!response.isSuccess()) {
            if (response.getError().getMessage() != null && !response.getError().getMessage().isEmpty()) {
                errorMessage = response.getError().getMessage();
            }
        }
        getPhoneUpdateResult().setValue(response);
        return true;
    }

    /**
     * Attempts to log in with the stored username and password.
     *
     * @param credentials Account credentials containing login details.
     * @param skipAttempt Whether the "Login after otp fail" analytics parameters are attached.
     */
    private void loginWithPassword(LoadResult credentials, boolean skipAttempt) {
        // Without stored credentials no request is made and the login page (code 7) is shown.
        if (credentials.hasCredentials()) {
            HashMap<String, String> attrs = null;
            if (skipAttempt) {
                attrs = AnalyticsEvents.createParams("login", "Login after otp fail");
            }
            AppSession.getInstance().login(loginCallback, credentials.getUsername(),
                    credentials.getPassword(), attrs);
        } else {
            loginState = 0;
            getNavigationCode().setValue(7);
        }
    }

    /**
     * Attempts an automatic login if the app session allows it.
     *
     * @param skipAttempt Whether the manual login check is skipped.
     */
    private void autoLogin(boolean skipAttempt) {
        if (!AppSession.getInstance().getUser().isAutoLoginEnabled()) {
            loginState = 0;
            getNavigationCode().setValue(7);
            return;
        }
        if (!skipAttempt) {
            // Without the bypass, a session that needs manual login marks auto-login as pending
            // and navigates with code 16 instead of sending a request.
            if (AppSession.getInstance().requiresManualLogin()) {
                autoLoginPending = true;
                loginState = 0;
                getNavigationCode().setValue(16);
                return;
            }
        }
        HashMap<String, String> attrs = AnalyticsEvents.createParams("login", "Auto-login");
        // Empty username and password; only the analytics tag identifies this as an auto-login.
        AppSession.getInstance().login(loginCallback, "", "", attrs);
    }

    /**
     * Navigates to the SMS verification screen.
     *
     * @param session The session state containing SMS verification data.
     */
    private void showSmsVerify(SessionState session) {
        if (session != null) {
            // The options are read from the current user session, not from the argument. The
            // argument only decides whether options are published, and code 11 is always set.
            ArrayList<String> options = AppSession.getInstance().getUser().getSessionState().getItems();
            getPhoneOptions().setValue(options);
        }
        getNavigationCode().setValue(11);
    }

    /**
     * Marks that the app has had its first start, persisting the information to shared preferences.
     *
     * @param preferences {@link SharedPreferences} value
     */
    @SuppressLint("ApplySharedPref")
    private void markFirstStartDone(SharedPreferences preferences) {
        preferences.edit().putBoolean("firstStart", false).commit();
    }

    /**
     * Initializes the monitor for network connectivity changes.
     */
    private void initConnectivityMonitor() {
        NetworkWaiter networkWaiter = new NetworkWaiter();
        connectivityMonitor = networkWaiter;
        networkWaiter.setListener(new NetworkWaiter.NetworkCheckListener() {
            @Override
            public void onNetworkAvailable() {
                getStartStep().setValue(1);
            }

            @Override
            public void onNetworkLost() {
                getStartStep().setValue(2);
            }
        });
        connectivityMonitor.startNetworkCheck();
    }

    /**
     * Loads the "firstStart" flag from shared preferences.
     *
     * @param preferences {@link SharedPreferences} value from which the "firstStart" flag will be loaded.
     */
    private void loadFirstStartFlag(SharedPreferences preferences) {
        boolean firstStartFlag;
        if(preferences.contains("firstStart"))
        {
            firstStartFlag = preferences.getBoolean("firstStart", false);
        }
        else {
            firstStartFlag = true;
            // On a first launch this still reports true for the current start, but the key now
            // exists as false, so every later launch loads false.
            markFirstStartDone(preferences);
        }
        getFirstStart().setValue(firstStartFlag);
    }

    /**
     * Checks whether the user data needs to be restored and navigates accordingly.
     *
     * @param response The result of the session operation.
     */
    private void routeOperationResult(ApiResponse response) {
        if (AppSession.getInstance().getUser().needsRestore()) {
            getNavigationCode().setValue(8);
        } else {
            handleStartResult(response);
        }
    }

    /**
     * Attempts to log in the user via Google credentials.
     *
     * @param credentials The Google login result, including credentials.
     * @param skipAttempt Whether the "Login after otp fail" analytics parameters are attached.
     */
    private void loginWithGoogle(LoadResult credentials, boolean skipAttempt) {
        // Without stored credentials no request is made and the login page (code 7) is shown.
        if (credentials.hasCredentials()) {
            HashMap<String, String> attrs = null;
            if (skipAttempt) {
                attrs = AnalyticsEvents.createParams("login", "Login after otp fail");
            }
            AppSession.getInstance().loginWithProvider(loginCallback, credentials.getUsername(),
                    credentials.getPassword(), "google", attrs);
        } else {
            loginState = 0;
            getNavigationCode().setValue(7);
        }
    }

    String getCurrentFragment() {
        return currentFragment;
    }

    boolean isForceRefresh() {
        return forceRefresh;
    }

    String getWelcomeText() {
        return welcomeText;
    }

    /**
     * Handles the result of the Google Sign-In process.
     *
     * @param acc The {@link GoogleSignInAccount} object returned from Google.
     */
    void handleSignInResult(GoogleSignInAccount acc) {
        if (acc != null) {
            // Type 2 makes a later startLogin route these credentials through loginWithGoogle.
            LoadResult result = LoadResult.create(acc.getEmail(),
                    acc.getIdToken(), 2);
            getAccountCredentials().setValue(result);
            getNavigationCode().setValue(6);
        } else {
            Log.e("AppStartViewModel", "handleSignInResult: Google login failed!");
        }
    }

    /**
     * Gets the flag indicating if an automatic login is currently pending.
     *
     * @return {@code true} if auto-login is pending, {@code false} otherwise.
     */
    boolean isAutoLoginPending() {
        return autoLoginPending;
    }

    /**
     * Checks the current navigation code.
     *
     * @return {@code true} if the navigation code is 9, {@code false} otherwise.
     */
    boolean isSignupRequired() {
        // The field is read directly; the constructor guarantees it exists.
        return navigationCode.getValue() != null && navigationCode.getValue().intValue() == 9;
    }

    MutableLiveData<LoadResult> getAccountCredentials() {
        if (accountCredentials == null) {
            // Starts with an empty result rather than null, so getValue is non-null unless null is
            // set explicitly.
            accountCredentials = new MutableLiveData<>(LoadResult.empty());
        }
        return accountCredentials;
    }

    void onLoginCancelled() {
        AppSession.getInstance().logout(() -> showLoginPage());
    }

    void onLoginAborted() {
        AppSession.getInstance().logout(() -> cancelNavigation());
    }

    MutableLiveData<Boolean> getLoggedIn() {
        if (loggedIn == null) {
            loggedIn = new MutableLiveData<>();
        }
        return loggedIn;
    }

    MutableLiveData<List<String>> getNeededPermissions() {
        if (neededPermissions == null) {
            neededPermissions = new MutableLiveData<>();
        }
        return neededPermissions;
    }

    MutableLiveData<Boolean> getGoogleSignedIn() {
        if (googleSignedIn == null) {
            googleSignedIn = new MutableLiveData<>();
        }
        return googleSignedIn;
    }

    boolean isServiceAvailable() {
        return AppSession.getInstance().isConnected() && AppSession.getInstance().getServerInfo().length() > 0;
    }

    MutableLiveData<ArrayList<String>> getPhoneOptions() {
        if (phoneOptions == null) {
            phoneOptions = new MutableLiveData<>();
        }
        return phoneOptions;
    }

    MutableLiveData<Boolean> getTermsAccepted() {
        if (termsAccepted == null) {
            termsAccepted = new MutableLiveData<>();
        }
        return termsAccepted;
    }

    MutableLiveData<String> getPhoneNumber() {
        if (phoneNumber == null) {
            phoneNumber = new MutableLiveData<>();
        }
        return phoneNumber;
    }

    MutableLiveData<String[]> getPermissionList() {
        if (permissionList == null) {
            permissionList = new MutableLiveData<>();
        }
        return permissionList;
    }

    void setLastFragment(String lastFragment) {
        this.lastFragment = lastFragment;
    }

    /**
     * Loads the first start flag from the preferences.
     * @param preferences {@link SharedPreferences} containing the first start flag.
     */
    void loadPreferences(SharedPreferences preferences) {
        loadFirstStartFlag(preferences);
    }

    void setUserPhone(String phone) {
        userPhone = phone;
    }

    MutableLiveData<String> getFragmentTarget() {
        if (fragmentTarget == null) {
            fragmentTarget = new MutableLiveData<>();
        }
        return fragmentTarget;
    }

    void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    /**
     * Triggers navigation to a specific fragment target.
     *
     * @return {@code true} if a target was set, {@code false} if the current fragment is "noneFragment".
     */
    boolean navigateToFragment() {
        String target = getCurrentFragment();
        // "noneFragment" marks that no target fragment is set.
        if (!target.equals("noneFragment")) {
            getFragmentTarget().setValue(target);
            return true;
        }
        return false;
    }

    /**
     * LiveData holding the navigation code that decides the next screen.
     */
    MutableLiveData<Integer> getNavigationCode() {
        if (navigationCode == null) {
            navigationCode = new MutableLiveData<>();
        }
        return navigationCode;
    }

    /**
     * Updates the user's phone number on the server.
     *
     * @param number The new phone number to set.
     */
    void updatePhoneNumber(String number) {
        StringBuilder sb = new StringBuilder();
        sb.append("setNewPhoneNumber: ");
        sb.append(number);

        // Null, empty or unchanged numbers send no request.
        if (number == null) {
            return;
        }

        if (number.isEmpty()) {
            return;
        }
        if (number.equals(getPhoneNumber().getValue())) {
            return;
        }

        HashMap<String, String> dataToUpdate = new HashMap<>();
        // The server field name for the phone number.
        dataToUpdate.put("consumer_str_telephone", number);

        AppSession.getInstance().getUser().updateUserData(response -> onPhoneUpdated(response), dataToUpdate, null);
    }

    MutableLiveData<Boolean> getPermissionsNeeded() {
        if (permissionsNeeded == null) {
            permissionsNeeded = new MutableLiveData<>();
        }
        return permissionsNeeded;
    }

    /**
     * Sets the pending phone number.
     *
     * @param phone The phone number.
     */
    void setPendingPhone(String phone) {
        pendingPhone = phone;
    }

    void setCurrentFragment(String fragment) {
        currentFragment = fragment;
    }

    void forceRefresh() {
        forceRefresh = true;
    }

    /**
     * Checks if login can proceed, either through Google sign-in or saved login data.
     *
     * @return {@code true} if login can proceed, {@code false} otherwise (navigation code 10 is set).
     */
    boolean checkLoginReady() {
        if (getGoogleSignedIn().getValue() == Boolean.TRUE) {
            return true;
        }
        if (AppSession.getInstance().hasSavedLogin()) {
            return true;
        }
        getNavigationCode().setValue(10);
        return false;
    }

    void setWelcomeText(String text) {
        welcomeText = text;
    }

    MutableLiveData<ApiResponse> getOperationResult() {
        if (operationResult == null) {
            operationResult = new MutableLiveData<>();
        }
        return operationResult;
    }

    MutableLiveData<Boolean> getSmsVerifyNeeded() {
        if (smsVerifyNeeded == null) {
            smsVerifyNeeded = new MutableLiveData<>();
        }
        return smsVerifyNeeded;
    }

    /**
     * Cancels the network check when the view model is cleared.
     */
    @Override
    protected void onCleared() {
        // The network check is cancelled before the ViewModel is torn down.
        connectivityMonitor.stopNetworkCheck();
        super.onCleared();
    }

    MutableLiveData<ApiResponse> getPhoneUpdateResult() {
        if (phoneUpdateResult == null) {
            phoneUpdateResult = new MutableLiveData<>();
        }
        return phoneUpdateResult;
    }

    /**
     * Initiates a request for the server to verify the user's phone number via SMS.
     */
    void requestSmsVerify() {
        AppSession.getInstance().getUser().requestSmsVerification(response -> onCheckComplete(response));
    }

    void startLoginFlow() {
        autoLoginPending = false;
        AppSession.getInstance().fetchServerInfo(response -> onServerInfoLoaded(response), null);
    }

    /**
     * Starts the login process and determines the login type.
     */
    synchronized void startLogin() {
        if (loginState == 1) {
            return;
        }

        if (!isServiceAvailable()) {
            loginState = 0;
            getNavigationCode().setValue(3);
            return;
        }

        // Stays 1 while a login request is in flight. It returns to 0 only through an explicit
        // reset or through handleStartResult, which onSessionResult always reaches, so a second
        // startLogin call in between is ignored.
        loginState = 1;
        LoadResult result = getAccountCredentials().getValue();
        autoLoginPending = false;

        boolean isGoogle = (getGoogleSignedIn().getValue() == Boolean.TRUE);
        boolean isVirtual = AppConfig.getInstance().isVirtualLogin();
        // Login type 1 goes to username and password, and type 2 goes to the Google provider.
        // Anything else falls back to auto-login unless virtual login is configured.
        if (result != null && result.getLoginType() == 1) {
            // The Google-signed-in flag is passed as skipAttempt. It decides the analytics tag
            // here and the manual-login bypass in autoLogin.
            loginWithPassword(result, isGoogle);
        } else if (result != null && result.getLoginType() == 2) {
            loginWithGoogle(result, isGoogle);
        } else if (!isVirtual) {
            autoLogin(isGoogle);
        } else {
            // With virtual login and no stored credentials, no request is sent. Only a navigation
            // code is chosen: 14 if Google-signed-in, 13 if the feature flag is on, and 7
            // otherwise.
            loginState = 0;
            if (isGoogle) {
                getNavigationCode().setValue(14);
            } else if (FeatureFlags.getInstance().isEnabled("HIDE_VIRTUAL_LOGIN")) {
                getNavigationCode().setValue(13);
            } else {
                getNavigationCode().setValue(7);
            }
        }
    }

    /**
     * Gets the retry count (LiveData), initialized to 0.
     *
     * @return The retry count value.
     */
    MutableLiveData<Integer> getRetryCount() {
        if (retryCount == null) {
            retryCount = new MutableLiveData<>();
            // Starts at 0 so readers never see null.
            retryCount.setValue(0);
        }
        return retryCount;
    }

    /**
     * Gets the flag whether Back may leave the app (LiveData), initialized to false.
     *
     * @return MutableLiveData of type {@code MutableLiveData<Boolean>}
     */
    MutableLiveData<Boolean> getAllowExit() {
        if (allowExit == null) {
            allowExit = new MutableLiveData<>();
            // Starts as false so readers never see null.
            allowExit.setValue(false);
        }
        return allowExit;
    }

    /**
     * Restarts the network check if the monitor exists.
     */
    void restartMonitoring() {
        if (connectivityMonitor != null) {
            connectivityMonitor.startNetworkCheck();
        }
    }

    MutableLiveData<Boolean> getFirstStart() {
        if (firstStart == null) {
            firstStart = new MutableLiveData<>();
        }
        return firstStart;
    }

    /**
     * Requests verification of the new phone number.
     *
     * @param newPhone The new phone number provided by the user.
     */
    void verifyPhone(String newPhone) {
        ResponseListener filter = response -> onOtpResult(response);
        AppSession.getInstance().sendPhoneVerification(filter, newPhone);
    }

    String getLastFragment() {
        return lastFragment;
    }

    MutableLiveData<Integer> getStartStep() {
        if (startStep == null) {
            startStep = new MutableLiveData<>();
            // Starts at 0, but the constructor immediately sets it to 3.
            startStep.setValue(0);
        }
        return startStep;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    String getUserPhone() {
        return userPhone;
    }

    /**
     * The error for a logged-in consumer whose account has no payment method to use.
     */
    String getAccountErrorMessage() {
        return AppSession.getInstance().getContext().getString(R.string.login_no_payment_account);
    }

    /**
     * Returns the username from the {@link LoadResult} object.
     *
     * @return {@link LoadResult#getUsername()} value, or an empty string if there are no credentials.
     */
    public String getAccountIdentifier() {
        LoadResult data = getAccountCredentials().getValue();
        if (data != null) {
            return data.getUsername();
        }
        return "";
    }

    boolean isDataReady() {
        return dataReady;
    }

    String getPendingPhone() {
        return pendingPhone;
    }

    // The answer to the location permission request (AppStartActivity, PermissionFragment)
    private MutableLiveData<Boolean> locationPermissionAllowed;

    /**
     * Whether the user allowed the fine location; set when the permission request is answered.
     */
    MutableLiveData<Boolean> getLocationPermissionAllowed() {
        if (locationPermissionAllowed == null) {
            locationPermissionAllowed = new MutableLiveData<>();
        }
        return locationPermissionAllowed;
    }
}
