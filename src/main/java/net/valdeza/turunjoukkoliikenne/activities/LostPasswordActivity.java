/*
 * Lets the user ask for a password-reset email. onCreate builds the email validator chain,
 * pre-fills the address from the intent extras and wires the two buttons. OK runs submitForm,
 * which validates the input and then calls sendPasswordRequest; that method hides the form, shows
 * the spinner and a loading text, and hands a callback to AppSession. The callback swaps the form
 * for a result message and reuses the Cancel button as the single OK action. After a success,
 * pressing it either opens the login screen (when the "goto_login" extra was set) or returns the
 * sent address to the caller; sentEmail carries that address from the request to the click.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.NetworkPolicy;

import validation.EmailValidator;
import validation.ValidatorChain;

import validation.EmptyFieldRule;

import app.helper.ErrorHandler;
import app.helper.ImageLoader;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.payiq.korsisaari.R;

import callback.ApiResponseCallback;
import errors.LoginErrorBuilder;
import shop.model.ApiResponse;
import session.AppSession;

public class LostPasswordActivity extends AppCompatActivity 
{
	/**
	 * Visible only while a request is in flight: hidden in onCreate, shown in sendPasswordRequest,
	 * hidden again by both callback paths.
	 */
	private ProgressBar progressSpinner = null;
	private TextInputLayout emailInputLayout;
	private Button cancelButton;
	private Button okButton;

	private TextView descriptionText;
	private TextView messageText;

	/**
	 * Pre-fill value from the "email" extra; stays empty when the activity is started without
	 * extras.
	 */
	private String email = "";
	/**
	 * Set from the "goto_login" extra; it relabels OK, locks the input, and makes the success
	 * click open the login screen instead of returning a result.
	 */
	private Boolean gotoLogin = false;
	
	private ValidatorChain validator;

	/**
	 * The address actually submitted, kept so the success click can return it to the caller.
	 */
	private String sentEmail = "";
	
	@Override
	protected void attachBaseContext(Context base) 
	{
		super.attachBaseContext(LanguageHelper.applyCurrentLanguage(base));
	}

	// OnClickListener for the CANCEL button
	private void onCancelClick(View view)
	{
		navigateBack();
	}

	// OnClickListener for the OK button
	private void onOkClick(View view)
	{
		submitForm();
	}
	
	private void sendPasswordRequest(final String email)
	{
		progressSpinner.setVisibility(View.VISIBLE);
		
		// With both buttons gone the user can't submit twice or cancel mid-request;
		// showResultMessage brings Cancel back once the request ends.
		cancelButton.setVisibility(View.GONE);	// hide the button until the process has been completed
		okButton.setVisibility(View.GONE);
		emailInputLayout.setVisibility(View.GONE);
		descriptionText.setVisibility(View.GONE);
		
		showLoadingMessage(getResources().getString(R.string.app_loading));

		// Stored before the call so the success callback, which runs later, can read it.
		sentEmail = email;
		
		AppSession.getInstance().sendLostPasswordRequest(createRequestCallback(), email, null);
	}
	
	private void showLoadingMessage(String message)
	{
		messageText.setText(message);
		messageText.setVisibility(View.VISIBLE);
	}

	private void showResultMessage(String resultMessage)
	{
		showLoadingMessage(resultMessage);
		// After an error the button keeps its onCancelClick listener, so pressing it returns
		// RESULT_CANCELED; only the success path swaps in onDoneClick.
		cancelButton.setText(R.string.dlg_common_button_ok);
		cancelButton.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.GONE);
		emailInputLayout.setVisibility(View.GONE);
		descriptionText.setVisibility(View.GONE);
	}

	/**
	 * Starts AppStartActivity but doesn't finish this activity itself; onDoneClick calls finish
	 * right after.
	 */
	public synchronized void openLoginScreen()
	{
		Intent intent = new Intent(LostPasswordActivity.this, AppStartActivity.class);
		intent.putExtra("appStartActivityNextStage", 13);	// login choice stage
		intent.putExtra("loginLostPasswordUsed", true);
		startActivity(intent);
	}

	// returns the callback for the lost password request
	private ApiResponseCallback createRequestCallback()
	{
		return new ApiResponseCallback()
		{
			@Override
			public boolean onSuccess(ApiResponse result)
			{
				progressSpinner.setVisibility(View.GONE);
				
				// A response that reports failure is passed to onError, so the failure message is
				// built in one place.
				if (result.isSuccess())
				{
					String message = getResources().getString(R.string.lost_password_dlg_success_message);
					
					showResultMessage(message);
					
					cancelButton.setOnClickListener((view) -> onDoneClick(view));
					
					return true;
				}

				return onError(result);
			}

			private void onDoneClick(View view)
			{
				if (gotoLogin)
				{
					openLoginScreen();
				}
				else
				{
					// return result 
					Intent intent = new Intent();
					// The caller receives the submitted address under the "email" key together
					// with RESULT_OK.
					intent.putExtra("email", sentEmail);
					setResult(RESULT_OK, intent);
				}
				// Runs on both branches, so this screen closes after a success either way.
				finish();
			}

			@Override
			public boolean onError(ApiResponse result)
			{
				progressSpinner.setVisibility(View.GONE);
				
				String message;
				int code = result.getErrorCode();
				
				if (code == 5)	// account not found
				{
					message = getResources().getString(R.string.dlg_account_not_found_message);
				}
				else
				{
					if (code == LoginErrorBuilder.NO_NETWORK)	// bad connection
						message = getResources().getString(R.string.dlg_bad_connection_message);
					else
					{
						// Let the common error handler process other error types
						ErrorHandler.handleError(getSupportFragmentManager(), LostPasswordActivity.this, result);

						// The generic failure text is shown on the page even after ErrorHandler
						// has dealt with the error.
						message = getResources().getString(R.string.lost_password_dlg_failed_message);
					}
				}

				// All three error branches end here with the form hidden and the relabelled button
				// as the only way out.
				showResultMessage(message);
				return true;
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_lost_password);
		StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

    	// Both rules are applied to the email input layout in submitForm.
    	validator = new ValidatorChain();
		validator.add(new EmailValidator(getResources().getString(R.string.text_validator_invalid_email)));
		validator.add(new EmptyFieldRule(getResources().getString(R.string.text_validator_field_empty)));
    	
		emailInputLayout = findViewById(R.id.edEmailInput);

		ImageLoader.init(this);
		// NetworkPolicy.OFFLINE makes Picasso serve the background from its disk cache and skip
		// the network.
		ImageLoader.loadImage(this, (ImageView) findViewById(R.id.appStartBackgroundImage), "background_login", NetworkPolicy.OFFLINE);
		
		progressSpinner = findViewById(R.id.progressSpinner);
		// The spinner and the message text start hidden; only a submitted request shows them.
		progressSpinner.setVisibility(View.GONE);
		
		descriptionText = findViewById(R.id.lostPasswordDesc);

		messageText = findViewById(R.id.messageText);
		messageText.setVisibility(View.GONE);
		
		// set tap listener for the button CANCEL
		cancelButton = findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener((view) -> onCancelClick(view));
		
		// set tap listener for the button OK
		okButton = findViewById(R.id.buttonOk);
		okButton.setOnClickListener((view) -> onOkClick(view));
		
		// getExtras() is null when no extras were passed; the exception is swallowed, so email
		// stays "" and gotoLogin false.
		try
		{
			email = getIntent().getExtras().getString("email", "");
			gotoLogin = getIntent().getExtras().getBoolean("goto_login", false);
		}
		catch (Exception ex) 
		{
		}

		// The layout may have no EditText, in which case nothing is pre-filled.
		if (emailInputLayout.getEditText() != null)
			emailInputLayout.getEditText().setText(email);
		
		if (gotoLogin)
		{
			okButton.setText(R.string.relogin);
			// In this mode the address can't be changed, so the request goes to the pre-filled
			// address.
			emailInputLayout.setEnabled(false);
		}
	}
	
	public void navigateBack()
	{
		// Sets the result before the back handling finishes the activity, so the caller sees
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

    
    /**
     * These lifecycle overrides only call super.
     */
    @Override
	public void onStart()
	{
    	super.onStart();
    }
    
    @Override
	public void onResume()
    {
    	super.onResume();
    }
    
    @Override
	public void onPause()
    {
    	super.onPause();
    }

    @Override
	protected void onDestroy()
	{
	    super.onDestroy();
	}
    
    @Override
    public void onStop() 
    {
    	super.onStop();
    }
    
	/**
	 * Validates the email input and sends the lost password request.
	 */
	public void submitForm()
	{
		// Check for a valid email
		if (validator.validate(emailInputLayout))
		{
			// If validation fails or the layout has no EditText, no request is sent.
			if (emailInputLayout.getEditText() != null)
			{
				sendPasswordRequest(emailInputLayout.getEditText().getText().toString());
			}
		}
	}

}
