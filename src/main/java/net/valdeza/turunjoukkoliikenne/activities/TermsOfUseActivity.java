/*
 * Shows the terms of use in a LicenseFragment that loads the "license" command for the default
 * language, and returns RESULT_OK or RESULT_CANCELED to the caller from its two buttons. Listener
 * callbacks from the fragment set licenseLoaded, and the agree checkbox can enable the OK button
 * only after that. onStart then adjusts the controls by connection state: offline disables OK and
 * hides the checkbox and text, while online hides the text, cancel and OK and leaves the box
 * checked and disabled.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragment.BaseWebFragment;

import app.helper.DefaultLanguage;
import app.helper.LanguageHelper;
import app.helper.StatusBarColorHelper;

import session.AppSession;

import net.payiq.korsisaari.R;

public class TermsOfUseActivity extends AppCompatActivity {

    private Button okButton;
    private Button cancelButton;
    private CheckBox agreeCheckBox;
    private TextView termsTextView;
    /**
     * Set true by a successful license load and false by a load error.
     */
    private boolean licenseLoaded = false;


    /**
     * Before the license has loaded, checkbox changes leave the OK button as it is.
     */
    private void onAgreeCheckedChanged(CompoundButton view, boolean checked){
        if (licenseLoaded){
            okButton.setEnabled(checked);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    static public class LicenseFragment extends BaseWebFragment {

        @Override
        public boolean handleUrl(String url) {
            // URLs containing "hsl.fi" open in an external viewer and return true as handled; null
            // and all other URLs return false.
            if(url != null && url.contains("hsl.fi")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            return false;
        }
    }


    BaseWebFragment.Listener createLicenseListener(){
        return new BaseWebFragment.Listener(){
            @Override
            public void onLicenseLoaded(int length) {
                agreeCheckBox.setVisibility(View.VISIBLE);
                licenseLoaded = true;
                agreeCheckBox.setEnabled(false);
                agreeCheckBox.setChecked(true);
            }

            @Override
            public void onLicenseError(int code) {
                licenseLoaded = false;
                agreeCheckBox.setEnabled(false);
            }
        };
    }


    public void onCancelClick(View view){
        // An empty Intent goes back with the result code so the caller's result callback receives
        // data that is not null.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }


    public void onOkClick(View view){
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_terms);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);
        okButton = (Button) findViewById(R.id.btnOk);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        termsTextView = (TextView) findViewById(R.id.termsText);

        termsTextView.setText(getString(R.string.accept_terms_of_use));

        agreeCheckBox = (CheckBox) findViewById(R.id.cbAgree);
        agreeCheckBox.setEnabled(false);
        agreeCheckBox.setOnCheckedChangeListener(this::onAgreeCheckedChanged);

        // Russian uses its own checkbox label; other languages keep the one from the layout.
        if (AppSession.getInstance().getLanguage().equals("ru")){
            agreeCheckBox.setText(R.string.loan_cb_agree);
        }

        LicenseFragment licenseFragment = new LicenseFragment();
        Bundle args = new Bundle();
        String currentLanguage = DefaultLanguage.getDefaultLanguage();

        args.putString("command", "license");
        args.putString("command_params", currentLanguage);
        args.putBoolean("set_user_login", false);
        licenseFragment.setArguments(args);
        // The listener is set before the transaction is committed, so it is in place before the
        // fragment can report a load.
        licenseFragment.setListener(createLicenseListener());

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.container, licenseFragment, "termsActivity");
        transaction.commit();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start, after onCreate, so these visibility settings override the layout
        // defaults each time the screen comes back.
        if (!AppSession.getInstance().isConnected()){
            okButton.setEnabled(false);
            agreeCheckBox.setVisibility(View.GONE);
            termsTextView.setVisibility(View.GONE);
        }else {
            termsTextView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            agreeCheckBox.setChecked(true);
            agreeCheckBox.setEnabled(false);
            okButton.setVisibility(View.GONE);
        }
    }

}
