/*
 * Acts as the launch screen and the login flow. With a saved session it goes straight to the home
 * screen without inflating its own layout. Otherwise a tap starts Google sign-in through an
 * activity result launcher; the returned id token is posted to the backend, whose answer either
 * stores the access and refresh tokens and opens home, or, for an unknown account, forwards email,
 * name and the id token to profile setup.
 */
package com.example.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.frontend.models.AuthResponse;
import com.example.frontend.models.GoogleAuthToken;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launcher. A saved session goes straight to HomeActivity; otherwise Google sign-in, whose id token
 * the backend exchanges for tokens (known user) or answers with isNewUser (profile setup).
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private GoogleSignInClient googleSignInClient;

    /**
     * Registered as a field initialiser because an activity result launcher has to be registered
     * before the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                try {
                    // getResult throws ApiException when sign-in is cancelled or fails, so both
                    // end in the catch below with a toast.
                    GoogleSignInAccount account = GoogleSignIn
                            .getSignedInAccountFromIntent(result.getData())
                            .getResult(ApiException.class);
                    loginWithBackend(account.getIdToken());
                } catch (ApiException e) {
                    Log.w(TAG, "Google sign-in failed: " + e.getStatusCode());
                    Toast.makeText(this, "Google sign-in failed", Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiClient.init(this);
        // Channels are created at every launch, before either branch of the session check.
        NotificationHelper.createChannels(this);

        // A stored session skips the login layout entirely; returning right after openHome keeps
        // the sign-in client from being built.
        if (ApiClient.isLoggedIn()) {
            openHome();
            return;
        }

        setContentView(R.layout.activity_main);
        // requestIdToken with the backend's client id is what makes the signed-in account carry
        // the id token sent to the backend.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(BuildConfig.GOOGLE_CLIENT_ID)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        findViewById(R.id.login_button).setOnClickListener(
                v -> signInLauncher.launch(googleSignInClient.getSignInIntent()));
    }

    private void loginWithBackend(String idToken) {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.loginWithGoogle(new GoogleAuthToken(idToken)).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // The activity may have closed while the request was running; then the result is
                // dropped without any toast or navigation.
                if (isDestroyed() || isFinishing()) return;
                AuthResponse auth = response.body();
                // An error status or empty body shows the status in the toast, for example "Login
                // failed (401)".
                if (!response.isSuccessful() || auth == null) {
                    Toast.makeText(MainActivity.this, "Login failed (" + response.code() + ")",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // For a new user no tokens are stored and this screen is not finished, so backing
                // out of profile setup returns to the login button.
                if (auth.isNewUser()) {
                    // A new user sets up a profile first; the id token is sent again at registration.
                    Intent intent = new Intent(MainActivity.this, ProfileSetupActivity.class);
                    intent.putExtra("email", auth.getEmail());
                    intent.putExtra("full_name", auth.getFullName());
                    intent.putExtra("id_token", idToken);
                    startActivity(intent);
                } else {
                    // The session is stored before the home screen starts, since that screen uses
                    // ApiClient right away.
                    ApiClient.setAuthToken(auth.getAccess(), auth.getRefresh());
                    openHome();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                // The failure is logged even when the activity is gone; only the toast depends on
                // the activity still being alive.
                Log.e(TAG, "Network error during login", t);
                if (isDestroyed() || isFinishing()) return;
                Toast.makeText(MainActivity.this, "Network error. Please try again.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes the login screen from the back stack, so back from home
        // leaves the app instead of returning here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
