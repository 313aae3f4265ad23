package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.fragment.BaseWebFragment;
import app.helper.DefaultLanguage;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationActivity;
import session.AppSession;

/**
 * The terms of use ("terms"): the backend's license page with an agree box. For a registration
 * (navigation code 9) accepting opens the registration; for a login after an app upgrade (8) it
 * ends the upgrade session and the login goes on (6). Declining goes back to the login selection
 * (7); after a login, the session is logged out first.
 */
public class TermsFragment extends StartScreenFragment {

    public static TermsFragment newInstance() {
        return new TermsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);
        TextView termsText = view.findViewById(R.id.termsText);
        termsText.setText(R.string.accept_terms_of_use);
        Button okButton = view.findViewById(R.id.btnOk);
        CheckBox agree = view.findViewById(R.id.cbAgree);
        okButton.setEnabled(false);
        agree.setOnCheckedChangeListener((box, checked) -> okButton.setEnabled(checked));
        // Listeners set here take the place of the layout's onClick names, which are an activity's.
        okButton.setOnClickListener(v -> accept());
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> prepareLogin());

        if (savedInstanceState == null) {
            BaseWebFragment license = new BaseWebFragment();
            Bundle args = new Bundle();
            args.putString("command", "license");
            args.putString("command_params", DefaultLanguage.getDefaultLanguage());
            args.putBoolean("set_user_login", false);
            license.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(R.id.container, license).commit();
        }
        return view;
    }

    private void accept() {
        viewModel.getTermsAccepted().setValue(true);
        if (viewModel.isSignupRequired()) {
            startActivity(new Intent(requireActivity(), RegistrationActivity.class));
        } else {
            AppSession.getInstance().getUserData().setAppUpgradeSession(false);
            viewModel.getNavigationCode().setValue(6);
        }
    }

    @Override
    public void prepareLogin() {
        viewModel.getTermsAccepted().setValue(false);
        if (viewModel.isSignupRequired()) {
            viewModel.getNavigationCode().setValue(7);
        } else {
            viewModel.onLoginCancelled();
        }
    }
}
