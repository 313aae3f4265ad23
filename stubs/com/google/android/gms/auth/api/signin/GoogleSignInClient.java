package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

/**
 * Stands in for Google sign-in's client (play-services-auth; Google sign-in only works through
 * Google Play services on a device): its sign-in intent opens the stand-in's SignInHubActivity.
 */
public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class).putExtra(SignInHubActivity.EXTRA_CLIENT_ID, options.serverClientId);
    }
}
