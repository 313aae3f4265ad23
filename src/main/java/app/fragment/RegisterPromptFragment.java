/*
 * A screen with three buttons: register opens RegistrationActivity, login opens AppStartActivity
 * with a stage extra, and back defers to the host activity's back handling. onCreateView inflates
 * the layout, hides the logo when a feature flag is on, and wires each button to a private handler
 * that ignores the clicked view.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationActivity;
import net.payiq.korsisaari.R;

import features.FeatureFlags;

public class RegisterPromptFragment extends Fragment {

    private void onRegisterClicked(View v) {
        openRegistration();
    }

    private void onLoginClicked(View v) {
        openLoginScreen();
    }

    private void onBackClicked(View v) {
        goBack();
    }

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static RegisterPromptFragment newInstance() {
        RegisterPromptFragment fragment = new RegisterPromptFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Relies on the host activity's back handling, so the result depends on that activity's back
     * stack.
     */
    public void goBack() {
        Activity context = this.getActivity();
        context.onBackPressed();
    }

    public void openLoginScreen() {
        Intent intent = new Intent(this.getActivity(), AppStartActivity.class);
        // The login path is AppStartActivity with "appStartActivityNextStage" set to 13; that
        // activity decides what the value means.
        intent.putExtra("appStartActivityNextStage", 13);
        this.startActivity(intent);
    }

    public void openRegistration() {
        Intent intent = new Intent(this.getActivity(), RegistrationActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_for_more_payment_methods, container, false);
        FeatureFlags flags = FeatureFlags.getInstance();
        // When this flag is on, the logo is set to INVISIBLE, which keeps its space in the layout,
        // unlike GONE.
        if (flags.isEnabled("SHOW_PAYIQ_LOGO_IN_SETTINGS")) {
            ImageView payiqLogoView = v.findViewById(R.id.payiqLogo);
            payiqLogoView.setVisibility(View.INVISIBLE);
        }
        Button registerButton = v.findViewById(R.id.register_button);
        Button loginButton = v.findViewById(R.id.login_button);
        Button backButton = v.findViewById(R.id.back_button);
        registerButton.setOnClickListener(button -> this.onRegisterClicked(button));
        loginButton.setOnClickListener(button -> this.onLoginClicked(button));
        backButton.setOnClickListener(button -> this.onBackClicked(button));

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
