/*
 * Lets a user enter a share code, checks it with a length validator, submits it through
 * ShareableViewModel and reacts to the state LiveData that the view model publishes. One button
 * changes role with the outcome: it submits the code, after a rejected code it exits, and after
 * success it finishes the activity. onClick tells these roles apart by comparing the button's
 * current text with the matching strings. A code may arrive in the intent as "SHARECODE" and is
 * then prefilled. The stored share code is cleared on back, on success and on some failures.
 * Success sets RESULT_OK, sends a local purchase-completed broadcast and closes the screen after
 * 1.5 seconds.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.shareable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.NetworkPolicy;

import validation.LengthInputValidator;

import app.helper.ErrorHandler;
import app.helper.ImageLoader;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;
import app.helper.ToastManager;

import session.AppSession;

import errors.LoginErrorBuilder;

import net.payiq.korsisaari.R;

import shop.model.ApiResponse;

import viewmodel.ShareableViewModel;

public class ShareableActivity
        extends AppCompatActivity
{
	private ProgressBar        progressSpinner;
	private LinearLayout       textsContainer;
	private TextInputLayout    codeLayout;
	private EditText           codeInput;
	private LengthInputValidator validator;

	private Button             submitButton;
	private TextView           successView;
	private TextView           failureView;
	private TextView           loadingText;

	private ShareableViewModel       viewModel;

	/**
	 * Guards the email-verification check. As an instance field it is false on every new instance,
	 * so the check runs on each onCreate.
	 */
	private boolean emailVerifyHandled =false;
	/**
	 * getStringExtra can leave this null, which is why later uses test for null.
	 */
	private String shareCode = "";

	@Override
	protected void attachBaseContext( Context base )
	{
		// Wrapping the base context applies the app's chosen language before any resources are
		// read.
		super.attachBaseContext( LanguageHelper.applyCurrentLanguage( base ));
	}

	/***************************************************************************************************************************
	 * Override system back button to erase code from preferences.
	 **************************************************************************************************************************/
	@Override
	public void onBackPressed()
	{
		// The exit button also reaches this method, so both ways out clear the stored code.
		AppSession.getInstance().getUserData().setShareCode("");
		super.onBackPressed();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_shareable);
		StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);
		// OFFLINE makes the image loader take the background from its cache without a network
		// request.
		ImageLoader.loadImage(
				this,
				this.findViewById( R.id.ticketCodeBackgroundImage),
				"background_main",
				NetworkPolicy.OFFLINE
		);
		Intent intent = getIntent();
		if( intent != null ) {
			shareCode = intent.getStringExtra( "SHARECODE" );
		}

        validator =  new LengthInputValidator( getString(R.string.invalid_share_code), 3 );
		codeLayout          = findViewById( R.id.coupon_textlayout );
		if( codeLayout.getEditText() != null ) {
			codeInput = codeLayout.getEditText();
		}

		successView   = findViewById( R.id.code_success_textview );
		loadingText          = findViewById( R.id.wait_for_loading );

		textsContainer       = findViewById( R.id.texts );
		failureView   = findViewById( R.id.code_failed_textview );
		progressSpinner     = findViewById( R.id.progressSpinner );
		progressSpinner.setVisibility( View.GONE );
		submitButton = findViewById( R.id.submit_code_button );

		// Typed letters are turned into capitals before validation and submission.
		codeInput.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
		loadingText.setVisibility(View.GONE);
		// Submit starts disabled. Only the prefill below or the text watcher enables it.
		submitButton.setEnabled( false );

		if( !emailVerifyHandled ) {
			String pendingMessage = AppSession.getInstance().getPendingMessage();

			// Consumers whose email verification is pending can't enter a code. The message is
			// shown both as a toast and inline.
			if( !pendingMessage.isEmpty() && pendingMessage.contains("emailverify") ) {
				codeInput.setEnabled(false);
				String notVerifiedMessage = getString( R.string.common_emailverify_pending );
				showMessageDialog( notVerifiedMessage );
				showError(notVerifiedMessage);
				emailVerifyHandled = true;
			}
		} else {
			codeInput.setEnabled( true );
		}

		// A code from the intent is prefilled. Submit is enabled only if it validates and the
		// field is open to the user, who still has to press it.
		if (shareCode != null && !shareCode.isEmpty()) {
			if (codeInput != null) {
				codeInput.setText(shareCode);
				if(codeInput.isEnabled() && validator.validate(codeLayout)) {
					failureView.setVisibility(View.GONE);
					submitButton.setEnabled(true);
				}
			}
		}
		// The button text selects the action, so any code that changes the text also changes what
		// a click does.
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public synchronized void onClick( View view ) {
				String showTicket = getResources().getString(R.string.show_ticket);
				if (submitButton.getText().equals(showTicket)) {
					finish();
				} else if (submitButton.getText().equals(getResources().getString(R.string.dlg_exit_title))) {
					onBackPressed();
				} else {
					// A valid code hides the old error and shows progress before the view model is
					// called. The result returns through onStateChanged.
					if (validator.validate(codeLayout)) {
						failureView.setVisibility(View.GONE);
						showProgress();
						viewModel.submitShareCode(codeInput.getText().toString());
					}
				}
			}
		});

		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) { }

			@Override
			public void afterTextChanged( Editable s ) {
				// Each edit re-validates the code. A valid code restores the fetch label, which
				// also turns an exit button back into a submit button.
				if (validator.validate(codeLayout)) {
					submitButton.setEnabled( true );
					submitButton.setText(R.string.share_code_fetch_ticket);
				} else {
					submitButton.setEnabled( false );
					successView.setVisibility( View.GONE );
				}
			}
		});

		viewModel = new ViewModelProvider( this).get( ShareableViewModel.class );
		// With this activity as owner, LiveData delivers states only while the activity is started
		// and delivers the latest value again to a new observer.
		viewModel.getState().observe(this, this::onStateChanged);

		// Cancelled is the default result. Only the success state changes it.
		setResult( Activity.RESULT_CANCELED );
	}

	/**
	 * The passed value is ignored, because updateState reads the current value itself.
	 */
	private void onStateChanged(Integer state) {
		updateState();
	}

	private void updateState() {
		hideProgress();
		Integer state = viewModel.getState().getValue();
		if( state == null )
			return;

		switch (state ) {
			// State -1 re-enables the field. Error code 1 shows the web page error string and
			// keeps submit available. Any other error is turned into text by ErrorHandler and is
			// also passed to it for further handling.
			case ( -1 ):
				ApiResponse response = viewModel.getResponse();
				hideProgress();
				codeInput.setEnabled( true );
				if(response != null) {
					if (response.getErrorCode() == 1) {
						String errorMessage = "";
						Log.e("ShareableAct", "onComplete. no net");
						errorMessage = getResources().getString(R.string.web_page_error);
						submitButton.setEnabled(true);
						submitButton.setText(R.string.share_code_fetch_ticket);
						showError(errorMessage);
						if (shareCode != null && !shareCode.isEmpty()) {
							AppSession.getInstance().getUserData().setShareCode("");
						}
					} else {
						// Check if other error occurred and show that error.
						String errorMessage = ErrorHandler.getErrorMessage(response.getError(), this);
						if (!(errorMessage == null || errorMessage.isEmpty())) {
							showError(errorMessage);

						} else {
							showError("");
						}
						ErrorHandler.handleError(getSupportFragmentManager(), this, response);
					}
				}
				break;
			// In state -2, error code 2118 shows the API error's own message, and other codes go
			// through ErrorHandler. This branch ends with the button relabelled as exit, so the
			// next click leaves through onBackPressed.
			case ( -2 ):
				submitButton.setText(R.string.invalid_share_code);
				response = viewModel.getResponse();
				LoginErrorBuilder.ApiError error = response.getError();
				hideProgress();
				String errorMessage = null;
				if( response.getErrorCode() == 2118) {
					errorMessage = error.getMessage();

				} else {
					errorMessage = ErrorHandler.getErrorMessage(error, this);
				}

				if (errorMessage == null || errorMessage.isEmpty()) {
					showError("");
				} else {
					showError(errorMessage);
				}
				if (shareCode != null && !shareCode.isEmpty()) {
					AppSession.getInstance().getUserData().setShareCode("");
				}

				codeInput.setEnabled( true );
				submitButton.setEnabled(true);
				// Exit button
				submitButton.setText(R.string.dlg_exit_title);
				break;
			// State 3 locks the field and shows progress while the request runs.
			case 3:
				failureView.setVisibility( View.GONE );
				if( codeInput != null)
					codeInput.setEnabled( false );
				showProgress();
				break;
			// State 4 marks success. The button becomes "show ticket", which finishes the activity
			// when pressed.
			case 4:
				hideProgress();
				showSuccess();
				this.setResult( Activity.RESULT_OK );
				submitButton.setEnabled( true );
				submitButton.setText( R.string.show_ticket );
				// With a code from the intent, the explanatory texts are hidden. With a typed
				// code, they stay visible.
				if (shareCode != null) {
					if (!shareCode.isEmpty()) {
						AppSession.getInstance().getUserData().setShareCode("");
						textsContainer.setVisibility(View.GONE);
					} else {
						textsContainer.setVisibility( View.VISIBLE );
					}
				}
				Intent purchaseIntent = new Intent( "WebShopFragment.ACTION_ON_PURCHASE_COMPLETED");
				purchaseIntent.putExtra("WebShopFragment.PURCHASE_INTENT_ID",
						"WebShopFragment.PURCHASE_ID");

				// The broadcast is sent through the session's context with LocalBroadcastManager,
				// so only receivers inside the app get it.
				LocalBroadcastManager.getInstance( AppSession.getInstance().getContext() ).sendBroadcast( purchaseIntent );
				codeInput.setEnabled( true );

				// finish runs 1500 ms later on the main thread, so the success message stays
				// visible until then.
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					finish();
				}, 1500);

				break;
			default:
				break;
		}
	}

	private void showError( String errorMessage )
	{
		if( errorMessage == null || errorMessage.isEmpty() ) {
			// Never show an empty error message.
			failureView.setText( R.string.invalid_share_code );
		} else {
			failureView.setText( errorMessage );
		}
		failureView.setVisibility( View.VISIBLE);
		successView.setVisibility( View.GONE );
	}

	private void showSuccess()
	{
		failureView.setVisibility( View.GONE );
		successView.setVisibility( View.VISIBLE );
	}

	private void hideProgress() {
		progressSpinner.setVisibility( View.GONE );
		loadingText.setVisibility(View.GONE);
	}

	private void showProgress() {
		progressSpinner.setVisibility( View.VISIBLE );
		loadingText.setVisibility(View.VISIBLE);
	}

	public void showMessageDialog(String messageToShow) {

		ToastManager.getInstance().show(this, messageToShow, -1, -1);

	}
}
