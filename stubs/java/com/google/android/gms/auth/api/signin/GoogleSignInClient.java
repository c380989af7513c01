// A stand-in for GoogleSignInClient of a sign-in service that is not rebuilt: signing in with Google
// needs Google Play services and Google's servers, which no run here has.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Hands out the sign-in intent (answered by GoogleSignIn.signInResult) and signs out. */
public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /** An Intent with action GoogleSignIn.ACTION_SIGN_IN and no target; no activity handles it here. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** Nothing is kept between sign-ins, so this completes successfully at once. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
