package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.p_2;

import user.data.RecordFilter;
import java.util.HashMap;
import shop.model.ApiResponse;
import session.AppSession;

/**
 * Holds the registration form fields and the registerConsumer result. Each holder is created by
 * its getter on first use, so the getters never return null.
 */
public class RegistrationViewModel extends ViewModel {
    private p_2<String> email;
    private p_2<String> password;
    private p_2<String> loginName;
    private p_2<String> telephone;
    private p_2<String> phoneNumber;
    private p_2<Boolean> loading;
    private p_2<Boolean> registering;
    private p_2<Integer> errorCode;
    private p_2<Boolean> confirmed;
    private p_2<ApiResponse> consumerResult;
    private final RecordFilter callback;

    public RegistrationViewModel() {
        // Built once and reused for every register call. It stores each API response in
        // consumerResult.
        callback = (response) -> postResult( response);
        getEmail().n("");
        getPassword().n("");
        // Registering starts as FALSE so that the first register call raises the loading flags.
        getRegistering().n(false);
    }

    private HashMap<String, Object> buildConsumerParams() {
        HashMap<String, Object> paramMap = new HashMap<>();
        String email = getEmail().f();
        if (email != null && !email.isEmpty()) {
            paramMap.put("consumer_str_email", email);
        } else {
            Log.e("RegistrationViewModel", "getConsumerInfoParams: Parameter consumer_str_email missing!");
        }
        String password = getPassword().f();
        if (password != null && !password.isEmpty()) {
            paramMap.put("consumer_str_password", password);
        } else {
            Log.e("RegistrationViewModel", "getConsumerInfoParams: Parameter consumer_str_password missing!");
        }
        String telephone = getTelephone().f();
        if (telephone != null && !telephone.isEmpty()) {
            paramMap.put("consumer_str_telephone", telephone);
        }
        return paramMap;
    }

    void register() {
        // This check controls only the flags. The request below is sent on every call.
        if (getRegistering().f() == Boolean.FALSE) {
            getRegistering().n(true);
            getLoading().n(true);
        }
        HashMap<String, Object> paramMap = buildConsumerParams();
        AppSession.getInstance().getApi().registerConsumer(
                callback, paramMap, "force_skip_cache");
    }

    private boolean postResult(ApiResponse response) {
        getConsumerResult().n(response);
        return true;
    }

    p_2<Boolean> getLoading() {
        if (loading == null)
            loading = new p_2<>();
        return loading;
    }

    p_2<Boolean> getRegistering() {
        if (registering == null)
            registering = new p_2<>();
        return registering;
    }

    p_2<Integer> getErrorCode() {
        if (errorCode == null)
            errorCode = new p_2<>();
        return errorCode;
    }

    p_2<Boolean> getConfirmed() {
        if (confirmed == null)
            confirmed = new p_2<>();
        return confirmed;
    }

    p_2<ApiResponse> getConsumerResult() {
        if (consumerResult == null)
            consumerResult = new p_2<>();
        return consumerResult;
    }

    p_2<String> getEmail() {
        if (email == null)
            email = new p_2<>();
        return email;
    }

    p_2<String> getPassword() {
        if (password == null)
            password = new p_2<>();
        return password;
    }

    p_2<String> getTelephone() {
        if (telephone == null)
            telephone = new p_2<>();
        return telephone;
    }

    p_2<String> getPhoneNumber() {
        if (phoneNumber == null)
            phoneNumber = new p_2<>();
        return phoneNumber;
    }

    p_2<String> getLoginName() {
        if (loginName == null)
            loginName = new p_2<>();
        return loginName;
    }
}
