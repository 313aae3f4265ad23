package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Locale;

import session.AppSession;
import shop.model.ApiResponse;

/**
 * Redeems a share code for ShareableActivity. Its state: 3 while the code is on its way, 4 when the
 * ticket was fetched, -2 when the server does not take the code (error 2118), -1 on any other
 * failure; getResponse() is the server's answer.
 */
public class ShareableViewModel extends ViewModel {
    private static final int ERROR_SHARE_CODE = 2118;

    private final MutableLiveData<Integer> state = new MutableLiveData<>();
    private ApiResponse response;

    public LiveData<Integer> getState() {
        return state;
    }

    public ApiResponse getResponse() {
        return response;
    }

    public void submitShareCode(String code) {
        state.setValue(3);
        AppSession.getInstance().submitShareCode(this::onAnswer, code.trim().toUpperCase(Locale.ROOT));
    }

    private boolean onAnswer(ApiResponse answer) {
        response = answer;
        if (answer.isSuccess()) {
            state.setValue(4);
        } else {
            state.setValue(answer.getErrorCode() == ERROR_SHARE_CODE ? -2 : -1);
        }
        return answer.isSuccess();
    }
}
