/*
 * Gathers the registration profile (name, registration number, gender, branch, state, city and an
 * optional gallery photo), checks the required fields locally and, after a terms dialog, hands
 * everything to PendingVerificationActivity as Intent extras without making any network call.
 * Email, the Google name and the ID token arrive in the launching Intent. Gender is tracked as an
 * index into two parallel arrays that map display labels to API values, and that index survives
 * activity recreation through saved state. Picking a state refills the city dropdown from
 * StateCityData.
 */
package com.example.frontend;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.example.frontend.utils.StateCityData;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Collects profile details from the user.
 * <p>
 * Collects: full name, reg number, gender, branch, state + city, and an
 * optional profile photo from the gallery.
 * Email and name (from Google) are passed in from the previous screen.
 * <p>
 * No backend call here — data is passed to PendingVerificationActivity
 * which runs the verification animation and then calls the backend.
 */
public class ProfileSetupActivity extends AppCompatActivity {

    private static final String TAG = "ProfileSetup";

    // Views
    private TextView tvEmail;
    private TextInputEditText etFullName;
    private TextInputEditText etRegNo;
    private AutoCompleteTextView dropdownGender;
    private AutoCompleteTextView dropdownBranch;
    private AutoCompleteTextView dropdownState;
    private AutoCompleteTextView dropdownCity;
    private MaterialButton btnSubmit;
    private ProgressBar progressBar;
    private ImageView ivProfilePhoto;
    private FrameLayout profilePhotoContainer;

    // Data
    private String email;
    /**
     * Used only to pre-fill the name field; the name that gets forwarded is whatever the field
     * holds at submit time.
     */
    private String fullName;
    /**
     * Forwarded untouched; when it is null, submission is blocked.
     */
    private String googleIdToken;
    private Uri profilePicUri;

    // Gender options shown to the user and the values sent to the API
    private final String[] genderDisplayOptions = { "Male", "Female", "Prefer not to say" };
    /**
     * Must keep the same length and order as genderDisplayOptions, since a single index reads
     * both; index 2 maps "Prefer not to say" to "prefer_not_to_say".
     */
    private final String[] genderApiValues = { "male", "female", "prefer_not_to_say" };
    /**
     * -1 means no gender has been chosen, and validateAndSubmit refuses to continue until a
     * dropdown item click sets it.
     */
    private int selectedGenderIndex = -1;

    // State/City data
    private StateCityData stateCityData;

    // Branch options
    private final String[] branchOptions = {
            "Computer Science",
            "Computer Science AI/ML",
            "Computer Science and ML",
            "E-Commerce",
            "Cyber Security",
            "Gaming Technology",
            "Information Technology",
            "Electronics",
            "Mechanical",
            "Civil",
            "Biotechnology",
            "Aerospace"
    };

    // Gallery launcher for profile picture
    private final ActivityResultLauncher<String> profileGalleryLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // The URI is null when the picker is cancelled, so an already chosen photo is
                // kept.
                if (uri != null) {
                    setProfilePhoto(uri);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setup);
        if (savedInstanceState != null) {
            // Defaults to -1 when the bundle has no saved index.
            selectedGenderIndex = savedInstanceState.getInt("gender_index", -1);
        }

        // Must be loaded before setupDropdowns, which reads the state names from it.
        stateCityData = StateCityData.getInstance(this);

        // Extract data from Intent
        email = getIntent().getStringExtra("email");
        fullName = getIntent().getStringExtra("full_name");
        googleIdToken = getIntent().getStringExtra("id_token");

