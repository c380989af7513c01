/*
 * Shows one chat connection's partner profile, keyed by the "connection_id" intent extra, and lets
 * the user block, report and move through the reveal handshake. onCreate observes the cached
 * profile from ProfileViewModel and asks it to refresh from the network. Each emitted entity goes
 * through populateProfile, which fills the views and records the otherUserId and block flag that
 * the button handlers depend on. Block, report and reveal actions call ApiService directly with
 * Retrofit and show the shared progress bar around each call. After a state-changing success they
 * ask the view model to refresh, so the next emission redraws the page.
 */
package com.example.frontend;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.example.frontend.data.entity.PartnerProfileEntity;
import com.example.frontend.models.ChatPartnerProfileResponse;
import com.example.frontend.models.RevealResponse;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.example.frontend.repository.ProfileRepository;
import com.example.frontend.viewmodel.ProfileViewModel;

/**
 * ChatPartnerProfileActivity.java — Chat Partner's Profile Page
 *
 * Shows:
 * - Avatar (circle), Name, Status badge
 * - Reg No, Gender, Branch, Location, Connected Since
 * - Connection status
 * - Block, Report, Request/Accept/Decline Reveal buttons
 */
public class ChatPartnerProfileActivity extends AppCompatActivity {

    private static final String TAG = "ChatPartnerProfile";

    private ProfileViewModel profileViewModel;
    /**
     * Read once from the intent in onCreate; the activity finishes at once if it is absent, so
     * every later method can treat it as non-null.
     */
    private String connectionId;
    /**
     * Partner's user id, null until the first profile is populated; the block and report handlers
     * return early while it is null, so they do nothing before data arrives.
     */
    private String otherUserId;
    /**
     * Mirrors the entity's block flag on each populate and is flipped locally after a successful
     * block or unblock call; handleBlockClick reads it to choose which endpoint to call.
     */
    private boolean isBlockedByMe = false;
    /**
     * Read by the avatar click listener, which opens the fullscreen viewer only when this is
     * non-null and non-empty.
     */
    private String currentPartnerPicUrl = null;

    // Block button elements
    private View btnBlock;
    /**
     * The label inside the block button, looked up in initViews as the button's first child.
     */
    private TextView tvBlockText;

    // Views
    private ProgressBar progressLoading;
    private LinearLayout contentContainer;

    private ImageView ivAvatar;
    private TextView tvName, tvStatusBadge;
    private TextView tvRegNo, tvGender, tvBranch, tvLocation, tvConnectedSince;
    private TextView tvConnectionStatus;

