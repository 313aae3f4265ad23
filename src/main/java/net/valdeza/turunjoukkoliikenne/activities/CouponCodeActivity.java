/*
 * Lets the consumer enter a coupon code and send it to the server as the consumer_str_coupon
 * setting. Every edit re-runs the length validator and enables the submit button only for valid
 * input. onSubmitClick either submits or, once a success has relabelled the button to back, leaves
 * the screen. onCouponResponse shows the success or failure text and re-enables the button. A
 * spinner and loading text cover the time between.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import validation.LengthInputValidator;

import app.helper.ErrorHandler;
import app.helper.KeyboardHelper;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import session.AppSession;

import net.payiq.korsisaari.R;

import shop.model.ApiResponse;

public class CouponCodeActivity extends AppCompatActivity {

    private TextInputLayout couponInputLayout;
    private EditText couponEditText;
    private TextView successText;
    private TextView failedText;
    private Button submitButton;
    private ProgressBar progressSpinner;
    private TextView loadingText;
    private LengthInputValidator couponValidator;

    private void showSuccess() {
        failedText.setVisibility(View.GONE);
        successText.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        progressSpinner.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
    }

    /**
     * The button's mode is known only from its text. After a successful submit it reads back, and
     * a click navigates away instead of submitting.
     */
    private void onSubmitClick(View v) {
        String backText = getResources().getString(R.string.nav_common_button_back);

        if (submitButton.getText().equals(backText)) {
            onBackPressed();
        } else {
            boolean ok = couponValidator.validate(couponInputLayout);
            if (ok) {
                // Perform server-side coupon code validation!
                submitCoupon(couponEditText.getText().toString());
            }
        }
    }

    /**
     * Done, Next and an Enter key-down only hide the keyboard and consume the event. They do not
     * submit the code.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
                (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
            KeyboardHelper.hideKeyboard(this, couponEditText);
            return true;
        }
        return false;
    }

    /**
     * Always returns true. Success keeps the button enabled with the back label. Failure shows the
     * failure text, enables the button for another try and also passes the response to
     * ErrorHandler.
     */
    private boolean onCouponResponse(ApiResponse response) {
        hideLoading();
        if (response.isSuccess()) {
            showSuccess();
            submitButton.setEnabled(true);
            submitButton.setText(R.string.nav_common_button_back);
        } else {
            showFailure();
            submitButton.setEnabled(true);
            ErrorHandler.handleError(getSupportFragmentManager(), this, response);

        }
        return true;
    }

    private void showFailure() {
        failedText.setVisibility(View.VISIBLE);
        successText.setVisibility(View.GONE);
    }

    private void showLoading() {
        progressSpinner.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.VISIBLE);
    }

    private void submitCoupon(String couponCode) {
        // Surrounding spaces are trimmed here, after validation has already run on the untrimmed
        // text.
        couponCode = couponCode.trim();
        // Disabled until onCouponResponse re-enables it, so the same code cannot be sent twice
        // while a request is pending.
        submitButton.setEnabled(false);
        successText.setVisibility(View.GONE);
        failedText.setVisibility(View.GONE);
        showLoading();
        AppSession.getInstance().getConsumer().updateSetting("consumer_str_coupon", couponCode, resp -> {
            return this.onCouponResponse(resp);
        });
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_code);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        // Coupon input
        couponInputLayout = findViewById(R.id.settings_coupon_textlayout);
        if (couponInputLayout.getEditText() != null) {
            couponEditText = couponInputLayout.getEditText();
        }

        // Built with the invalid-coupon message and the value 3; the same instance checks both
        // each edit and each submit click.
        couponValidator = new LengthInputValidator(getString(R.string.invalid_coupon_code), 3);

        // Success message
        successText = findViewById(R.id.settings_coupon_success_textview);

        // Waiting for loading text message
        loadingText = findViewById(R.id.wait_for_loading);
        loadingText.setVisibility(View.GONE);

        // Failure
        failedText = findViewById(R.id.settings_coupon_failed_textview);
        progressSpinner = findViewById(R.id.progressSpinner);
        progressSpinner.setVisibility(View.GONE);

        //Buttons
        submitButton = findViewById(R.id.coupon_code_button);

        // Coupon Name
        couponEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // Starts disabled; afterTextChanged enables it once the text passes the validator.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(view -> this.onSubmitClick(view));

        couponEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. Invalid input disables the button and hides an earlier
                // success message.
                boolean ok = couponValidator.validate(couponInputLayout);
                if (ok) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                    successText.setVisibility(View.GONE);
                }
            }
        });

        couponEditText.setOnEditorActionListener((v, actionId, event) -> this.onEditorAction(v, actionId, event));
    }
}
