/*
 * Holds the consumer registration form values and progress flags as LiveData, and also drives a
 * phone-change flow through a status code. register turns the email, password and telephone values
 * into a request parameter map and hands it to the session, and the reply is published in
 * consumerResult. The phone-change methods set status to 4 while a request is pending, then
 * onAnswer sets a success or refusal code when the reply arrives. Each LiveData is created lazily
 * by its getter. The phone-change methods use the status field directly, so init or getStatus must
 * have created it first.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import user.data.ResponseListener;
import java.util.HashMap;
import shop.model.ApiResponse;
import session.AppSession;

public class RegistrationViewModel extends ViewModel {
    private MutableLiveData<String> email;
    private MutableLiveData<String> password;
    private MutableLiveData<String> loginName;
    private MutableLiveData<String> telephone;
    private MutableLiveData<String> pageTitle;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Boolean> registering;
    private MutableLiveData<Integer> registrationState;
    private MutableLiveData<Boolean> confirmed;
    private MutableLiveData<ApiResponse> consumerResult;
    private final ResponseListener callback;

    public RegistrationViewModel() {
        // Built once, so every registerConsumer call gets the same listener, and each reply is
        // published in consumerResult through postResult.
        callback = (response) -> postResult( response);
        // registering starts at false, which is the value register compares against Boolean.FALSE
        // before switching on the flags.
        getEmail().setValue("");
        getPassword().setValue("");
        getRegistering().setValue(false);
    }

    /**
     * A null or empty email or password is logged and left out of the map, and an empty telephone
     * is left out without logging. Example: email set, password empty and telephone null give a
     * map holding only consumer_str_email.
     */
    private HashMap<String, Object> buildConsumerParams() {
        HashMap<String, Object> paramMap = new HashMap<>();
        String email = getEmail().getValue();
        if (email != null && !email.isEmpty()) {
            paramMap.put("consumer_str_email", email);
        } else {
            Log.e("RegistrationViewModel", "getConsumerInfoParams: Parameter consumer_str_email missing!");
        }
        String password = getPassword().getValue();
        if (password != null && !password.isEmpty()) {
            paramMap.put("consumer_str_password", password);
        } else {
            Log.e("RegistrationViewModel", "getConsumerInfoParams: Parameter consumer_str_password missing!");
        }
        String telephone = getTelephone().getValue();
        if (telephone != null && !telephone.isEmpty()) {
            paramMap.put("consumer_str_telephone", telephone);
        }
        return paramMap;
    }

    void register() {
        // Registering and loading are switched on only from the false state. The request itself is
        // sent on every call, whatever the flag.
        if (getRegistering().getValue() == Boolean.FALSE) {
            getRegistering().setValue(true);
            getLoading().setValue(true);
        }
        HashMap<String, Object> paramMap = buildConsumerParams();
        AppSession.getInstance().registerConsumer(
                callback, paramMap, "force_skip_cache");
    }

    private boolean postResult(ApiResponse response) {
        // Replaces any earlier result, so observers of consumerResult see the newest reply.
        getConsumerResult().setValue(response);
        return true;
    }

    /**
     * Each getter creates its LiveData on the first call and then returns that same instance, so
     * all callers observe one object.
     */
    MutableLiveData<Boolean> getLoading() {
        if (loading == null)
            loading = new MutableLiveData<>();
        return loading;
    }

    MutableLiveData<Boolean> getRegistering() {
        if (registering == null)
            registering = new MutableLiveData<>();
        return registering;
    }

    MutableLiveData<Integer> getRegistrationState() {
        if (registrationState == null)
            registrationState = new MutableLiveData<>();
        return registrationState;
    }

    MutableLiveData<Boolean> getConfirmed() {
        if (confirmed == null)
            confirmed = new MutableLiveData<>();
        return confirmed;
    }

    MutableLiveData<ApiResponse> getConsumerResult() {
        if (consumerResult == null)
            consumerResult = new MutableLiveData<>();
        return consumerResult;
    }

    MutableLiveData<String> getEmail() {
        if (email == null)
            email = new MutableLiveData<>();
        return email;
    }

    MutableLiveData<String> getPassword() {
        if (password == null)
            password = new MutableLiveData<>();
        return password;
    }

    MutableLiveData<String> getTelephone() {
        if (telephone == null)
            telephone = new MutableLiveData<>();
        return telephone;
    }

    MutableLiveData<String> getPageTitle() {
        if (pageTitle == null)
            pageTitle = new MutableLiveData<>();
        return pageTitle;
    }

    MutableLiveData<String> getLoginName() {
        if (loginName == null)
            loginName = new MutableLiveData<>();
        return loginName;
    }

    // Phone change (PhoneChangeActivity, PhoneNumberFragment, EnterCodeFragment). Status: 1 number
    // page, 2 code page, 3 code refused (code page), 4 waiting for the server, 5 phone changed,
    // -1 number refused (number page).
    private MutableLiveData<Integer> status;
    private ApiResponse lastResponse;
    private String pendingPhone;

    /**
     * Starts the phone change on the number page, unless the activity was made again mid-way.
     */
    public void init(Activity activity) {
        // A status kept from an earlier init, such as 2 on the code page, is left as it is; only
        // the first call sets 1. The activity argument is not used.
        if (getStatus().getValue() == null)
            status.setValue(1);
    }

    /**
     * Exposed read-only. It creates the field on its first call, which sendPhoneNumber and
     * sendCode depend on.
     */
    public LiveData<Integer> getStatus() {
        if (status == null)
            status = new MutableLiveData<>();
        return status;
    }

    /**
     * Holds the reply that set the latest status, so pages can read its details after a refusal.
     * It is null until the first reply arrives.
     */
    public ApiResponse getLastResponse() {
        return lastResponse;
    }

    /**
     * Asks the server to send a code to the number; the code page follows when it has.
     */
    public void sendPhoneNumber(String phone) {
        // The number is kept for sendCode, which confirms the code against it.
        pendingPhone = phone;
        status.setValue(4);
        AppSession.getInstance().sendPhoneVerification(response -> onAnswer(response, 2, -1), phone);
    }

    /**
     * Sends the code the user typed (or the SMS brought); the server changes the phone if it fits.
     */
    void sendCode(String code) {
        status.setValue(4);
        // Success moves to 5 and refusal to 3. pendingPhone is the number from the last
        // sendPhoneNumber call, or null if none was sent.
        AppSession.getInstance().confirmPhoneVerification(response -> onAnswer(response, 5, 3), pendingPhone, code);
    }

    /**
     * Maps a reply to one of two codes. sendPhoneNumber passes 2 and -1, so a successful send
     * gives 2; sendCode passes 5 and 3.
     */
    private boolean onAnswer(ApiResponse response, int done, int refused) {
        lastResponse = response;
        status.setValue(response.isSuccess() ? done : refused);
        return true;
    }
}
