package net.valdeza.turunjoukkoliikenne.activities.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONObject;

import java.util.Collections;

import callback.RequestCallback;
import errors.LoginErrorBuilder;
import session.AppSession;
import shop.model.ApiResponse;

/**
 * The main screen's session: the user's tickets as the server last sent them (answers whose data
 * is the Catalog), the answers to logins with the saved login, and whether the screen must ask the
 * user to log in. As a RequestCallback it hears the answers to those logins.
 */
public class MainViewModel extends ViewModel implements RequestCallback {
    private final MutableLiveData<ApiResponse> response = new MutableLiveData<>();
    private final MutableLiveData<ApiResponse> status = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loginRequest = new MutableLiveData<>();
    private ApiResponse currentResponse;
    private boolean loginEnabled;
    private boolean fastLogin;

    /**
     * The state of a login answer as the main screen names it: "accept" (logged in), "pending"
     * (the account still needs activating), "error" (no connection, or a login the server does
     * not know: codes 1, 5, 8193) or "reject" (refused for another reason).
     */
    public static String statusKey(ApiResponse answer) {
        if (answer.isSuccess()) {
            return "accept";
        }
        if (answer.isActivationRequired()) {
            return "pending";
        }
        int code = answer.getErrorCode();
        return code == LoginErrorBuilder.NO_NETWORK || code == 5 || code == 8193 ? "error" : "reject";
    }

    /**
     * Whether a session the server no longer takes is renewed here with the saved login (true) or
     * the screen is asked to have the user log in (false).
     */
    public void setLoginEnabled(boolean loginEnabled) {
        this.loginEnabled = loginEnabled;
    }

    /**
     * The start-up went on to the main screen without logging in, so startSession logs in.
     */
    public void setFastLogin(boolean fastLogin) {
        this.fastLogin = fastLogin;
    }

    /**
     * Every answer to a reading of the tickets; a done one holds the Catalog as its data.
     */
    public LiveData<ApiResponse> getResponseLiveData() {
        return response;
    }

    /**
     * The answers to logins with the saved login.
     */
    public LiveData<ApiResponse> getStatusLiveData() {
        return status;
    }

    /**
     * True when the user has to log in again: the server no longer takes the session.
     */
    public LiveData<Boolean> getLoginRequestLiveData() {
        return loginRequest;
    }

    /**
     * The last done answer, with the Catalog; null before the first.
     */
    public ApiResponse getCurrentResponse() {
        return currentResponse;
    }

    /**
     * Gives the tickets the session already holds, before the server is asked; nothing before the
     * server has sent the consumer.
     */
    public void loadUser() {
        if (AppSession.getInstance().getConsumer().isActive()) {
            ApiResponse answer = new ApiResponse(new JSONObject(Collections.singletonMap("status", ApiResponse.STATUS_OK)));
            answer.setData(AppSession.getInstance().getCatalog());
            currentResponse = answer;
            response.setValue(answer);
        }
    }

    /**
     * After a fast start, logs in with the saved login (the tickets follow its answer); else reads
     * the tickets.
     */
    public void startSession() {
        if (fastLogin) {
            AppSession.getInstance().refreshSession(this);
        } else {
            refresh(null);
        }
    }

    /**
     * When the server has refused the session, asks again, so that the answer renews the session
     * or asks the user to log in.
     */
    public void refreshState() {
        if (AppSession.getInstance().isRefreshRequired()) {
            refresh(null);
        }
    }

    /**
     * Reads the consumer's tickets from the server. A refused session (error 2) is renewed with the
     * saved login when login is enabled, else the user is asked to log in.
     */
    public void refresh(String cachePolicy) {
        AppSession.getInstance().reload(answer -> {
            if (answer.isSuccess()) {
                answer.setData(AppSession.getInstance().getCatalog());
                currentResponse = answer;
            }
            response.setValue(answer);
            if (answer.getErrorCode() == 2) {
                if (loginEnabled) {
                    AppSession.getInstance().refreshSession(this);
                } else {
                    loginRequest.setValue(true);
                }
            }
            return true;
        }, cachePolicy);
    }

    /**
     * The answer to a login with the saved login; once logged in, the tickets are read.
     */
    @Override
    public boolean onResult(ApiResponse answer) {
        status.setValue(answer);
        if (answer.isSuccess()) {
            AppSession.getInstance().setRefreshRequired(false);
            loginRequest.setValue(false);
            refresh(null);
        }
        return true;
    }

    /**
     * The screen is gone: the answer held is forgotten.
     */
    public void release() {
        currentResponse = null;
    }
}
