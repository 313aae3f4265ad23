/*
 * Shows the signed-in consumer's login, phone number and consumer number, all read from the
 * AppSession consumer, and offers a phone change screen and an account deletion dialog. onCreate
 * binds the views and hides the consumer number rows. onResume then calls refreshUserInfo, which
 * rereads the session every time, so a number changed on the phone change screen appears once this
 * screen resumes. A flag set at launch and cleared by the result callback keeps the phone change
 * screen from being started twice.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import dialog.DeleteAccountDialog;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import session.AppSession;

import net.valdeza.turunjoukkoliikenne.activities.ui.phonechange.PhoneChangeActivity;
import net.payiq.korsisaari.R;

public class SettingsUserInfoActivity extends AppCompatActivity {

    private TextView userLoginView;
    private TextView phoneNumberView;
    private TextView consumerNumberView;
    private TextView consumerNumberHeadingView;
    private TextView phoneEditIcon = null;
    /**
     * True from the launch of the phone change screen until its result arrives; any result code
     * clears it.
     */
    private boolean phoneChangeLaunched = false;
    private final ActivityResultLauncher<Intent> phoneChangeLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPhoneChangeResult);

    /**
     * The heading and the value stay hidden, as onCreate left them, when the number is null or
     * empty; nothing here hides them again once they are shown.
     */
    private void loadConsumerNumber(){
        String consumerNumber = AppSession.getInstance().getConsumer().getConsumerNumber();
        if (consumerNumber != null && consumerNumber.length() > 0) {
            consumerNumberView.setText(consumerNumber);
            consumerNumberHeadingView.setVisibility(View.VISIBLE);
            consumerNumberView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only releases the launch guard; the new phone number is read in refreshUserInfo when
     * onResume runs after returning.
     */
    private void onPhoneChangeResult(ActivityResult result){
        phoneChangeLaunched = false;
    }

    private void onDeleteAccountClick(View v){
        showDeleteAccountDialog();
    }

    private void onPhoneEditClick(View v){
        // Guards against launching the phone change screen twice
        if (!phoneChangeLaunched){
            phoneChangeLaunched = true;
            Intent intent = new Intent(this, PhoneChangeActivity.class);
            phoneChangeLauncher.launch(intent);
        }
    }
    private void showDeleteAccountDialog(){
        new DeleteAccountDialog().show(getSupportFragmentManager(), null);
    }

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    /**
     * The label reads "add" when the session phone is empty and "change" otherwise, so phone ""
     * gives add_button_text. The click listener is attached here rather than in onCreate, so the
     * icon responds only after the first onResume.
     */
    public void refreshUserInfo(){
        if (this.phoneEditIcon.getText() != null){
            if (AppSession.getInstance().getConsumer().getSessionState().getPhone().isEmpty()){
                this.phoneEditIcon.setText(R.string.add_button_text);
            }else{
                this.phoneEditIcon.setText(R.string.button_change);
            }
            this.phoneEditIcon.setOnClickListener(this::onPhoneEditClick);
        }
        this.userLoginView.setText(AppSession.getInstance().getConsumer().getSessionState().getLogin());
        this.phoneNumberView.setText(AppSession.getInstance().getConsumer().getSessionState().getPhone());
        loadConsumerNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_user_info);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);
        userLoginView = findViewById(R.id.settings_user_login_edit);
        phoneNumberView = findViewById(R.id.settings_phone_number_edit);
        consumerNumberView = findViewById(R.id.consumer_number);
        consumerNumberHeadingView = findViewById(R.id.consumer_number_heading);
        findViewById(R.id.btnDeleteAccount).setOnClickListener(this::onDeleteAccountClick);

        // The number is display only; changes go through the phone change screen.
        phoneNumberView.setEnabled(false);
        consumerNumberHeadingView.setVisibility(View.GONE);
        consumerNumberView.setVisibility(View.GONE);

        this.phoneEditIcon = findViewById(R.id.phone_edit_icon);
        if (AppSession.getInstance().getConsumer().getSessionState().getPhone().isEmpty()){
            this.phoneEditIcon.setText(R.string.add_button_text);
        }else{
            this.phoneEditIcon.setText(R.string.button_change);
        }

        TextView tv = findViewById(R.id.titleIdentifiers);
        // setAccessibilityHeading exists only from API 28 (P), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            tv.setAccessibilityHeading(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

}
