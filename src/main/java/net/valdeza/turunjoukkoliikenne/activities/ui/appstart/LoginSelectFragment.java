package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import net.payiq.korsisaari.R;

/**
 * The choice of login ("loginSelect", navigation code 7): log in with an account (13) or with
 * Google (its sign-in hands the account to the view model), register one, after the terms of use
 * (9), or go on as a guest (14). Back here leaves the app.
 */
public class LoginSelectFragment extends StartScreenFragment {
    private static final int GOOGLE_SIGN_IN = 9001;

    public static LoginSelectFragment newInstance() {
        return new LoginSelectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_select, container, false);
        view.findViewById(R.id.loginSelectLogin).setOnClickListener(v -> viewModel.getNavigationCode().setValue(13));
        view.findViewById(R.id.loginSelectGoogle).setOnClickListener(v -> startGoogleSignIn());
        view.findViewById(R.id.loginSelectRegister).setOnClickListener(v -> viewModel.getNavigationCode().setValue(9));
        view.findViewById(R.id.loginSelectVirtual).setOnClickListener(v -> viewModel.getNavigationCode().setValue(14));
        return view;
    }

    private void startGoogleSignIn() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();
        startActivityForResult(GoogleSignIn.getClient(requireActivity(), options).getSignInIntent(), GOOGLE_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(data);
            viewModel.handleSignInResult(account.isSuccessful() ? account.getResult() : null);
        }
    }

    /**
     * Back leaves the app only from this screen: AppStartActivity does its default Back when
     * allowExit is true.
     */
    @Override
    public void onActivate(boolean start) {
        viewModel.getAllowExit().setValue(false);
    }

    @Override
    public void prepareLogin() {
        viewModel.getAllowExit().setValue(true);
    }
}
