/*
 * Links the page's lifecycle to the shared view model and the SMS receiver. onCreate fetches the
 * model and points the receiver at this page, and onCreateView wires the button and the status
 * observer. onResume and onPause register and unregister the receiver, so codes arrive only while
 * the page is in front. Typed and received codes both go through submitCode.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import app.helper.ErrorHandler;

import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.utils.SmsReceiver;

/**
 * Code entry of the phone change: the code the server sent by SMS, typed, or brought by the SMS
 * Retriever's broadcast to the SmsReceiver registered while this page shows, goes to the shared
 * RegistrationViewModel. A refused code (status 3) shows the server's reason on the field.
 */
public class EnterCodeFragment extends Fragment implements SmsReceiver.SmsCallback
{
    private RegistrationViewModel viewModel;
    private TextInputLayout codeInputLayout;
    private final SmsReceiver smsReceiver = new SmsReceiver();

    public static EnterCodeFragment newInstance()
    {
        return new EnterCodeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the other registration pages work on the same model and see
        // the same status.
        viewModel = new ViewModelProvider(requireActivity()).get(RegistrationViewModel.class);
        smsReceiver.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.enter_code_fragment, container, false);
        codeInputLayout = view.findViewById(R.id.code_input_layout);
        AppCompatButton nextButton = view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(v -> submitCode());
        // Tied to the view's lifecycle, so a recreated view gets a fresh observer and no update
        // reaches a destroyed view.
        viewModel.getStatus().observe(getViewLifecycleOwner(), this::onStatusChanged);
        return view;
    }

    private void submitCode()
    {
        // Trimmed, so spaces around a typed or pasted code are not sent.
        viewModel.sendCode(codeInputLayout.getEditText().getText().toString().trim());
    }

    private void onStatusChanged(Integer status)
    {
        // Only status 3 touches the field; other statuses leave any earlier error text in place.
        if (status != null && status == 3)
            codeInputLayout.setError(ErrorHandler.getErrorMessage(viewModel.getLastResponse().getError(), requireContext()));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered each time the page comes to the front and unregistered in onPause, so each
        // registration has its matching unregistration.
        smsReceiver.register(requireContext());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        requireContext().unregisterReceiver(smsReceiver);
    }

    @Override
    public void onCodeReceived(String code)
    {
        // An empty code from the broadcast is ignored, and the field keeps whatever was typed.
        if (code.isEmpty())
            return;
        codeInputLayout.getEditText().setText(code);
        // Submits at once, by the same path the button takes.
        submitCode();
    }

    /**
     * No SMS came in time: the code is typed instead.
     */
    @Override
    public void onTimeout()
    {
        Log.i("EnterCodeFragment", "SMS Retriever timed out");
    }

    @Override
    public void onError(String message)
    {
        Log.e("EnterCodeFragment", "SMS Retriever: " + message);
    }
}
