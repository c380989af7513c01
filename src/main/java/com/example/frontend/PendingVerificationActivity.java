/*
 * Takes the profile details handed over in the launching Intent, checks them against the email's
 * local part in timed, animated steps, then posts a multipart registration request and opens the
 * home screen once it succeeds. A main-thread Handler sequences the work: onCreate schedules
 * startVerification, which runs the name and registration-number checks after a further delay,
 * marks step 3 and calls submitRegistration. The Retrofit callback stores the returned tokens
 * through ApiClient, shows the success state and later replaces the task with HomeActivity. Every
 * failure path goes through showFailureDialog, which either finishes back to the previous screen
 * or calls clearAllAndRestart to log out, wipe local tables, sign out of Google and relaunch
 * MainActivity.
 */
package com.example.frontend;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.models.AuthResponse;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shown after profile setup is complete.
 * <p>
 * Step 1: Check details (reg number, full name)
 * Step 2: Verify with email (derive name+regno from VIT Bhopal email)
 * Step 3: Complete setup (backend call)
 */
public class PendingVerificationActivity extends AppCompatActivity {

    private static final String TAG = "PendingVerification";

    /**
     * Created in onCreate before any step is scheduled; submitRegistration is its only user.
     */
    private ApiService apiService;
    /**
     * Bound to the main looper, so each delayed step and the final navigation run on the UI thread
     * and can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ProgressBar progressSpinner;
    private ImageView ivSuccessIcon;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvStep1;
    private TextView tvStep2;
    private TextView tvStep3;

    /**
     * Filled once by extractIntentData and read by the later steps; any of them is null when its
     * extra is absent, but only email and googleIdToken are required before verification starts.
     */
    private String email;
    private String fullName;
    private String regNo;
    private String gender;
    private String branch;
    private String state;
    private String city;
    private String googleIdToken;
    /**
     * Stays null without a "profile_pic_uri" extra, and then no picture part is built.
     */
    private Uri profilePicUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_verification);

        apiService = ApiClient.getClient().create(ApiService.class);
        initViews();
        // Must run before the null check below, because it is what fills email and googleIdToken.
        extractIntentData();

        // Validate we have the required extras
        if (email == null || googleIdToken == null) {
            // Missing data recovery — show error dialog
            showLegacyFallback();
            return;
        }

        // The early return above means no step is ever scheduled when the required extras are
        // missing.
        handler.postDelayed(this::startVerification, 500);
    }

    /**
     * Fallback for missing intent data.
     */
    private void showLegacyFallback() {
        // Hides the spinner and all three step rows so that only the re-verification message
        // remains visible.
        progressSpinner.setVisibility(View.GONE);
        tvTitle.setText("Verification Required");
        tvSubtitle.setText("Your account needs to be re-verified with our new system.\n"
                + "Please logout and sign in again to complete verification.");

        tvStep1.setVisibility(View.GONE);
        tvStep2.setVisibility(View.GONE);
        tvStep3.setVisibility(View.GONE);

        // The dialog cannot be dismissed by back or an outside tap; its single button is the only
        // way out, and it wipes the session and restarts at MainActivity.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Re-Verification Needed")
                .setMessage("We've updated our verification system. "
                        + "Please logout and create your account again to get instantly verified.")
                .setCancelable(false)
                .setPositiveButton("Logout & Restart", (d, w) -> {
                    d.dismiss();
                    clearAllAndRestart();
                })
                .show();
    }

    private void initViews() {
        progressSpinner = findViewById(R.id.progress_spinner);
        ivSuccessIcon = findViewById(R.id.iv_success_icon);
        tvTitle = findViewById(R.id.tv_verify_title);
        tvSubtitle = findViewById(R.id.tv_verify_subtitle);
        tvStep1 = findViewById(R.id.tv_step_1);
        tvStep2 = findViewById(R.id.tv_step_2);
        tvStep3 = findViewById(R.id.tv_step_3);
    }

    /**
     * The keys read here must match the ones written by
     * ProfileSetupActivity.navigateToPendingVerification.
     */
    private void extractIntentData() {
        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        fullName = intent.getStringExtra("full_name");
        regNo = intent.getStringExtra("reg_no");
        gender = intent.getStringExtra("gender");
        branch = intent.getStringExtra("branch");
        state = intent.getStringExtra("state");
        city = intent.getStringExtra("city");
        googleIdToken = intent.getStringExtra("id_token");

        String uriStr = intent.getStringExtra("profile_pic_uri");
        if (uriStr != null) {
            // The URI travels as a string extra and is parsed back here.
            profilePicUri = Uri.parse(uriStr);
        }
    }

    // ══════════════════════════════════════════════════════════
    // Verification steps
    // ══════════════════════════════════════════════════════════

    private void startVerification() {
        // Step 1: Check details
        updateStep(1);

        // Email checks run after a 1500 ms pause, on the main thread.
        handler.postDelayed(() -> {
            // Step 2: Verify with email
            updateStep(2);

            // onCreate has already rejected a null email; an email without "@" is caught here
            // instead.
            if (email == null || !email.contains("@")) {
                showFailureDialog("Invalid email address. Please go back and sign in again.");
                return;
            }

            // Extract name and reg no from email (firstname.regno@...)
            String localPart = email.split("@")[0];
            // The dot is escaped because split takes a regex; for example, local part "alex.ab123"
            // gives ["alex", "ab123"].
            String[] parts = localPart.split("\\.");

            // A local part with no dot yields a single element and fails here.
            if (parts.length < 2) {
                showFailureDialog("Your email format is not recognized. "
                        + "Expected format: firstname.regno@vitbhopal.ac.in");
                return;
            }

            String emailFirstName = parts[0];
            // Only the first and last segments are used, so "alex.m.ab123" gives first name "alex"
            // and registration number "ab123", and the middle segment is ignored.
            String emailRegNo = parts[parts.length - 1];

            // Check 1: Registration number must match email
            String enteredRegNo = regNo != null ? regNo.trim() : "";
            // The comparison ignores case, so an entered "AB123" matches "ab123" in the email; a
            // null regNo is compared as an empty string.
            if (!emailRegNo.equalsIgnoreCase(enteredRegNo)) {
                Log.d(TAG, "Reg no mismatch: email=" + emailRegNo
                        + " entered=" + enteredRegNo);
                showFailureDialog("The registration number you entered ("
                        + enteredRegNo + ") does not match your email ("
                        + emailRegNo.toUpperCase() + ").\n\n"
                        + "Please make sure your registration number matches "
                        + "the one in your VIT Bhopal email address.");
                return;
            }

            // Check 2: First name must match email
            String enteredFirstName = "";
            if (fullName != null && !fullName.trim().isEmpty()) {
                // Only the first whitespace-separated token counts, so "Alex Kumar" becomes
                // "Alex", which matches "alex" case-insensitively.
                enteredFirstName = fullName.trim().split("\\s+")[0];
            }

            if (!emailFirstName.equalsIgnoreCase(enteredFirstName)) {
                Log.d(TAG, "Name mismatch: email=" + emailFirstName
                        + " entered=" + enteredFirstName);
                showFailureDialog("The first name you entered (\""
                        + enteredFirstName + "\") does not match "
                        + "your email (\"" + emailFirstName + "\").\n\n"
                        + "Please ensure your first name matches "
                        + "the one in your VIT Bhopal email address.");
                return;
            }

            Log.d(TAG, "Email verification passed: name="
                    + emailFirstName + " regNo=" + emailRegNo);

            // Both checks passed — proceed
            updateStep(3);
            submitRegistration();

        }, 1500);
    }

    /**
     * Steps are cumulative: each call re-applies every lower step, and step 3 is also what turns
     * step 2 from pending into done.
     */
    private void updateStep(int currentStep) {
        if (currentStep >= 1) {
            tvStep1.setText("✅  Checking your details...");
            tvStep1.setTextColor(getColor(R.color.lyt_text_primary));
        }
        if (currentStep >= 2) {
            tvStep2.setText("⏳  Verifying with email...");
            tvStep2.setTextColor(getColor(R.color.lyt_text_secondary));
        }
        if (currentStep >= 3) {
            tvStep2.setText("✅  Verifying with email...");
            tvStep2.setTextColor(getColor(R.color.lyt_text_primary));
            tvStep3.setText("⏳  Completing setup...");
            tvStep3.setTextColor(getColor(R.color.lyt_text_secondary));
        }
    }

    /**
     * Final UI state before the delayed jump to the home screen.
     */
    private void showSuccess() {
        progressSpinner.setVisibility(View.GONE);
        ivSuccessIcon.setVisibility(View.VISIBLE);
        tvTitle.setText("Verification Successful! 🎉");
        tvSubtitle.setText("Welcome to LYT! Redirecting...");
        tvStep3.setText("✅  Completing setup...");
        tvStep3.setTextColor(getColor(R.color.lyt_text_primary));
    }

    // ══════════════════════════════════════════════════════════
    // API submission
    // ══════════════════════════════════════════════════════════

    private void submitRegistration() {
        // Every form field is sent as a text/plain part. Branch, state and city become "" when
        // null; the token, registration number, name and gender are passed as they are.
        RequestBody rbIdToken = RequestBody.create(
                MediaType.parse("text/plain"), googleIdToken);
        RequestBody rbRegNo = RequestBody.create(
                MediaType.parse("text/plain"), regNo);
        RequestBody rbFullName = RequestBody.create(
                MediaType.parse("text/plain"), fullName);
        RequestBody rbGender = RequestBody.create(
                MediaType.parse("text/plain"), gender);
        RequestBody rbBranch = RequestBody.create(
                MediaType.parse("text/plain"),
                branch != null ? branch : "");
        RequestBody rbState = RequestBody.create(
                MediaType.parse("text/plain"),
                state != null ? state : "");
        RequestBody rbCity = RequestBody.create(
                MediaType.parse("text/plain"),
                city != null ? city : "");
        // Always "true", because the previous screen starts this activity only from the terms
        // dialog's agree button.
        RequestBody rbAcceptedTerms = RequestBody.create(
                MediaType.parse("text/plain"), "true");

        // Stays null when no URI was given or when prepareFilePart fails, and registerUser is then
        // called with a null part.
        MultipartBody.Part picPart = null;
        if (profilePicUri != null) {
            picPart = prepareFilePart("profile_pic", profilePicUri);
        }

        apiService.registerUser(
                rbIdToken, rbRegNo, rbFullName, rbGender,
                rbBranch, rbState, rbCity, rbAcceptedTerms,
                picPart
        ).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call,
                    Response<AuthResponse> response) {
                // Retrofit delivers this callback on the main thread; the guard keeps a late
                // response from updating views of an activity that is already going away.
                if (isDestroyed() || isFinishing())
                    return;

                if (response.isSuccessful() && response.body() != null) {
                    AuthResponse auth = response.body();
                    // Tokens are stored before the success screen and the navigation that follows
                    // it.
                    ApiClient.setAuthToken(auth.getAccess(), auth.getRefresh());

                    showSuccess();
                    handler.postDelayed(() -> {
                        Intent intent = new Intent(PendingVerificationActivity.this,
                                HomeActivity.class);
                        // Clearing the task means Back from the home screen cannot return to this
                        // screen or to the setup form.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }, 1500);
                } else {
                    Log.e(TAG, "Registration failed: " + response.code());
                    try {
                        // The error body can be read only once; if reading it throws, a generic
                        // message is shown instead.
                        String err = response.errorBody() != null
                                ? response.errorBody().string()
                                : "Unknown error";
                        Log.e(TAG, "Error body: " + err);
                        showFailureDialog("Registration failed: " + err);
                    } catch (IOException e) {
                        showFailureDialog("Registration failed. Please try again.");
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                if (isDestroyed() || isFinishing())
                    return;
                Log.e(TAG, "Network error during registration", t);
                showFailureDialog("Network error. "
                        + "Please check your internet connection and try again.");
            }
        });
    }

    // ── Failure handling ─────────────────────────────────────

    private void showFailureDialog(String message) {
        // Skips building a dialog when the activity is already destroyed or finishing, which can
        // happen with late callbacks.
        if (isDestroyed() || isFinishing())
            return;

        progressSpinner.setVisibility(View.GONE);
        tvTitle.setText("Verification Failed");
        tvSubtitle.setText("");

        new MaterialAlertDialogBuilder(this)
                .setTitle("Verification Failed ❌")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Try Again", (d, w) -> {
                    // Finishing returns to ProfileSetupActivity, which stays on the back stack
                    // with its form intact.
                    d.dismiss();
                    finish();
                })
                .setNegativeButton("Start Over", (d, w) -> {
                    d.dismiss();
                    clearAllAndRestart();
                })
                .show();
    }

    private void clearAllAndRestart() {
        ApiClient.logout();
        // The table wipe runs on a one-off background thread so that it stays off the UI thread;
        // navigation below does not wait for it.
        ExecutorService clearExecutor = Executors.newSingleThreadExecutor();
        clearExecutor.execute(() -> AppDatabase.getInstance(this).clearAllTables());
        // The thread ends once the clear is done.
        clearExecutor.shutdown();

        GoogleSignInClient gsc = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN).build());
        // addOnCompleteListener fires whether sign-out succeeds or fails, so the restart happens
        // in both cases.
        gsc.signOut().addOnCompleteListener(this, task -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    // ── File helpers ─────────────────────────────────────────

    private MultipartBody.Part prepareFilePart(String partName, Uri fileUri) {
        // The stream is closed by try-with-resources; a null stream means there is no picture
        // part.
        try (InputStream inputStream = getContentResolver().openInputStream(fileUri)) {
            if (inputStream == null)
                return null;

            String fileName = getFileName(fileUri);
            // Only the last part of the provider's display name, so the copy stays in the cache
            // directory.
            File file = new File(getCacheDir(), new File(fileName).getName());
            // Copies the content into the cache file in 4096-byte chunks, overwriting any existing
            // file with the same name.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            String mimeType = getContentResolver().getType(fileUri);
            // Falls back to image/jpeg when the resolver reports no type.
            if (mimeType == null)
                mimeType = "image/jpeg";

            RequestBody requestFile = RequestBody.create(
                    MediaType.parse(mimeType), file);
            // The multipart filename is the full display name, not the trimmed name used for the
            // cache copy.
            return MultipartBody.Part.createFormData(partName, fileName, requestFile);
        } catch (Exception e) {
            Log.e(TAG, "Error preparing file part: " + partName, e);
            return null;
        }
    }

    private String getFileName(Uri uri) {
        // Default name built from the current time, for example "upload_1000.jpg" at millisecond
        // 1000; it is replaced only for content URIs whose query returns a row with a DISPLAY_NAME
        // column.
        String result = "upload_" + System.currentTimeMillis() + ".jpg";
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex(
                                android.provider.OpenableColumns.DISPLAY_NAME);
                        if (idx >= 0)
                            result = cursor.getString(idx);
                    }
                } finally {
                    // The finally block closes the cursor even if the column lookup throws.
                    cursor.close();
                }
            }
        }
        return result;
    }
}
