package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;

import features.FeatureFlags;
import model.LoadResult;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.LostPasswordActivity;
import session.AppSession;
import user.data.AppConfig;
import validation.EmptyFieldRule;
import validation.ValidatorChain;

/**
 * Login with an account ("login", navigation code 13): the username (the email a lost password
 * request or a failed login left, else the saved one) and the password become the view model's
 * credentials, and the consumer login (6) logs in with them. "Lost password" opens
 * LostPasswordActivity, whose result (request 819) AppStartActivity takes.
 */
public class LoginFragment extends StartScreenFragment {
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private final ValidatorChain validator = new ValidatorChain();

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        usernameLayout = view.findViewById(R.id.loginUsername);
        passwordLayout = view.findViewById(R.id.loginPassword);
        validator.add(new EmptyFieldRule(getString(R.string.text_validator_field_empty)));
        view.findViewById(R.id.loginButton).setOnClickListener(v -> login());
        view.findViewById(R.id.loginLostPassword).setOnClickListener(v -> openLostPassword());
        return view;
    }

    @Override
    public void onActivate(boolean start) {
        viewModel.getAllowExit().setValue(false);
        if (start && usernameLayout != null) {
            String username = viewModel.getPendingPhone();
            String saved = AppSession.getInstance().getUserData().getLogin();
            if ((username == null || username.isEmpty()) && !AppConfig.getInstance().isVirtualLogin()) {
                username = saved;
            }
            usernameLayout.getEditText().setText(username);
            passwordLayout.getEditText().setText("");
        }
    }

    private void login() {
        boolean valid = validator.validate(usernameLayout);
        valid = validator.validate(passwordLayout) && valid;
        if (valid) {
            String username = usernameLayout.getEditText().getText().toString().trim();
            String password = passwordLayout.getEditText().getText().toString();
            viewModel.getAccountCredentials().setValue(LoadResult.create(username, password, 1));
            viewModel.getNavigationCode().setValue(6);
        }
    }

    private void openLostPassword() {
        Intent intent = new Intent(requireActivity(), LostPasswordActivity.class);
        intent.putExtra("email", usernameLayout.getEditText().getText().toString().trim());
        requireActivity().startActivityForResult(intent, 819);
    }

    /**
     * Back goes to the login selection; where the flag hides it, this is the first screen and
     * Back leaves the app.
     */
    @Override
    public void prepareLogin() {
        if (FeatureFlags.getInstance().isEnabled("HIDE_VIRTUAL_LOGIN")) {
            viewModel.getAllowExit().setValue(true);
        } else {
            viewModel.getNavigationCode().setValue(7);
        }
    }
}
