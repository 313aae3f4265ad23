/*
 * Lets the signed-in consumer change their password through the session's consumer object.
 * Accounts flagged as holding a temporary password get a variant where the old-password field is
 * hidden and sent as null. An OK click validates the fields and calls submitPassword, which locks
 * the form and shows the spinner. The server reply arrives in onPasswordChanged: success locks the
 * fields and turns the OK button into a back button, and failure goes to showPasswordError. In
 * temporary mode a success also clears the flag and restarts the app at AppStartActivity.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import validation.FieldValidator;

import app.helper.EnterKeyListener;
import app.helper.ErrorHandler;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import session.AppSession;

import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.payiq.korsisaari.R;

import shop.model.ApiResponse;

public class ChangePasswordActivity extends AppCompatActivity {

    private TextInputLayout oldPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private FieldValidator fieldValidator;
    private Button okButton;
    private TextView messageText;
    private ProgressBar progressSpinner;
    /**
     * Read from the session once in onCreate. It decides whether the old password is validated and
     * sent, and is set back to false after a successful change.
     */
    private boolean tempPasswordMode;
    /**
     * Text that onPasswordChanged puts on the OK button after a success; onOkClick compares
     * against the same resource string to switch to back navigation.
     */
    private String backLabel;

    private void submitPassword(String oldPassw, String newPassw) {
        progressSpinner.setVisibility(ProgressBar.VISIBLE);
        // Inputs stay disabled until showPasswordError re-enables them on failure; after a success
        // they stay off.
        disableInputs();
        okButton.setEnabled(false);
        // The reply is handled in onPasswordChanged, whose result (always true) is returned to the
        // consumer's callback.
        AppSession.getInstance().getConsumer().changePassword(resp -> {
            return this.onPasswordChanged(resp);
        }, oldPassw, newPassw, "force_skip_cache");
    }

    private boolean onPasswordChanged(ApiResponse response) {
        progressSpinner.setVisibility(ProgressBar.GONE);
        okButton.setEnabled(true);

        if (response.isSuccess()) {
            messageText.setText(R.string.change_password_dlg_accept_message);
            messageText.setVisibility(TextView.VISIBLE);
            oldPasswordLayout.setEnabled(false);
            newPasswordLayout.setEnabled(false);
            // The flag is cleared both in the session and locally, so onStart will no longer show
            // the temporary-password message if this activity starts again.
            if (tempPasswordMode) {
                AppSession.getInstance().getConsumer().setTemporaryPassword(false);
                tempPasswordMode = false;
                openAppStart();
            }
            // From now on the button's text equals the back string, so the next click in onOkClick
            // navigates back instead of submitting again.
            okButton.setText(backLabel);
        } else {
            showPasswordError(response);
        }
        return true;
    }

    private void onOkClick(View v) {
        String backText = getResources().getString(R.string.nav_common_button_back);

        if (okButton.getText().equals(backText)) {
            onBackPressed();
        } else {
            boolean ok = true;

            // The && chain stops at the first failure. If the old password fails validation, the
            // new field is not validated, so only the old field shows an error.
            if (!tempPasswordMode) {
                ok = ok && fieldValidator.validate(oldPasswordLayout);
            }
            ok = ok && fieldValidator.validate(newPasswordLayout);
            if (ok) {
                // In temporary mode the old password is sent as null, because its field is hidden.
                String oldPassw = !tempPasswordMode && oldPasswordLayout.getEditText() != null ? oldPasswordLayout.getEditText().getText().toString() : null;
                String newPassw = newPasswordLayout.getEditText() != null ? newPasswordLayout.getEditText().getText().toString() : null;
                messageText.setText(R.string.app_loading);
                messageText.setVisibility(TextView.VISIBLE);
                submitPassword(oldPassw, newPassw);
            }
        }
    }

    private void enableInputs() {
        oldPasswordLayout.setEnabled(true);
        newPasswordLayout.setEnabled(true);
    }

    private void disableInputs() {
        oldPasswordLayout.setEnabled(false);
        newPasswordLayout.setEnabled(false);
    }

    private void openAppStart() {
        Intent modifyIntent = new Intent(this, AppStartActivity.class);
        modifyIntent.putExtra("appStartActivityNextStage", 6);
        // NEW_TASK together with CLEAR_TASK removes the existing task, so AppStartActivity becomes
        // the new root and back navigation cannot return here.
        modifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(modifyIntent);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen language before any resources are read.
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fieldValidator = new FieldValidator(getApplicationContext().getResources());
        setContentView(R.layout.activity_change_password);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        // Password input
        oldPasswordLayout = findViewById(R.id.edOldPasswordInput);
        newPasswordLayout = findViewById(R.id.edNewPasswordInput);

        // Buttons
        backLabel = getResources().getString(R.string.nav_common_button_back);

        // Message text
        messageText = findViewById(R.id.text_message);

        // Progress
        progressSpinner = findViewById(R.id.progressSpinner);
        progressSpinner.setVisibility(View.GONE);

        tempPasswordMode = AppSession.getInstance().getConsumer().hasTemporaryPassword();

        if (tempPasswordMode) {
            oldPasswordLayout.setEnabled(false);
            oldPasswordLayout.setVisibility(View.GONE);
            oldPasswordLayout.requestFocus();
        } else {
            oldPasswordLayout.setVisibility(View.VISIBLE);
        }

        // One listener serves both the button and the Enter key on the new-password field, so both
        // paths share the same validation and back-button handling.
        View.OnClickListener okClickListener = v -> this.onOkClick(v);
        okButton = findViewById(R.id.buttonOk);
        okButton.setOnClickListener(okClickListener);

        newPasswordLayout.getEditText().setOnKeyListener(new EnterKeyListener() {
            @Override
            public void onEnterPressed(View v) {
                okClickListener.onClick(v);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start while the flag is set. After a success the flag is false, so the
        // success message is not overwritten.
        if (tempPasswordMode) {
            messageText.setText(R.string.dlg_temp_password_message);
            messageText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Inputs are re-enabled first in every branch. Code 8193 gets the invalid-password message.
     * Any other error goes to ErrorHandler first; when that returns true nothing else changes and
     * the typed text is kept. Otherwise a generic failure message appears. Both branches append
     * the retry text and empty both fields.
     */
    public void showPasswordError(ApiResponse response) {
        enableInputs();
        if (response.getErrorCode() == 8193) {
            String msg = getResources().getString(R.string.change_password_dlg_invalid_message);
            msg += " " + getResources().getString(R.string.startup_no_network_retry_button_text);
            messageText.setText(msg);
            messageText.setVisibility(TextView.VISIBLE);
            if (oldPasswordLayout.getEditText() != null) {
                oldPasswordLayout.getEditText().setText("");
            }
            if (newPasswordLayout.getEditText() != null) {
                newPasswordLayout.getEditText().setText("");
            }
        } else {
            if (ErrorHandler.handleError(getSupportFragmentManager(), this, response)) {
                return;
            }
            String msg = getResources().getString(R.string.change_password_dlg_failed_message);
            msg += " " + getResources().getString(R.string.startup_no_network_retry_button_text);
            messageText.setText(msg);
            messageText.setVisibility(TextView.VISIBLE);
            if (oldPasswordLayout.getEditText() != null) {
                oldPasswordLayout.getEditText().setText("");
            }
            if (newPasswordLayout.getEditText() != null) {
                newPasswordLayout.getEditText().setText("");
            }
        }
    }
}
