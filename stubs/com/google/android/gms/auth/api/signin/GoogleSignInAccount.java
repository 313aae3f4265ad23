package com.google.android.gms.auth.api.signin;

/**
 * Stands in for Google sign-in's account (play-services-auth). Google sign-in only works through
 * Google Play services on a device; this plain class carries what the app takes from a signed-in
 * account: the e-mail and the id token it sends to its server.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    public GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
