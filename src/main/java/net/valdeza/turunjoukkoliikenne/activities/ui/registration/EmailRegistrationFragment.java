/*
 * Collects the email and password for the first registration page, checks them and, when both
 * pass, copies them into the shared RegistrationViewModel and calls the valid listener. Stored
 * values are read from the view model in onCreate and written into the edit texts in onStart, so a
 * page rebuilt in the same activity shows them again. The Next button validates both fields. The
 * IME Done action or an Enter key release validates a single field. onAttach must create the
 * empty-field rule before onCreateView builds the validator chain, and the owning activity must
 * set both listeners before the user can press Next or Cancel.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import app.helper.KeyboardHelper;

import validation.EmailValidator;
import validation.EmptyFieldRule;
import validation.FieldValidator;
import validation.ValidatorChain;

import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.payiq.korsisaari.R;

/**
 * Extends PagedFragment so the activity can give it a pager position. The listeners are set
 * through package-private setters rather than the constructor, so each new instance needs them
 * set.
 */
public class EmailRegistrationFragment extends PagedFragment
{
    /**
     * Scoped to the host activity, so it is the same instance RegistrationActivity observes. It is
     * assigned in onCreate only when an activity is available.
     */
    private RegistrationViewModel viewModel;

    private LinearLayout emailView;
    private LinearLayout buttonsView;

    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;

    private EditText emailEdit;
    private EditText passwordEdit;

    private EmailValidator emailValidator;
    private EmptyFieldRule emptyValidator;
    private FieldValidator passwordValidator;
    /**
     * Holds the email format check together with the empty-field rule. passwordValidator is
     * applied on its own to the password layout.
     */
    private ValidatorChain validator;

    private ValidListener validListener;
    protected CancelListener cancelListener;

