/*
 * Offers at most two feedback paths and a cancel button. The web path exists only when the intent
 * carries a non-empty ext_url. Either choice starts the feedback screen and closes this one.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.LanguageHelper;

import net.payiq.korsisaari.R;

/**
 * Lets the user choose where to give feedback: on the operator's web form (ext_url, named by
 * ext_description) or on the app's own form. Either opens CustomerFeedbackActivity in place of
 * this screen.
 */
public class CustomerMultiFeedbackActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so that this screen's layout and strings use the app's
        // chosen language.
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_multi_feedback);

        String url = getIntent().getStringExtra("ext_url");
        Button webButton = findViewById(R.id.feedback_web_button);
        // A missing or empty url hides the web button, leaving only the app's form and cancel.
        if (url == null || url.isEmpty()) {
            webButton.setVisibility(View.GONE);
        } else {
            webButton.setText(getIntent().getStringExtra("ext_description"));
            webButton.setOnClickListener(v -> openFeedback(url));
        }
        findViewById(R.id.feedback_app_button).setOnClickListener(v -> openFeedback(null));
        findViewById(R.id.buttonCancel).setOnClickListener(v -> finish());
    }

    private void openFeedback(String url) {
        Intent intent = new Intent(this, CustomerFeedbackActivity.class);
        // Only the web choice adds ext_url; the app choice leaves the extra absent rather than
        // empty.
        if (url != null) {
            intent.putExtra("ext_url", url);
        }
        startActivity(intent);
        // Finishing after the start takes this chooser off the back stack, so leaving the feedback
        // screen returns to whoever opened the chooser.
        finish();
    }
}
