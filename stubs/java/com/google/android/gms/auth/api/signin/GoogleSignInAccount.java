// A stand-in for GoogleSignInAccount of a sign-in service that is not rebuilt: signing in with Google
// needs Google Play services and Google's servers, which no run here has.
package com.google.android.gms.auth.api.signin;

/** The signed-in user as told by whoever played the user, with an unsigned id token carrying them. */
public class GoogleSignInAccount {

    private final String idToken;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String idToken, String email, String displayName) {
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
