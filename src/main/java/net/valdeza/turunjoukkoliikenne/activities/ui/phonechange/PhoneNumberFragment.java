/*
 * Lets the user enter a phone number, checks it with PhoneInputValidator, and passes it to a
 * listener set by the host activity. onCreate gets the activity-scoped RegistrationViewModel.
 * onCreateView inflates the layout, starts observing the view model's status and connects the
 * Enter key and Next button. onResume resets the field to the phone prefix and opens the keyboard.
 * The status observer only reacts to -1, turning the last API error into a dialog.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.phonechange;

import app.dialog.OkDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.helper.ErrorHandler;
import app.helper.ImageLoader;
import app.helper.KeyboardHelper;
import app.helper.PhoneInputValidator;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.NetworkPolicy;

import errors.LoginErrorBuilder;

import net.payiq.korsisaari.R;

import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationViewModel;

import shop.model.ApiResponse;

public class PhoneNumberFragment extends Fragment
{
    private AppCompatButton nextButton;
    /**
     * Holds the last value passed to the listener; it starts empty.
     */
    private String phoneNumber = "";
    private EditText phoneEditText;
    private TextInputLayout phoneInputLayout;
    private PhoneInputValidator phoneFormatter;

    /**
     * Set by the host through setListener; while it is null, submitPhoneNumber does nothing.
     */
    private PhoneNumberListener listener;
    private RegistrationViewModel viewModel;

    public interface PhoneNumberListener
    {
        void onPhoneNumberEntered(String phoneNumber);
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static PhoneNumberFragment newInstance()
    {
        return new PhoneNumberFragment();
    }

    private void submitPhoneNumber()
    {
        if (listener != null)
            listener.onPhoneNumberEntered(phoneNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Passing the activity as owner gives the same view model instance as PhoneChangeActivity,
        // so both observe one status.
        if (getActivity() != null)
            viewModel = new ViewModelProvider(getActivity())
                    .get(RegistrationViewModel.class);
        phoneFormatter = new PhoneInputValidator();
    }

    /* show phone status received by the status callback
     */
    private void showPhoneStatus()
    {
        Integer status = viewModel.getStatus().getValue();
        if (status == null)
            return;

        // Only status -1 is handled here; the host reacts to the other values.
        if (status == -1)
        {
            ApiResponse apiResponse = viewModel.getLastResponse();

            if (apiResponse == null)
                return;

            final LoginErrorBuilder.ApiError apiError = apiResponse.getError();
            if (apiError == null)
                return;

            // Error code 31 gets a titled dialog whose button returns focus to the phone field;
            // any other error goes to the generic error dialog.
            if (apiError.getCode() == 31)
            {
                String errorMessage = ErrorHandler.getErrorMessage(apiError, getActivity());
                OkDialog.showTitledWithListener(getParentFragmentManager(), errorMessage,
                    (dialogInterface, i) -> focusPhoneInput(dialogInterface, i));
            }
            else
                ErrorHandler.showErrorDialog(getParentFragmentManager(), getActivity(), apiResponse);
        }
    }

    private void focusPhoneInput(DialogInterface dialogInterface, int i)
    {
        EditText editText = phoneInputLayout.getEditText();
        if (editText != null)
            editText.requestFocus();
    }

    private void onStatusChanged(final Integer status)
    {
        showPhoneStatus();
    }

    /**
     * Returning true consumes the Enter release; every other key or action returns false so normal
     * editing continues.
     */
    private boolean onEnterKey(final View v, final int keyCode, final KeyEvent event)
    {
        // If the event is a key-up event on the "enter" button
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))
        {
            if (phoneInputLayout != null && phoneFormatter.validate(phoneInputLayout))
            {
                if (phoneInputLayout.getEditText() != null)
                {
                    String number = phoneInputLayout.getEditText().getText().toString();
                    // The Enter path passes the text through normalizePhone before submitting.
                    phoneNumber = phoneFormatter.normalizePhone(number);
                    submitPhoneNumber();
                    return true;
                }
            }
        }
        return false;
    }

    private void onNextClicked(final View v)
    {
        if (phoneEditText != null && phoneFormatter.validate(phoneInputLayout))
        {
            // The Next button path submits the field text as typed, without normalizePhone.
            phoneNumber = phoneEditText.getText().toString();
            submitPhoneNumber();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.phone_change_fragment, container, false);
        phoneInputLayout = view.findViewById(R.id.phone_validator_input_layout);
        phoneEditText = phoneInputLayout.getEditText();
        ImageView image = view.findViewById(R.id.phoneChangeBackgroundImage);
        ImageLoader.loadImage(getContext(), image, "background_main", NetworkPolicy.OFFLINE);

        // Observing with the view's lifecycle ends the subscription when the view is destroyed, so
        // a recreated view does not add duplicate observers.
        viewModel.getStatus().observe(getViewLifecycleOwner(), this::onStatusChanged);

        nextButton = view.findViewById(R.id.btnNext);
        phoneEditText.setOnKeyListener(this::onEnterKey);
        nextButton.setOnClickListener(this::onNextClicked);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        String prefix = phoneFormatter.getPhonePrefix();
        nextButton.setText(R.string.registration_btn_next);
        // Every resume, including a return from code entry, replaces any typed text with the
        // prefix and puts the cursor after it.
        phoneEditText.setText(prefix);
        phoneEditText.setSelection(phoneEditText.getText().length());
        phoneEditText.requestFocus();

        // Focus is requested first, so the keyboard opens for the phone field.
        KeyboardHelper.showKeyboard(getActivity(), phoneEditText);
    }

    public void setListener(PhoneNumberListener listener)
    {
        this.listener = listener;
    }

}