        initViews();
        setupDropdowns();
        setupClickListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The gender dropdown keeps its text when the screen is recreated, so its index is kept too.
        outState.putInt("gender_index", selectedGenderIndex);
    }

    // ── View initialization ──

    private void initViews() {
        tvEmail = findViewById(R.id.tv_email);
        etFullName = findViewById(R.id.et_full_name);
        etRegNo = findViewById(R.id.et_reg_no);
        dropdownGender = findViewById(R.id.dropdown_gender);
        dropdownBranch = findViewById(R.id.dropdown_branch);
        dropdownState = findViewById(R.id.dropdown_state);
        dropdownCity = findViewById(R.id.dropdown_city);
        btnSubmit = findViewById(R.id.btn_submit);
        progressBar = findViewById(R.id.progress_bar);
        ivProfilePhoto = findViewById(R.id.iv_profile_photo);
        profilePhotoContainer = findViewById(R.id.profile_photo_container);

        // Pre-fill from Google sign-in
        if (email != null) {
            tvEmail.setText("\u2709 " + email);
        }
        if (fullName != null) {
            etFullName.setText(fullName);
        }
    }

    private void setupDropdowns() {
        // Gender dropdown — uses dark theme layout
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this,
                R.layout.dropdown_item_dark, genderDisplayOptions);
        dropdownGender.setAdapter(genderAdapter);
        dropdownGender.setOnItemClickListener((parent, view, position, id) -> {
            // Only item clicks update the index; typing text into the field does not change it.
            selectedGenderIndex = position;
        });

        // Branch dropdown — uses dark theme layout
        ArrayAdapter<String> branchAdapter = new ArrayAdapter<>(this,
                R.layout.dropdown_item_dark, branchOptions);
        dropdownBranch.setAdapter(branchAdapter);

        // State dropdown — uses dark theme layout
        String[] stateNames = stateCityData.getStateNames();
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(this,
                R.layout.dropdown_item_dark, stateNames);
        dropdownState.setAdapter(stateAdapter);

        dropdownState.setOnItemClickListener((parent, view, position, id) -> {
            // The dropdown has already put the chosen state's text into the field, so it is read
            // back from there.
            String selectedState = dropdownState.getText().toString().trim();
            updateCityDropdown(selectedState);
        });

        // Initially disable city until state is selected
        dropdownCity.setEnabled(false);
    }

    /**
     * An empty city list disables and clears the city field. Otherwise the old city is cleared and
     * a new adapter is set. Passing false to setText stops the cleared text from opening the
     * suggestion list.
     */
    private void updateCityDropdown(String selectedState) {
        String[] cities = stateCityData.getCitiesForState(selectedState);
        if (cities.length > 0) {
            dropdownCity.setEnabled(true);
            dropdownCity.setText("", false);

            ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(this,
                    R.layout.dropdown_item_dark, cities);
            dropdownCity.setAdapter(cityAdapter);
        } else {
            dropdownCity.setEnabled(false);
            dropdownCity.setText("", false);
            dropdownCity.setAdapter(null);
        }
    }

    private void setupClickListeners() {
        // Profile photo picker
        profilePhotoContainer.setOnClickListener(v -> {
            // Opens the system content picker, filtered to images.
            profileGalleryLauncher.launch("image/*");
        });

        // Submit — validate locally, then pass to animation screen
        btnSubmit.setOnClickListener(v -> {
            validateAndSubmit();
        });
    }

    private void setProfilePhoto(Uri imageUri) {
        // Only the URI is stored; the image data is read later by PendingVerificationActivity.
        profilePicUri = imageUri;
        ivProfilePhoto.setImageURI(imageUri);
    }

    // ── Validation and navigation ──

    private void validateAndSubmit() {
        // Get values
        String name = etFullName.getText() != null
                ? etFullName.getText().toString().trim()
                : "";
        // The registration number is trimmed and uppercased, so " ab123 " becomes "AB123".
        String regNo = etRegNo.getText() != null
                ? etRegNo.getText().toString().trim().toUpperCase()
                : "";

        // Validate full name
        if (name.isEmpty()) {
            etFullName.setError("Full name is required");
            etFullName.requestFocus();
            return;
        }

        // Validate reg number
        if (regNo.isEmpty()) {
            etRegNo.setError("Registration number is required");
            etRegNo.requestFocus();
            return;
        }

        // Validate gender
        if (selectedGenderIndex < 0) {
            Toast.makeText(this, "Please select your gender", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validate Google token
        if (googleIdToken == null) {
            Toast.makeText(this, "Authentication error. Please go back and sign in again.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String gender = genderApiValues[selectedGenderIndex];
        // Branch, state and city are optional and can be empty strings when nothing has been
        // picked.
        String branch = dropdownBranch.getText().toString().trim();
        String state = dropdownState.getText().toString().trim();
        String city = dropdownCity.getText().toString().trim();

        // Show terms dialog before proceeding
        showTermsDialog(name, regNo, gender, branch, state, city);
    }

    /**
     * Shows the Terms & Conditions dialog. On agreement, navigates to
     * PendingVerificationActivity with all collected data.
     */
    private void showTermsDialog(
            String name, String regNo, String gender,
            String branch, String state, String city) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_terms);
        // Not cancelable, so only the agree or decline buttons can close the dialog.
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            // 92% of the screen width, truncated by the cast; a 1080 px screen gives 993 px.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Replaces the default window background so that only the layout's own content is
            // drawn.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        dialog.findViewById(R.id.btn_agree).setOnClickListener(v -> {
            dialog.dismiss();
            navigateToPendingVerification(name, regNo, gender, branch, state, city);
        });

        dialog.findViewById(R.id.btn_decline).setOnClickListener(v -> {
            // Declining only closes the dialog; the form stays filled and can be submitted again.
            dialog.dismiss();
            Toast.makeText(this, "You must accept the Terms & Conditions to register.",
                    Toast.LENGTH_LONG).show();
        });

        dialog.show();
    }

    /**
     * Passes all collected data to PendingVerificationActivity which
     * runs the verification animation and then calls the registration API.
     */
    private void navigateToPendingVerification(
            String name, String regNo, String gender,
            String branch, String state, String city) {
        // These keys must match the ones PendingVerificationActivity.extractIntentData reads.
        Intent intent = new Intent(this, PendingVerificationActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("full_name", name);
        intent.putExtra("reg_no", regNo);
        intent.putExtra("gender", gender);
        intent.putExtra("branch", branch);
        intent.putExtra("state", state);
        intent.putExtra("city", city);
        intent.putExtra("id_token", googleIdToken);

        if (profilePicUri != null) {
            intent.putExtra("profile_pic_uri", profilePicUri.toString());
        }

        // This activity is not finished, so "Try Again" on the next screen returns here with the
        // form still filled.
        startActivity(intent);
    }

    /**
     * Shows the spinner and disables every input and the submit button together, or reverses both.
     */
    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnSubmit.setEnabled(!loading);
        etFullName.setEnabled(!loading);
        etRegNo.setEnabled(!loading);
        dropdownGender.setEnabled(!loading);
        dropdownBranch.setEnabled(!loading);
        dropdownState.setEnabled(!loading);
        dropdownCity.setEnabled(!loading);
    }
}
