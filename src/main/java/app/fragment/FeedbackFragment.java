/*
 * Collects a customer's feedback text, an optional category and, when email is enabled but not yet
 * confirmed, an email address, and sends them to the server through AppSession. onCreateView
 * builds the validators and the category spinner and wires the buttons. The OK handler validates
 * the input, may first send the email as a user-data update, and then calls submitFeedback. The
 * submitting flag, the disabled OK button and the progress dialog are the in-flight state:
 * submitFeedback sets it and onFeedbackResult clears it. A successful send shows a confirmation
 * dialog whose OK finishes the host activity.
 */
package app.fragment;

import app.dialog.OkDialog;
import app.dialog.ProgressDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import app.helper.ErrorHandler;
import app.helper.KeyboardHelper;

import validation.EmailValidator;
import validation.EmptyFieldRule;
import validation.ValidatorChain;

import session.AppSession;

import shop.model.ApiResponse;

import util.CategoryRepository;

import config.ConfigProvider;

import user.data.AppConfig;
import user.data.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;

import net.payiq.korsisaari.R;

public class FeedbackFragment extends Fragment {
    private Button okButton;
    private EditText feedbackField;
    /**
     * Non-null only while email is enabled and not yet confirmed, as set in onCreateView; its null
     * check also decides whether OK needs a valid email.
     */
    private ValidatorChain validators;
    private EmptyFieldRule disputeValidator;
    /**
     * Filled from the "id" argument that newInstance stores; stays empty when the fragment has no
     * arguments.
     */
    private String customerId = "";
    private ArrayList<HashMap<String, String>> categories;
    /**
     * Empty until the spinner gets an adapter (first category) or a selection; it is sent with the
     * feedback as it stands.
     */
    private String category = "";
    private TextInputLayout emailLayout;
    private boolean submitting = false;
    /**
     * The progress dialog shown while a send is pending; showProgress creates at most one, and
     * dismissPendingDialog closes and clears it.
     */
    private DialogFragment pendingDialog;

    private void submitEmail(String mail) {
        HashMap<String, String> item = new HashMap<>();
        item.put("email",mail);
        // The answer goes to onEmailResult, which marks the session email as confirmed on
        // STATUS_OK; onOkClicked calls submitFeedback right after this, without waiting for that
        // answer.
        AppSession.getInstance().getUser().updateUserData(this::onEmailResult, item,"force_skip_cache");
    }


    private void dismissPendingDialog() {
        if (pendingDialog != null)
            pendingDialog.dismiss();
        // Cleared even when already null, so the next showProgress creates a fresh dialog.
        pendingDialog = null;
    }


    /**
     * synchronized together with the submitting flag lets only the first call send a request;
     * later calls return at once until its answer arrives.
     */
    private synchronized void submitFeedback(String feedback) {
        ResponseListener listener = this::onFeedbackResult;
        if (this.submitting)
            return; //already in submit mode...

        // OK is disabled together with the flag, and onFeedbackResult turns both back.
        this.okButton.setEnabled(false);
        this.submitting = true;
        showProgress();
        AppSession.getInstance().sendFeedback(listener, this.customerId, feedback, this.category, "force_skip_cache");
    }

    private synchronized void handleError(ApiResponse response)
    {
        if ( response != null ) {
            new StringBuilder().append("handleError : +  ").append(response.getErrorMessage());
        }
        else
            Log.e("SettingsFF", "NO ERROR!");
    }

    /**
     * Returns true whatever the status; a non-OK answer is passed to handleError.
     */
    private boolean onEmailResult(ApiResponse response)
    {
        if ( response.getStatus() == ApiResponse.STATUS_OK) {
            if ( validators != null )
                AppSession.getInstance().setEmailConfirmed(true); // Email accepted!
        }
        else
            handleError(response);
        return true;
    }

    private void onDisputeDialogOk(DialogInterface dialog, int which) {
        // Runs from the success dialog's OK, so a confirmed send ends the whole activity.
        getActivity().finish();
    }

    /**
     * Closes the progress dialog, re-enables OK and ends the submit mode before the activity check,
     * so all are reset even when the fragment is detached.
     */
    private boolean onFeedbackResult(ApiResponse response)
    {
        dismissPendingDialog();
        okButton.setEnabled(true);
        this.submitting = false;

        final FragmentActivity activity = getActivity();

        if ( activity == null )
            return false;

         if ( response.isSuccess()) {
             OkDialog.showMessageWithListener(getActivity().getSupportFragmentManager(), 0, R.string.dispute_dlg_accept_message, this::onDisputeDialogOk);
         }
        else {
             // The failure message is shown only when ErrorHandler.handleError returns true.
             if ( ErrorHandler.handleError(getActivity().getSupportFragmentManager(), activity, response))
                OkDialog.showMessage(getActivity().getSupportFragmentManager(), 0, R.string.dispute_dlg_failed_message);
         }
        return true;
    }



