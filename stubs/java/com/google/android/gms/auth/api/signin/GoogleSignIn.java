// A stand-in for GoogleSignIn of a sign-in service that is not rebuilt: signing in with Google needs
// Google Play services and Google's servers, which no run here has. Whoever plays the user (a run or
// a test) answers the sign-in intent with signInResult(email, name).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public final class GoogleSignIn {

    /** The action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_NAME = "name";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The result data of a sign-in as the given user (extras "email" and "name"). */
    public static Intent signInResult(String email, String displayName) {
        return new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_NAME, displayName);
    }

    /**
     * The account from a sign-in result; its id token is base64url(header) + "." +
     * base64url({"email":..,"name":..}) + "." (unsigned). No data or no email: fails with an
     * ApiException of status CommonStatusCodes.CANCELED.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        String name = data.getStringExtra(EXTRA_NAME);
        JsonObject payload = new JsonObject();
        payload.addProperty("email", email);
        payload.addProperty("name", name);
        String idToken = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
        return Tasks.forResult(new GoogleSignInAccount(idToken, email, name));
    }

    private static String base64Url(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
