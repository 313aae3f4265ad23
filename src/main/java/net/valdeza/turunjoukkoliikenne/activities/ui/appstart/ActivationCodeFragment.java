/*
 * Runs the code entry in steps. onActivate picks the phone number, clears the field and asks the
 * view model to send a code; onCodeSent puts any failure under the input. submitCode sends the
 * typed or received code, with that same number, to the session, and onCodeChecked moves on or
 * shows the error. The SMS receiver listens only between onResume and onPause.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;

import app.helper.ErrorHandler;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.utils.SmsReceiver;
import session.AppSession;
import shop.model.ApiResponse;

/**
 * Activation of a new account by SMS ("activationCode", navigation code 11): when shown, the
 * server sends a code to the consumer's phone (the registration's number, else the consumer's);
 * the code, typed or brought by the SMS Retriever, activates the account and the consumer login
 * (6) logs in again. Back cancels the login (logout, then 7).
 */
public class ActivationCodeFragment extends StartScreenFragment implements SmsReceiver.SmsCallback {
    private TextInputLayout codeInputLayout;
    private final SmsReceiver smsReceiver = new SmsReceiver();
    /**
     * Set in onActivate so that submitCode confirms the code against the number it was sent to; it
     * stays empty until the screen is first activated.
     */
    private String phone = "";

    public static ActivationCodeFragment newInstance() {
        return new ActivationCodeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set before onResume registers the receiver, so an arriving code reaches onCodeReceived.
        smsReceiver.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_code_fragment, container, false);
        codeInputLayout = view.findViewById(R.id.code_input_layout);
        view.findViewById(R.id.btnNext).setOnClickListener(v -> submitCode());
        // Bound to the view's lifecycle, so the observer goes away with the view. A null or
        // successful response leaves the field as it is.
        viewModel.getPhoneUpdateResult().observe(getViewLifecycleOwner(), this::onCodeSent);
        return view;
    }

    @Override
    public void onActivate(boolean start) {
        // Before onCreateView, codeInputLayout is null; then no code is requested and phone keeps
        // its old value.
        if (start && codeInputLayout != null) {
            String number = viewModel.getPhoneNumber().getValue();
            // A null or empty number from the registration falls back to the logged-in user's
            // phone. For example, with no number typed at registration, the account's own number
            // gets the code.
            phone = number != null && !number.isEmpty() ? number : AppSession.getInstance().getUser().getPhone();
            // An earlier error and code are cleared, so that a new request starts from an empty
            // field.
            codeInputLayout.setError(null);
            codeInputLayout.getEditText().setText("");
            viewModel.verifyPhone(phone);
        }
    }

    private void onCodeSent(ApiResponse response) {
        if (response != null && !response.isSuccess()) {
            codeInputLayout.setError(ErrorHandler.getErrorMessage(response.getError(), requireContext()));
        }
    }

    private void submitCode() {
        String code = codeInputLayout.getEditText().getText().toString().trim();
        AppSession.getInstance().confirmPhoneVerification(this::onCodeChecked, phone, code);
    }

    private boolean onCodeChecked(ApiResponse response) {
        // The answer can arrive after the fragment has left its activity, and requireContext would
        // then throw, so the answer is dropped.
        if (!isAdded()) {
            return true;
        }
        if (response.isSuccess()) {
            viewModel.getNavigationCode().setValue(6);
        } else {
            codeInputLayout.setError(ErrorHandler.getErrorMessage(response.getError(), requireContext()));
        }
        return true;
    }

    @Override
    public void prepareLogin() {
        viewModel.onLoginCancelled();
    }

    @Override
    public void onResume() {
        super.onResume();
        smsReceiver.register(requireContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // This matches the register call in onResume, so a code is only taken while the screen is
        // in the foreground.
        requireContext().unregisterReceiver(smsReceiver);
    }

    /**
     * A code that comes while another start-up screen shows is not used.
     */
    @Override
    public void onCodeReceived(String code) {
        // An empty code is ignored as well.
        if (code.isEmpty() || isHidden()) {
            return;
        }
        // Filling the field shows the user the received code, and submitCode reads it as if it had
        // been typed.
        codeInputLayout.getEditText().setText(code);
        submitCode();
    }

    @Override
    public void onTimeout() {
        Log.i("ActivationCode", "SMS Retriever timed out");
    }

    @Override
    public void onError(String message) {
        Log.e("ActivationCode", "SMS Retriever: " + message);
    }
}
