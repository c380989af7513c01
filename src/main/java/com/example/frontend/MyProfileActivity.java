package com.example.frontend;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.entity.UserProfileEntity;
import com.example.frontend.network.ApiClient;
import com.example.frontend.repository.ProfileRepository;
import com.example.frontend.sync.SyncScheduler;
import com.example.frontend.viewmodel.ProfileViewModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the user's profile, lets them edit the anonymous identity fields
 * and profile photo, and offers logout and settings rows.
 */
public class MyProfileActivity extends AppCompatActivity {

    /**
     * TAG is declared here but no statement in this class reads it.
     */
    private static final String TAG = "MyProfileActivity";

    private ProfileViewModel profileViewModel;

    // Header
    private ImageView ivProfilePic;
    private TextView tvDisplayName;
    private TextView tvDisplayEmail;
    private TextView tvVerificationBadge;

    // Anonymous identity (EDITABLE)
    private EditText etAnonymousName;
    private EditText etBranch;
    private EditText etState;
    private EditText etCity;

    // Academic details (VIEW ONLY)
    private TextView tvFullName;
    private TextView tvRegNo;
    private TextView tvEmail;
    private TextView tvGender;

    // Save button
    private View btnSave;
    private ProgressBar progressSave;

    // Original values for dirty tracking
    private String origAnonymousName = "";
    private String origBranch = "";
    private String origState = "";
    private String origCity = "";
    private boolean isDirty = false;

    // Selected profile photo URI (from gallery picker)
    private Uri selectedPhotoUri = null;

