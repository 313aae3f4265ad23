package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

/**
 * Stands in for Google's sign-in screen (play-services-auth; Google sign-in only works through
 * Google Play services on a device): the user gives the Google account's e-mail and signs in. The
 * result carries the e-mail and a new id token for the app's server client id; Back leaves the
 * sign-in with no account.
 */
public class SignInHubActivity extends Activity {
    static final String EXTRA_CLIENT_ID = "signin.client_id";
    static final String EXTRA_EMAIL = "signin.email";
    static final String EXTRA_ID_TOKEN = "signin.id_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            if (!email.getText().toString().trim().isEmpty()) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email.getText().toString().trim())
                        .putExtra(EXTRA_ID_TOKEN, getIntent().getStringExtra(EXTRA_CLIENT_ID) + ":" + UUID.randomUUID()));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }
}