    /**
     * Checks run in order: empty text stops at once; with an email chain, the email is validated
     * and, if valid, sent first; then the feedback must pass disputeValidator and, with a chain,
     * the email must have been sent before submitFeedback runs.
     */
    private void onOkClicked(View v) {
        boolean emailSent = false;
        if (feedbackField.getText().toString().isEmpty())
            return;
        if ( validators != null) {
            if (validators.validate(emailLayout)) {
                if ( emailLayout.getEditText() != null ) {
                    // Set only when the email both validated and had an edit text, so any other
                    // case stops the feedback below.
                    emailSent = true;
                    submitEmail(emailLayout.getEditText().getText().toString());
                }
            }
         }

        if ( validators == null ) {
            if (!disputeValidator.validate(feedbackField))
                return;
        }
        else if ( !disputeValidator.validate(feedbackField) || !emailSent) {
            // Runs the email chain once more when the email was not sent; its result is not used.
            if (!emailSent)
                validators.validate(emailLayout);
            return;
        }
        submitFeedback(feedbackField.getText().toString());
    }

    private void onCancelClicked(View v) {
        // Any exception from the back press is caught and dropped.
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        } catch (Exception ex) {

        }
    }

    private void showKeyboard() {
        KeyboardHelper.showKeyboard(getActivity(), feedbackField);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of FeedbackFragment.
     */
    public static FeedbackFragment newInstance( String customerId) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString("id", customerId);

        fragment.setArguments(args);
        return fragment;
    }

    private void showProgress()
    {
        // A pending dialog is kept as it is; with no activity none is shown and pendingDialog
        // stays null, so a later dismissPendingDialog does nothing.
        if ( pendingDialog == null ) {
            FragmentActivity activity = getActivity();
            if ( activity == null )
                return;
            pendingDialog = ProgressDialog.showProgress(getActivity().getSupportFragmentManager());
        }
    }


    public FeedbackFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_customer_feedback, container, false);
        Bundle bundle = getArguments();
        if ( bundle != null )
            customerId = bundle.getString("id", "");

        // Checks the feedback field; onOkClicked uses it whether or not email is asked for.
        disputeValidator = new EmptyFieldRule(getString(R.string.dispute_validation));
        // Email is asked for only when the feature is on and the session has no confirmed address.
        // The visibility test for emailLayout further down is the negation of this one, so the
        // layout is visible exactly when validators is set.
        if ( AppConfig.getInstance().isEmailEnabled() && !AppSession.getInstance().isEmailConfirmed()) {
            validators = new ValidatorChain();
            validators.add(new EmailValidator(getResources().getString(R.string.text_validator_invalid_email)));
            validators.add(new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty)));
        }
        else
            validators = null;

        emailLayout = view.findViewById(R.id.edFeedbackEmail);

        Spinner spinner = view.findViewById(R.id.category_spinner);
        TextView titleView =  view.findViewById(R.id.category_title);
        AppConfig appConfig = ConfigProvider.getConfig();
        if ( appConfig != null ) {
            this.categories = CategoryRepository.getCategories(appConfig,AppSession.getInstance().getLanguage());
            // With no config, no categories or just one, the spinner and its title are hidden and
            // category stays empty. With two or more, each entry shows its description and the
            // first category is preselected.
            if (this.categories != null && this.categories.size() > 1 ) {
                ArrayList<String> cats = new ArrayList<>();
                for ( HashMap<String,String> map : categories ) {
                    String description = map.get("description");
                    cats.add(description);
                }
                FragmentActivity activity = getActivity();
                // With no activity the view is returned at once, before the spinner listener and
                // buttons below are wired.
                if ( activity == null )
                    return view;
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_layout_item, cats);
                category = categories.get(0).get("category");
                spinner.setAdapter(dataAdapter);
            }
            else {
                titleView.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }

            // Set even when the spinner is hidden. position indexes categories in the same order
            // as the adapter's descriptions, so each pick maps to its category code.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {
                    HashMap<String, String> item =  categories.get(position);
                    category = item.get("category");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        if ( !AppConfig.getInstance().isEmailEnabled() || AppSession.getInstance().isEmailConfirmed() )
            emailLayout.setVisibility(View.GONE);

        feedbackField = view.findViewById(R.id.feedback);
        okButton = view.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(v -> {
            onOkClicked(v);
        });

        Button cancelButton = view.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(v -> {
            onCancelClicked(v);
        });

        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if ( feedbackField != null  )
            KeyboardHelper.hideKeyboard(getActivity(), feedbackField);
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( feedbackField != null ) {
            feedbackField.requestFocus();
            // Focus is requested at once, but the keyboard opens 500 ms later through
            // showKeyboard; onPause hides it again.
            feedbackField.postDelayed(this::showKeyboard, 500);
        }
    }
}