    // Current profile pic URL from server (for fullscreen viewing)
    private String currentProfilePicUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);

        initViews();
        setupListeners();

        // Each non-null emission overwrites the editable fields and the saved originals. Any text
        // edits the user has not saved are replaced, and the save button is hidden unless a picked
        // photo is still unsaved.
        profileViewModel.myProfile.observe(this, profile -> {
            if (profile != null) {
                populateProfile(profile);
            }
        });

        // The observer is registered before the refresh, so the refreshed profile reaches
        // populateProfile.
        profileViewModel.refreshMyProfile();
    }

    private void initViews() {
        // Header
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        ivProfilePic = findViewById(R.id.iv_profile_pic);
        // A picked-but-unsaved photo wins over the server URL, as the header shows it. If neither
        // exists, the tap does nothing.
        ivProfilePic.setOnClickListener(v -> {
            // Prefer local URI, then server URL, then nothing
            if (selectedPhotoUri != null) {
                showFullscreenImage(selectedPhotoUri);
            } else if (currentProfilePicUrl != null && !currentProfilePicUrl.isEmpty()) {
                showFullscreenImage(currentProfilePicUrl);
            }
        });
        tvDisplayName = findViewById(R.id.tv_display_name);
        tvDisplayEmail = findViewById(R.id.tv_display_email);
        tvVerificationBadge = findViewById(R.id.tv_verification_badge);

        // Anonymous identity
        etAnonymousName = findViewById(R.id.et_anonymous_name);
        etBranch = findViewById(R.id.et_branch);
        etState = findViewById(R.id.et_state);
        etCity = findViewById(R.id.et_city);

        // Academic details
        tvFullName = findViewById(R.id.tv_full_name);
        tvRegNo = findViewById(R.id.tv_reg_no);
        tvEmail = findViewById(R.id.tv_email);
        tvGender = findViewById(R.id.tv_gender);

        // Save
        btnSave = findViewById(R.id.btn_save);
        progressSave = findViewById(R.id.progress_save);
    }

    private void setupListeners() {
        // Dirty tracking
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkDirty();
            }
        };

        // One watcher serves all four fields, because checkDirty always re-reads every field and
        // never looks at which one changed.
        etAnonymousName.addTextChangedListener(watcher);
        etBranch.addTextChangedListener(watcher);
        etState.addTextChangedListener(watcher);
        etCity.addTextChangedListener(watcher);

        // Save button
        btnSave.setOnClickListener(v -> saveProfile());

        // Change photo button
        findViewById(R.id.btn_change_photo).setOnClickListener(v -> {
            // Open gallery picker via MIME type filter
            photoPickerLauncher.launch("image/*");
        });

        // Logout button
        findViewById(R.id.btn_logout).setOnClickListener(v -> logout());

        // Blocked users row
        findViewById(R.id.row_blocked_users).setOnClickListener(v -> {
            startActivity(new Intent(this, BlockedUsersActivity.class));
        });

        // About row
        findViewById(R.id.row_about).setOnClickListener(v -> {
            startActivity(new Intent(this, AboutActivity.class));
        });

        // Coming soon rows
        int[] comingSoonRows = { R.id.row_report_history, R.id.row_notifications };
        for (int id : comingSoonRows) {
            findViewById(id).setOnClickListener(v -> {
                Toast.makeText(this, "Coming soon! 🚧", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Runs on every profile emission. A null or empty profilePicUrl, or a picked photo not yet
     * saved, leaves whatever image is already shown, such as the placeholder or that photo. A null
     * gender leaves the layout's text.
     */
    private void populateProfile(UserProfileEntity profile) {
        tvDisplayName.setText(profile.fullName);
        tvDisplayEmail.setText(profile.email);

        // Verification badge
        if (profile.isVerified) {
            tvVerificationBadge.setText("✅ Verified");
            tvVerificationBadge.setTextColor(
                    getResources().getColor(R.color.lyt_success, null));
        } else {
            tvVerificationBadge.setText("⏳ Pending Verification");
            tvVerificationBadge.setTextColor(
                    getResources().getColor(R.color.lyt_warning, null));
        }

        // Profile photo
        currentProfilePicUrl = profile.profilePicUrl;
        if (selectedPhotoUri == null && profile.profilePicUrl != null && !profile.profilePicUrl.isEmpty()) {
            // Remove placeholder padding now that we have a real image
            ivProfilePic.setPadding(0, 0, 0, 0);
            ivProfilePic.setImageTintList(null);
            Glide.with(this)
                    .load(profile.profilePicUrl)
                    .circleCrop()
                    .into(ivProfilePic);
        }

        // Anonymous identity
        etAnonymousName.setText(profile.anonymousName);
        etBranch.setText(profile.branch);
        etState.setText(profile.state);
        etCity.setText(profile.city);

        // Academic details (read-only)
        tvFullName.setText(profile.fullName);
        tvRegNo.setText(profile.regNo);
        tvEmail.setText(profile.email);
        // Gender: map known values to display text
        if (profile.gender != null) {
            switch (profile.gender) {
                case "male":
                    tvGender.setText("Male");
                    break;
                case "female":
                    tvGender.setText("Female");
                    break;
                case "prefer_not_to_say":
                    tvGender.setText("Prefer not to say");
                    break;
                default:
                    tvGender.setText(profile.gender);
                    break;
            }
        } // null → don't touch the XML default text

        // Store originals
        origAnonymousName = profile.anonymousName != null ? profile.anonymousName : "";
        // Null is stored as "" because getText().toString() never returns null. This lets a
        // missing value and an empty field compare as equal.
        origBranch = profile.branch != null ? profile.branch : "";
        origState = profile.state != null ? profile.state : "";
        origCity = profile.city != null ? profile.city : "";

        // The setText calls above fire the watcher while the originals are still the old values,
        // so the save button can flash visible. This final call must stay last so the button ends
        // up hidden, unless a picked photo is still unsaved.
        checkDirty();
    }

    /**
     * Compares untrimmed text while saveProfile sends trimmed text. For example, "Pune " against
     * an original "Pune" counts as dirty.
     */
    private void checkDirty() {
        String currentName = etAnonymousName.getText().toString();
        String currentBranch = etBranch.getText().toString();
        String currentState = etState.getText().toString();
        String currentCity = etCity.getText().toString();

        // A picked photo keeps the form dirty even when every text field matches its original.
        boolean dirty = !currentName.equals(origAnonymousName)
                || !currentBranch.equals(origBranch)
                || !currentState.equals(origState)
                || !currentCity.equals(origCity)
                || selectedPhotoUri != null;

        setDirty(dirty);
    }

    private void setDirty(boolean dirty) {
        // isDirty is only written here; in this class, only the button visibility acts on it.
        isDirty = dirty;
        btnSave.setVisibility(dirty ? View.VISIBLE : View.GONE);
    }

    private void saveProfile() {
        // Hiding the button blocks a second tap while the update is in flight.
        btnSave.setVisibility(View.GONE);
        progressSave.setVisibility(View.VISIBLE);

        String anonName = etAnonymousName.getText().toString().trim();
        String branch = etBranch.getText().toString().trim();
        String state = etState.getText().toString().trim();
        String city = etCity.getText().toString().trim();

        profileViewModel.updateProfile(anonName, branch, state, city,
                selectedPhotoUri,
                new ProfileRepository.ProfileUpdateCallback() {
                    @Override
                    public void onSuccess() {
                        // The callback is not assumed to arrive on the main thread, so all view
                        // changes are posted to it.
                        runOnUiThread(() -> {
                            // On success the save button stays hidden and the originals are not
                            // updated here. The next keystroke is compared against the pre-save
                            // values.
                            progressSave.setVisibility(View.GONE);
                            Toast.makeText(MyProfileActivity.this,
                                    "Profile updated! ✨",
                                    Toast.LENGTH_SHORT).show();
                            // Clear the selected photo URI once it has been saved
                            selectedPhotoUri = null;
                        });
                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(() -> {
                            progressSave.setVisibility(View.GONE);
                            Toast.makeText(MyProfileActivity.this,
                                    "Failed to update profile",
                                    Toast.LENGTH_SHORT).show();
                            // selectedPhotoUri is kept on failure, so pressing save again resends
                            // the same photo.
                            setDirty(true);
                        });
                    }
                });
    }

    /**
     * Sync is cancelled first so it cannot run against the session being torn down.
     */
    private void logout() {
        // Cancel sync worker
        SyncScheduler.cancel(this);

        // Clear local database
        ExecutorService clearExecutor = Executors.newSingleThreadExecutor();
        clearExecutor.execute(() -> {
            // Runs on its own thread and is not awaited, so navigation below can happen before the
            // tables are empty.
            AppDatabase.getInstance(this).clearAllTables();
        });
        // The thread ends once the clear is done.
        clearExecutor.shutdown();

        // Clear session data via ApiClient
        ApiClient.logout();

        // Sign out of Google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).build();
        GoogleSignInClient googleClient = GoogleSignIn.getClient(this, gso);
        // The listener is bound to this activity, and it navigates whether sign-out succeeded or
        // failed.
        googleClient.signOut().addOnCompleteListener(this, task -> {
            // Return to MainActivity in a fresh task
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK removes the whole back stack, so Back cannot return to this profile after
            // logout.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    // ─────────────────────────────────────────────
    // Fullscreen Image Viewer
    // Accepts either a String URL or Uri
    // ─────────────────────────────────────────────
    private void showFullscreenImage(Object imageSource) {
        // Takes Object because Glide's load accepts both the String URL and the Uri passed by the
        // click handler.
        Dialog dialog = new Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image_fullscreen);

        ImageView ivFull = dialog.findViewById(R.id.iv_fullscreen_image);

        Glide.with(this)
                .load(imageSource)
                .into(ivFull);

        // The only close path shown besides Back is tapping the overlay.
        dialog.findViewById(R.id.fullscreen_overlay)
                .setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    // ─────────────────────────────────────────────
    // Gallery Picker (MIME type: image/*)
    // ─────────────────────────────────────────────
    private final ActivityResultLauncher<String> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // GetContent returns null when the user backs out of the picker. In that case
                // nothing changes.
                if (uri != null) {
                    // Save URI for later upload and update UI content directly
                    selectedPhotoUri = uri;

                    // Show the picked image without placeholder padding and tint
                    ivProfilePic.setImageURI(uri);
                    // Mirrors the server-image path in populateProfile by removing the placeholder
                    // padding and tint.
                    ivProfilePic.setPadding(0, 0, 0, 0);
                    ivProfilePic.setImageTintList(null);

                    // Make save button visible (photo dirty)
                    setDirty(true);
                }
            });
}