    private View btnRequestReveal;
    private TextView tvRevealText;
    private View btnDeclineReveal;
    private TextView tvCooldownBanner;
    private View btnReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_partner_profile);

        // Assigned before any handler can run, so the action handlers always have a client; the
        // field itself is declared further down the class.
        apiService = ApiClient.getClient().create(ApiService.class);
        // Scoped to this activity, so it survives configuration changes and the observer below
        // re-attaches to the same source.
        profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);

        connectionId = getIntent().getStringExtra("connection_id");
        if (connectionId == null) {
            Toast.makeText(this, "Error: Connection not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();

        // 1. Observe Room DB for immediate display (offline-first)
        profileViewModel.getPartnerProfile(connectionId).observe(this, entity -> {
            // Each non-null emission hides the spinner and redraws the whole page, so this runs
            // again after every refresh; null emissions are ignored and leave the spinner up.
            if (entity != null) {
                progressLoading.setVisibility(View.GONE);
                populateProfile(entity);
            }
        });

        // 2. Trigger refresh from network
        profileViewModel.refreshPartnerProfile(connectionId, new ProfileRepository.PartnerProfileCallback() {
            @Override
            public void onSuccess(ChatPartnerProfileResponse profile) {
                // Room observer handles UI update
            }

            @Override
            public void onFailure() {
                // Posted to the UI thread so views and toasts are touched on the main thread
                // whatever thread the repository calls back on; content visibility tells whether a
                // cached profile is already on screen.
                runOnUiThread(() -> {
                    // Only show error if we don't have offline data to show
                    if (contentContainer.getVisibility() != View.VISIBLE) {
                        progressLoading.setVisibility(View.GONE);
                        Toast.makeText(ChatPartnerProfileActivity.this, "Failed to load profile", Toast.LENGTH_SHORT).show();
                        // The page is closed only when nothing could be shown at all.
                        finish();
                    }
                });
            }

            @Override
            public void onNetworkError() {
                runOnUiThread(() -> {
                    // Same rule as onFailure: a network error stays silent if cached content is
                    // already displayed.
                    if (contentContainer.getVisibility() != View.VISIBLE) {
                        progressLoading.setVisibility(View.GONE);
                        Toast.makeText(ChatPartnerProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    // ── Init views ────────────────────────────────────────────────────────────

    private void initViews() {
        // Starts in the loading state, with the spinner visible and content hidden until
        // populateProfile shows it; the failure callbacks in onCreate read that visibility.
        progressLoading  = findViewById(R.id.progress_loading);
        contentContainer = findViewById(R.id.content_container);
        progressLoading.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);

        ivAvatar = findViewById(R.id.iv_avatar);
        ivAvatar.setOnClickListener(v -> {
            if (currentPartnerPicUrl != null && !currentPartnerPicUrl.isEmpty()) {
                showFullscreenImage(currentPartnerPicUrl);
            }
        });

        tvName        = findViewById(R.id.tv_name);
        tvStatusBadge = findViewById(R.id.tv_status_badge);

        tvRegNo          = findViewById(R.id.tv_reg_no);
        tvGender         = findViewById(R.id.tv_gender);
        tvBranch         = findViewById(R.id.tv_branch);
        tvLocation       = findViewById(R.id.tv_location);
        tvConnectedSince = findViewById(R.id.tv_connected_since);

        tvConnectionStatus = findViewById(R.id.tv_connection_status);

        btnRequestReveal   = findViewById(R.id.btn_request_reveal);
        tvRevealText       = findViewById(R.id.tv_reveal_text);
        btnDeclineReveal   = findViewById(R.id.btn_decline_reveal);
        tvCooldownBanner   = findViewById(R.id.tv_cooldown_banner);

        btnBlock           = findViewById(R.id.btn_block);
        // Assumes btn_block is a FrameLayout whose child at index 0 is the TextView; a different
        // layout would throw a ClassCastException here.
        tvBlockText        = (TextView) ((FrameLayout) btnBlock).getChildAt(0);
        
        btnReport          = findViewById(R.id.btn_report);

        // Set up click listeners for static buttons
        btnBlock.setOnClickListener(v -> handleBlockClick());
        // Block and report listeners are set once here because they do not depend on reveal state,
        // unlike the reveal button whose listener populateProfile replaces.
        btnReport.setOnClickListener(v -> handleReportClick());
    }

    private ApiService apiService;

    private void handleBlockClick() {
        // Picks unblock or block from isBlockedByMe; the spinner shown below is hidden again in
        // every response and failure branch.
        if (otherUserId == null) return;
        progressLoading.setVisibility(View.VISIBLE);
        
        if (isBlockedByMe) {
            // UNBLOCK
            apiService.unblockUser(otherUserId).enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                    progressLoading.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        // The local flip gives immediate feedback; when the refreshed profile
                        // reaches populateProfile, the flag is overwritten with the entity's
                        // value.
                        isBlockedByMe = false;
                        updateBlockButton();
                        Toast.makeText(ChatPartnerProfileActivity.this, "User unblocked", Toast.LENGTH_SHORT).show();
                        // Refreshes without a callback, so any outcome reaches this page only
                        // through the observer.
                        profileViewModel.refreshPartnerProfile(connectionId);
                    } else {
                        Toast.makeText(ChatPartnerProfileActivity.this, "Failed to unblock", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                    progressLoading.setVisibility(View.GONE);
                    Toast.makeText(ChatPartnerProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // BLOCK
            apiService.blockUser(otherUserId).enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                    progressLoading.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        // Same sequence as unblock: flip the flag, relabel the button, then
                        // refresh.
                        isBlockedByMe = true;
                        updateBlockButton();
                        Toast.makeText(ChatPartnerProfileActivity.this, "User blocked", Toast.LENGTH_SHORT).show();
                        profileViewModel.refreshPartnerProfile(connectionId);
                    } else {
                        Toast.makeText(ChatPartnerProfileActivity.this, "Failed to block", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                    progressLoading.setVisibility(View.GONE);
                    Toast.makeText(ChatPartnerProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Text and colour follow isBlockedByMe, so the button always offers the opposite of the
     * current state.
     */
    private void updateBlockButton() {
        if (isBlockedByMe) {
            tvBlockText.setText("🔓 Unblock User");
            tvBlockText.setTextColor(getResources().getColor(R.color.lyt_success, null));
        } else {
            tvBlockText.setText("🚫 Block User");
            tvBlockText.setTextColor(getResources().getColor(R.color.lyt_error, null));
        }
    }
    private void handleReportClick() {
        if (otherUserId == null) return;
        
        // The dialog reports the tapped index, which selects the reason from this array; for
        // example, index 2 gives "Fake Profile".
        String[] reasons = {"Inappropriate Behavior", "Spam", "Fake Profile", "Harassment", "Other"};

        new AlertDialog.Builder(this)
            .setTitle("Report User")
            .setItems(reasons, (dialog, which) -> {
                String selectedReason = reasons[which];
                submitReport(selectedReason);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Reached only from handleReportClick, which has already checked otherUserId; it sends the
     * chosen reason and reports the outcome, with no refresh afterwards.
     */
    private void submitReport(String reason) {
        progressLoading.setVisibility(View.VISIBLE);
        com.example.frontend.models.ReportRequest request = new com.example.frontend.models.ReportRequest(reason);
        
        apiService.reportUser(otherUserId, request).enqueue(new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(retrofit2.Call<Void> call, retrofit2.Response<Void> response) {
                progressLoading.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    Toast.makeText(ChatPartnerProfileActivity.this, "User reported successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChatPartnerProfileActivity.this, "Failed to report user.", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(retrofit2.Call<Void> call, Throwable t) {
                progressLoading.setVisibility(View.GONE);
                Toast.makeText(ChatPartnerProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ── Populate ──────────────────────────────────────────────────────────────

    private void populateProfile(PartnerProfileEntity profile) {
        // Made visible first; the load-failure callbacks rely on this to know that cached data is
        // on screen.
        contentContainer.setVisibility(View.VISIBLE);

        // Header
        tvName.setText(profile.fullName);
        // Stored even when null or empty, which makes the avatar click do nothing.
        currentPartnerPicUrl = profile.profilePicUrl;
        if (profile.profilePicUrl != null && !profile.profilePicUrl.isEmpty()) {
            // Padding and tint are cleared so the loaded photo fills the view and is not
            // recoloured; without a URL the avatar view is left untouched.
            ivAvatar.setPadding(0, 0, 0, 0);
            ivAvatar.setImageTintList(null);
            Glide.with(this).load(profile.profilePicUrl)
                    .circleCrop()
                    .into(ivAvatar);
        }

        // Details
        tvRegNo.setText(profile.regNo);
        tvGender.setText(profile.gender);
        tvBranch.setText(profile.branch);
        tvLocation.setText(profile.location);
        tvConnectedSince.setText(formatDate(profile.createdAt));

        // These two fields must be set here because the block and report handlers read them later.
        otherUserId = profile.otherUserId;
        isBlockedByMe = profile.isBlockedByMe;
        updateBlockButton();

        // Reset UI element visibility before applying logic
        btnRequestReveal.setVisibility(View.GONE);
        btnDeclineReveal.setVisibility(View.GONE);
        tvCooldownBanner.setVisibility(View.GONE);
        btnRequestReveal.setEnabled(true);
        btnRequestReveal.setAlpha(1.0f);

        // ── Build Dynamic UI based on State ──────────────────────────────────
        String status = profile.connectionStatus;

        // Checks run in priority order and each match returns: revealed, cooldown, an incoming
        // request to accept, the user's own pending request, then the ability to request; the
        // first match wins even if later flags are also set.
        if ("revealed".equals(status)) {
            tvConnectionStatus.setText("Revealed ✨");
            tvStatusBadge.setText("✨ Revealed");
            return;
        }

        if (profile.isInCooldown) {
            tvConnectionStatus.setText("Cooldown ⏸");
            tvStatusBadge.setText("⏸ Chat Paused");
            // The hour count comes straight from the entity; for example, 12 produces "paused for
            // 12 more hours."
            tvCooldownBanner.setText("⏸ Reveal was declined. Chat paused for "
                    + profile.cooldownHoursRemaining + " more hours.");
            tvCooldownBanner.setVisibility(View.VISIBLE);
            return;
        }

        if (profile.canAcceptReveal) {
            tvConnectionStatus.setText("Reveal Requested");
            tvStatusBadge.setText("💌 They want to reveal!");
            btnRequestReveal.setVisibility(View.VISIBLE);
            tvRevealText.setText("✨ Accept Reveal");
            // The same button serves both request and accept, so each branch that shows it
            // replaces its listener.
            btnRequestReveal.setOnClickListener(v -> handleAcceptReveal());

            btnDeclineReveal.setVisibility(View.VISIBLE);
            btnDeclineReveal.setOnClickListener(v -> handleDeclineReveal());
            return;
        }

        if (profile.revealRequestedByMe) {
            tvConnectionStatus.setText("Reveal Requested");
            tvStatusBadge.setText("⏳ Waiting...");
            btnRequestReveal.setVisibility(View.VISIBLE);
            tvRevealText.setText("⏳ Reveal Requested");
            btnRequestReveal.setEnabled(false);
            btnRequestReveal.setAlpha(0.5f);
            // Disabled, dimmed and with its listener removed, so a pending request cannot be sent
            // twice.
            btnRequestReveal.setOnClickListener(null);
            return;
        }

        // Default: Anonymous -> Can Request Reveal
        if (profile.canRequestReveal) {
            tvConnectionStatus.setText("Anonymous 🔒");
            tvStatusBadge.setText("🔒 Anonymous");
            btnRequestReveal.setVisibility(View.VISIBLE);
            tvRevealText.setText("🔓 Request Reveal");
            btnRequestReveal.setOnClickListener(v -> handleRequestReveal());
            return;
        }

        // Fallback
        tvConnectionStatus.setText(status);
        tvStatusBadge.setText(status);
    }

    // ── Reveal Handlers ───────────────────────────────────────────────────────

    private void handleRequestReveal() {
        // Confirmation comes first; the request is sent only from the positive button.
        new AlertDialog.Builder(this)
                .setTitle("Request Reveal")
                .setMessage("Send a reveal request? If they accept, both identities will be unlocked.")
                .setPositiveButton("Send Request", (d, w) -> {
                    progressLoading.setVisibility(View.VISIBLE);
                    apiService.requestReveal(connectionId).enqueue(new retrofit2.Callback<RevealResponse>() {
                        @Override
                        public void onResponse(retrofit2.Call<RevealResponse> call, retrofit2.Response<RevealResponse> response) {
                            progressLoading.setVisibility(View.GONE);
                            if (response.isSuccessful() && response.body() != null) {
                                // The toast shows the server's message from the response body; a
                                // successful response with no body is treated as a failure.
                                Toast.makeText(ChatPartnerProfileActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                                // The refresh lets populateProfile switch to the pending-request
                                // branch once the entity reports the new request.
                                profileViewModel.refreshPartnerProfile(connectionId);
                            } else {
                                Toast.makeText(ChatPartnerProfileActivity.this, "Failed to send reveal request.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFailure(retrofit2.Call<RevealResponse> call, Throwable t) {
                            progressLoading.setVisibility(View.GONE);
                            Toast.makeText(ChatPartnerProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void handleAcceptReveal() {
        // Same confirm-then-call pattern as handleRequestReveal, against the accept endpoint; the
        // long toast gives the server message more time on screen.
        new AlertDialog.Builder(this)
                .setTitle("Accept Reveal")
                .setMessage("Accept the reveal? Both of your real identities will be shown.")
                .setPositiveButton("Accept", (d, w) -> {
                    progressLoading.setVisibility(View.VISIBLE);
                    apiService.acceptReveal(connectionId).enqueue(new retrofit2.Callback<RevealResponse>() {
                        @Override
                        public void onResponse(retrofit2.Call<RevealResponse> call, retrofit2.Response<RevealResponse> response) {
                            progressLoading.setVisibility(View.GONE);
                            if (response.isSuccessful() && response.body() != null) {
                                Toast.makeText(ChatPartnerProfileActivity.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                                profileViewModel.refreshPartnerProfile(connectionId);
                            } else {
                                Toast.makeText(ChatPartnerProfileActivity.this, "Failed to accept reveal.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFailure(retrofit2.Call<RevealResponse> call, Throwable t) {
                            progressLoading.setVisibility(View.GONE);
                            Toast.makeText(ChatPartnerProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void handleDeclineReveal() {
        // Same pattern for declining; after the refresh, a cooldown flag on the entity sends
        // populateProfile into the cooldown branch.
        new AlertDialog.Builder(this)
                .setTitle("Decline Reveal")
                .setMessage("Are you sure? Declining will pause the chat for both of you for 48 hours.")
                .setPositiveButton("Decline", (d, w) -> {
                    progressLoading.setVisibility(View.VISIBLE);
                    apiService.declineReveal(connectionId).enqueue(new retrofit2.Callback<RevealResponse>() {
                        @Override
                        public void onResponse(retrofit2.Call<RevealResponse> call, retrofit2.Response<RevealResponse> response) {
                            progressLoading.setVisibility(View.GONE);
                            if (response.isSuccessful() && response.body() != null) {
                                Toast.makeText(ChatPartnerProfileActivity.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                                profileViewModel.refreshPartnerProfile(connectionId);
                            } else {
                                Toast.makeText(ChatPartnerProfileActivity.this, "Failed to decline reveal.", Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFailure(retrofit2.Call<RevealResponse> call, Throwable t) {
                            progressLoading.setVisibility(View.GONE);
                            Toast.makeText(ChatPartnerProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String formatDate(String isoDate) {
        // A null value shows as a dash.
        if (isoDate == null) return "—";
        try {
            // Only strings containing "T" are reformatted; anything else is returned unchanged at
            // the end.
            if (isoDate.contains("T")) {
                // Takes the first ten characters as the year-month-day part; a shorter string
                // throws here, and the catch then returns the input unchanged.
                String dateOnly = isoDate.substring(0, 10);
                String[] parts = dateOnly.split("-");
                if (parts.length == 3) {
                    String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                                       "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
                    // The month number becomes an array index, so "03" gives 2 and therefore
                    // "Mar"; the result reads day, month name, then year.
                    int m = Integer.parseInt(parts[1]) - 1;
                    if (m >= 0 && m < 12) {
                        return parts[2] + " " + months[m] + " " + parts[0];
                    }
                }
                // Returned when the date part does not split into three pieces or the month lies
                // outside 1 to 12.
                return dateOnly;
            }
        } catch (Exception ignored) {}
        // Catches substring and number-parsing errors, so a malformed value falls back to the raw
        // string.
        return isoDate;
    }

    // ── Fullscreen Image ──────────────────────────────────────────────────────
    private void showFullscreenImage(Object imageSource) {
        // Accepts any source Glide can load; here it receives the avatar URL, and a tap anywhere
        // on the overlay closes the dialog.
        android.app.Dialog dialog = new android.app.Dialog(this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image_fullscreen);
        ImageView iv = dialog.findViewById(R.id.iv_fullscreen_image);
        Glide.with(this)
                .load(imageSource)
                .into(iv);
        dialog.findViewById(R.id.fullscreen_overlay).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
