package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.helper.ErrorHandler;
import model.LoadResult;
import net.payiq.korsisaari.R;
import session.AppSession;
import shop.model.ApiResponse;
import user.data.AppConfig;
import user.data.UserData;

/**
 * The guest login ("virtuLogin", navigation codes 14 and 20): the device's guest (virtual)
 * consumer, made on the server the first time, logs in through the consumer login (6). With the
 * argument "terms_accepted" the login starts as soon as the screen shows, else on the user's
 * tap. Back goes to the login selection (7).
 */
public class VirtualLoginFragment extends StartScreenFragment {
    private Button continueButton;
    private ProgressBar progress;
    private TextView messageText;

    public static VirtualLoginFragment newInstance() {
        return newInstance(new Bundle());
    }

    public static VirtualLoginFragment newInstance(Bundle args) {
        VirtualLoginFragment fragment = new VirtualLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_virtual_login, container, false);
        continueButton = view.findViewById(R.id.virtualLoginButton);
        progress = view.findViewById(R.id.virtualLoginProgress);
        messageText = view.findViewById(R.id.virtualLoginMessage);
        continueButton.setOnClickListener(v -> startVirtualLogin());
        return view;
    }

    @Override
    public void onActivate(boolean start) {
        if (start && continueButton != null) {
            showWaiting(false);
            messageText.setText(R.string.virtual_login_desc);
            if (getArguments() != null && getArguments().getBoolean("terms_accepted", false)) {
                startVirtualLogin();
            }
        }
    }

    /**
     * A guest login saved on this device is used again; without one, a guest is made first.
     */
    private void startVirtualLogin() {
        showWaiting(true);
        if (AppConfig.getInstance().isVirtualLogin() && AppSession.getInstance().getUser().hasCredentials()) {
            loginAsGuest();
        } else {
            AppSession.getInstance().registerVirtualConsumer(this::onGuestMade);
        }
    }

    private boolean onGuestMade(ApiResponse response) {
        if (!isAdded()) {
            return true;
        }
        if (response.isSuccess()) {
            loginAsGuest();
        } else {
            showWaiting(false);
            messageText.setText(ErrorHandler.getErrorMessage(response.getError(), requireContext()));
        }
        return true;
    }

    private void loginAsGuest() {
        UserData userData = AppSession.getInstance().getUserData();
        viewModel.getAccountCredentials().setValue(LoadResult.create(userData.getLogin(), userData.getOtp(), 1));
        viewModel.getNavigationCode().setValue(6);
    }

    private void showWaiting(boolean waiting) {
        progress.setVisibility(waiting ? View.VISIBLE : View.GONE);
        continueButton.setEnabled(!waiting);
    }

    @Override
    public void prepareLogin() {
        viewModel.getNavigationCode().setValue(7);
    }
}
