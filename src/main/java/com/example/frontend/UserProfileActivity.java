/*
 * Shows a profile built only from the Intent extras sent by a search result row and lets the user
 * start a conversation with that person. onCreate reads the extras, fills the views, and stores
 * the receiver id, the name and the button in fields. initiateConnection and openChat use those
 * fields later, so they depend on onCreate running first. A tap checks the receiver id and the
 * daily limit, disables the button, and posts a connection request. A success counts the request,
 * starts a partner-profile refresh when a connection id comes back, and opens ChatActivity. A
 * failed response or network error re-enables the button and restores its label.
 */
package com.example.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.example.frontend.models.ConnectionInitiateRequest;
import com.example.frontend.models.ConnectionInitiateResponse;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.example.frontend.repository.ProfileRepository;
import com.example.frontend.utils.RateLimitUtil;
import com.google.android.material.button.MaterialButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserProfileActivity extends AppCompatActivity {

    private static final String TAG = "UserProfileActivity";
    private ApiService apiService;
    private String receiverId;
    private String receiverName;
    private MaterialButton btnSendMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        findViewById(R.id.iv_profile_back).setOnClickListener(v -> finish());

        apiService = ApiClient.getClient().create(ApiService.class);

        // Each extra is null when the sender did not set it; the code below checks for null before
        // using any of them.
        receiverId = getIntent().getStringExtra("user_id");
        receiverName = getIntent().getStringExtra("full_name");
        String regNo = getIntent().getStringExtra("reg_no");
        String gender = getIntent().getStringExtra("gender");
        String branch = getIntent().getStringExtra("branch");
        String state = getIntent().getStringExtra("state");
        String city = getIntent().getStringExtra("city");
        String connStatus = getIntent().getStringExtra("connection_status");
        String profilePicUrl = getIntent().getStringExtra("profile_pic_url");

        TextView tvName = findViewById(R.id.tv_profile_name);
        TextView tvRegNo = findViewById(R.id.tv_profile_reg_no);
        TextView tvGender = findViewById(R.id.tv_profile_gender);
        TextView tvBranch = findViewById(R.id.tv_profile_branch);
        TextView tvLocation = findViewById(R.id.tv_profile_location);
        TextView tvStatus = findViewById(R.id.tv_profile_status);
        ImageView ivAvatar = findViewById(R.id.iv_profile_avatar);
        LinearLayout rowBranch = findViewById(R.id.row_branch);
        LinearLayout rowLocation = findViewById(R.id.row_location);
        btnSendMessage = findViewById(R.id.btn_send_message);

        // An em dash stands in for a missing name or registration number, so the field is never
        // left blank.
        tvName.setText(receiverName != null ? receiverName : "—");
        tvRegNo.setText(regNo != null ? regNo : "—");

        if (profilePicUrl != null && !profilePicUrl.isEmpty()) {
            ivAvatar.setPadding(0, 0, 0, 0);
            ivAvatar.setImageTintList(null);
            Glide.with(this)
                    .load(profilePicUrl)
                    .circleCrop()
                    .into(ivAvatar);
        } else {
            // Unlike the adapter, this branch leaves padding and tint as the layout sets them.
            ivAvatar.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        if (gender != null) {
            // Known codes get readable labels and any other value is shown as sent; a null gender
            // leaves the view's text as it was.
            switch (gender) {
                case "male": tvGender.setText("Male"); break;
                case "female": tvGender.setText("Female"); break;
                case "prefer_not_to_say": tvGender.setText("Prefer not to say"); break;
                default: tvGender.setText(gender); break;
            }
        }

        if (branch != null && !branch.isEmpty()) {
            tvBranch.setText(branch);
            rowBranch.setVisibility(View.VISIBLE);
        } else {
            rowBranch.setVisibility(View.GONE);
        }

        // Joins city and state with ", " only when both are present: city "Springfield" and state
        // "Ohio" give "Springfield, Ohio", city alone gives "Springfield", and neither hides the
        // row.
        StringBuilder loc = new StringBuilder();
        if (city != null && !city.isEmpty()) loc.append(city);
        if (state != null && !state.isEmpty()) {
            if (loc.length() > 0) loc.append(", ");
            loc.append(state);
        }
        if (loc.length() > 0) {
            tvLocation.setText(loc.toString());
            rowLocation.setVisibility(View.VISIBLE);
        } else {
            rowLocation.setVisibility(View.GONE);
        }

        // A "sent" status only changes the label; the click still goes through initiateConnection,
        // with the same id check and daily limit.
        if ("sent".equals(connStatus)) {
            tvStatus.setText("🔵 Request Sent");
            tvStatus.setVisibility(View.VISIBLE);
            btnSendMessage.setText("Continue Chatting");
        } else {
            tvStatus.setVisibility(View.GONE);
        }

        btnSendMessage.setOnClickListener(v -> initiateConnection());
    }

    private void initiateConnection() {
        if (receiverId == null) {
            Toast.makeText(this, "Error: User ID not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // The limit is checked before any request is made, but the count is only raised after a
        // successful response, so failed attempts do not use up the quota.
        if (!RateLimitUtil.canInitiate(this)) {
            Toast.makeText(this, "You've reached your daily limit of 5 requests! Make them count tomorrow. ⏳", Toast.LENGTH_LONG).show();
            return;
        }

        // Disabling the button stops repeated taps from sending duplicate requests while one is in
        // flight; both callbacks enable it again.
        btnSendMessage.setEnabled(false);
        btnSendMessage.setText("Connecting...");

        ConnectionInitiateRequest request = new ConnectionInitiateRequest(receiverId);

        // Retrofit on Android runs these callbacks on the main thread, so they can change views
        // and show toasts directly.
        apiService.initiateConnection(request).enqueue(new Callback<ConnectionInitiateResponse>() {
            @Override
            public void onResponse(Call<ConnectionInitiateResponse> call, Response<ConnectionInitiateResponse> response) {
                btnSendMessage.setEnabled(true);
                // A 2xx response with an empty body counts as a failure, so the count is not
                // raised.
                if (response.isSuccessful() && response.body() != null) {
                    RateLimitUtil.incrementInitiateCount(UserProfileActivity.this);
                    ConnectionInitiateResponse res = response.body();
                    String connId = res.getConnectionId();
                    // Without a connection id there is nothing to refresh, but the chat still
                    // opens with only the room id.
                    if (connId != null) prefetchPartnerProfile(connId);
                    openChat(res.getFirebaseRoomId(), connId);
                } else {
                    btnSendMessage.setText("💬 Send Anonymous Message");
                    Log.e(TAG, "Connection failed: " + response.code());
                    Toast.makeText(UserProfileActivity.this, "Failed to initiate connection", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ConnectionInitiateResponse> call, Throwable t) {
                btnSendMessage.setEnabled(true);
                btnSendMessage.setText("💬 Send Anonymous Message");
                Log.e(TAG, "Network error", t);
                Toast.makeText(UserProfileActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Passes null as the callback and returns at once; openChat is called right after it in the
     * same response handler.
     */
    private void prefetchPartnerProfile(String connId) {
        new ProfileRepository(getApplication()).refreshPartnerProfile(connId, null);
    }

    private void openChat(String firebaseRoomId, String connectionId) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("firebase_room_id", firebaseRoomId);
        intent.putExtra("receiver_name", receiverName);
        // connection_id is added only when present, while firebase_room_id is always added, even
        // if it is null.
        if (connectionId != null) intent.putExtra("connection_id", connectionId);
        startActivity(intent);
        // Relabels the button so that coming back from the chat shows the same label as an already
        // "sent" connection.
        btnSendMessage.setText("Continue Chatting");
    }
}