    /**
     * Last accepted values, changed only when validation passes or when onCreate seeds them from
     * the view model. They start as empty strings, so the isEmpty checks in onStart never see
     * null.
     */
    private String email = "";
    private String password = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_registration_email, container, false);

        String title = getResources().getString(R.string.registration_p_email_title);
        // viewModel comes from onCreate, which runs before this. The title goes to
        // getPageTitle(), the same field the pager adapter returns per page.
        viewModel.getPageTitle().setValue(title);

        emailView = view.findViewById(R.id.email_view);
        // Both containers start hidden and are shown at the end of setupValidators, so the inputs
        // appear only once the validators exist.
        emailView.setVisibility(View.GONE);
        buttonsView = view.findViewById(R.id.buttons_view);
        buttonsView.setVisibility(View.GONE);

        TextView gdpr = view.findViewById(R.id.registration_email_gdpr);
        gdpr.setVisibility(View.VISIBLE);

        emailLayout = view.findViewById(R.id.edRegistrationEmail);
        passwordLayout = view.findViewById(R.id.edRegistrationPassword);

        // Must run after emailView and buttonsView are found, because it changes their visibility.
        setupValidators();

        LinearLayout help = view.findViewById(R.id.help_button);

        // The help button and help image are optional in the layout. The null checks let the same
        // code serve layouts without them.
        if (help != null)
        {
            help.setVisibility(View.VISIBLE);
            help.setOnClickListener(this::openEmailHelp);
            help.setContentDescription(getString(R.string.accessibility_help_registration));
        }

        ImageView payiqHelp = view.findViewById(R.id.payiq_help);

        if (payiqHelp != null)
        {
            payiqHelp.setOnClickListener(this::openPayiqHelp);
        }

        // Without an edit text in the email layout, emailEdit stays null and no input listeners
        // are installed on it.
        if (emailLayout.getEditText() != null)
        {
            emailEdit = emailLayout.getEditText();

            // The editor action covers the soft keyboard's Done key, and the key listener covers a
            // hardware Enter.
            emailEdit.setOnEditorActionListener((v, actionId, event) -> onEmailEditorAction(v, actionId, event));
            emailEdit.setOnKeyListener(this::onEmailKey);
        }

        if (passwordLayout != null && passwordLayout.getEditText() != null)
        {
            passwordEdit = passwordLayout.getEditText();

            passwordEdit.setOnEditorActionListener((v, actionId, event) -> onPasswordEditorAction(v, actionId, event));
            passwordEdit.setOnKeyListener(this::onPasswordKey);
        }

        TextView cancel = view.findViewById(R.id.btnCancel);
        String text = getResources().getString(R.string.registration_dlg_cancel);

        SpannableString content = new SpannableString(text);
        // Underlines the whole label, from index 0 to its length, so the cancel text reads as a
        // link.
        content.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cancel.setText(content);
        cancel.setOnClickListener(this::onCancelClick);

        AppCompatButton btnNext = view.findViewById(R.id.btnNext);
        btnNext.setText(R.string.registration_btn_next);
        btnNext.setOnClickListener(this::onNextClick);

        return view;
    }

    /**
     * Both checks run before anything is saved, so the view model only receives values that
     * passed. validListener then moves the pager on (goNext in RegistrationActivity).
     */
    private void submitIfValid()
    {
        boolean ok = validateAll();
        if (!ok) return;
        saveValues();
        validListener.onValid();
    }

    private void saveValues()
    {
        // Writes the cached fields that validateEmail and validatePassword filled, not the live
        // edit text contents.
        viewModel.getEmail().setValue(email);
        viewModel.getPassword().setValue(password);
    }

    /**
     * Both validators are called before the results are combined, so each field shows its own
     * result. For example, a bad email and a good password return false, but the password is still
     * cached.
     */
    private boolean validateAll()
    {
        boolean emailOk = validateEmail();
        boolean passwordOk = validatePassword();

        return emailOk && passwordOk;
    }

    /**
     * Returns false when the layout or its edit text is missing. On success the text is cached in
     * email, and on failure email keeps its previous value.
     */
    private boolean validateEmail()
    {
        if (emailLayout == null || emailLayout.getEditText() == null)
            return false;

        EditText emailField = emailLayout.getEditText();

        boolean ok = validator.validate(emailLayout);
        if (ok) {
            email = emailField.getText().toString();
            return true;
        }

        return false;
    }

    /**
     * Same pattern as validateEmail. The cached text is read from passwordEdit, which onCreateView
     * sets from this same layout.
     */
    private boolean validatePassword()
    {
        if (passwordLayout == null || passwordLayout.getEditText() == null)
            return false;

        boolean ok = passwordValidator.validate(passwordLayout);
        if (ok) {
            password = passwordEdit.getText().toString();
            return true;
        }

        return false;
    }

    /**
     * Validators are built once per fragment instance. The null checks stop a recreated view from
     * rebuilding them. The empty rule comes from onAttach, so onAttach must have run first.
     */
    private void setupValidators()
    {
        if (emailValidator == null) {
            emailValidator = new EmailValidator(getResources().getString(R.string.text_validator_invalid_email));
            validator = new ValidatorChain();
            validator.add(emailValidator);
            validator.add(emptyValidator);
        }

        if (passwordValidator == null) {
            passwordValidator = new FieldValidator(getResources());
        }

        emailView.setVisibility(View.VISIBLE);
        buttonsView.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the configuration reports no hardware keyboard. With one, focus and the soft
     * keyboard are left alone. Focus goes to email while it is empty, otherwise to password: for
     * example, a restored email puts the cursor in the password field.
     */
    private void requestInitialFocus()
    {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.keyboard != Configuration.KEYBOARD_NOKEYS) {
            return;
        }

        boolean emailEmpty = emailEdit.getText().toString().isEmpty();

        if (emailEmpty)
        {
            emailEdit.requestFocus();
            KeyboardHelper.showKeyboard(getActivity(), emailEdit);
        }
        else
        {
            passwordEdit.requestFocus();
            KeyboardHelper.showKeyboard(getActivity(), passwordEdit);
        }
    }

    private void openEmailHelp(View v)
    {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("HELP_TOPIC", "registration");
        startActivity(intent);
    }

    /**
     * Opens the same help topic, with the same flags, as openEmailHelp. It is wired to the
     * payiq_help image.
     */
    private void openPayiqHelp(View v)
    {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("HELP_TOPIC", "registration");
        startActivity(intent);
    }

    /**
     * Null or empty text is ignored, so these setters never clear an existing entry. A missing
     * edit text is also ignored.
     */
    private void setEmailText(String text)
    {
        if (emailEdit != null) {
            if (text != null && !text.isEmpty()) {
                emailEdit.setText(text);
            }
        }
    }

    private void setPasswordText(String text)
    {
        if (passwordEdit != null) {
            if (text != null && !text.isEmpty()) {
                passwordEdit.setText(text);
            }
        }
    }

    /**
     * Both onAttach overloads build the empty-field rule, so it exists whichever one the framework
     * calls, and before onCreateView needs it.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        emptyValidator = new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        emptyValidator = new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty));
    }

    /**
     * Handles only IME_ACTION_DONE. It hides the keyboard, validates the email so its result is
     * shown, and consumes the action. Any other action returns false and gets the default
     * handling.
     */
    @SuppressWarnings("SameReturnValue")
    private boolean onEmailEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardHelper.hideKeyboard(getActivity(), emailEdit);
            boolean ok = validateEmail();

            return true;
        }

        return false;
    }

    @SuppressWarnings("SameReturnValue")
    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardHelper.hideKeyboard(getActivity(), passwordLayout);
            boolean ok = validatePassword();
            return true;
        }

        return false;
    }

    /**
     * Reacts only when Enter is released. The ACTION_DOWN of the same press returns false and is
     * not consumed here.
     */
    private boolean onEmailKey(View v, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
        {
            boolean ok = validateEmail();
            return true; // No one else is allowed to use the ENTER key press..
        }

        return false;
    }

    private boolean onPasswordKey(View v, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)
        {
            boolean ok = validatePassword();
            return true; // No one else is allowed to use the ENTER key press..
        }

        return false;
    }

    /**
     * The activity sets this to its goBack method.
     */
    private void onCancelClick(View view) {
        cancelListener.onCancel();
    }

    private void onNextClick(View view) {
        submitIfValid();
    }

    void setValidListener(ValidListener validListener)
    {
        this.validListener = validListener;
    }

    void setCancelListener(CancelListener cancelListener)
    {
        this.cancelListener = cancelListener;
    }

    public interface ValidListener {
        void onValid();
    }

    interface CancelListener {
        void onCancel();
    }

    /**
     * Only non-empty stored values replace the empty defaults, so a null LiveData value leaves
     * email and password as empty strings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FragmentActivity parent = getActivity();
        if (parent != null) {
            viewModel = new ViewModelProvider(parent).get(RegistrationViewModel.class);
        }

        String currentEmail = viewModel.getEmail().getValue();
        if (currentEmail != null && !currentEmail.isEmpty())
            email = currentEmail;

        String currentPassword = viewModel.getPassword().getValue();
        if (currentPassword != null && !currentPassword.isEmpty())
            password = currentPassword;
    }

    /**
     * onStart runs after onCreateView, so the edit texts exist when the cached values are written
     * into them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (!email.isEmpty())
            setEmailText(email);

        if (!password.isEmpty())
            setPasswordText(password);

    }

    @Override
    public void onPause()
    {
        // Hides the soft keyboard when the page pauses, for example when the pager moves to
        // another page.
        super.onPause();
        KeyboardHelper.hideKeyboard(getActivity(), passwordLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested on every resume, after onStart has refilled the fields, so the
        // email-empty test sees restored text.
        requestInitialFocus();
    }
}
