/*
 * Fetches the blocked-user list through ApiService, shows it in a RecyclerView backed by
 * BlockedUsersAdapter, and lets each row be unblocked. onCreate builds the service, then initViews
 * wires the views and the adapter, whose unblock callback leads back into unblockUser, and then
 * loadBlockedUsers issues the request. initViews must run first because both network callbacks
 * touch the progress bar, empty text, list and adapter. Those three views act as one shared state:
 * loading, empty or list.
 */
package com.example.frontend;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.frontend.models.BlockedUserResponse;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlockedUsersActivity extends AppCompatActivity {
    private static final String TAG = "BlockedUsersActivity";

    private RecyclerView rvBlockedUsers;
    private ProgressBar progressLoading;
    private TextView tvEmpty;
    private BlockedUsersAdapter adapter;

    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);

        // Built before loadBlockedUsers runs, since that call and every later unblock go through
        // this one service instance.
        apiService = ApiClient.getClient().create(ApiService.class);

        initViews();
        loadBlockedUsers();
    }

    private void initViews() {
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(v -> finish());

        progressLoading = findViewById(R.id.progress_loading);
        tvEmpty = findViewById(R.id.tv_empty);
        rvBlockedUsers = findViewById(R.id.rv_blocked_users);
        rvBlockedUsers.setLayoutManager(new LinearLayoutManager(this));

        // The position passed here is not used for removal: unblockUser finds the row again by
        // user once the server answers.
        adapter = new BlockedUsersAdapter(this, (user, position) -> unblockUser(user, position));
        rvBlockedUsers.setAdapter(adapter);
    }

    private void loadBlockedUsers() {
        // Enter the loading state: only the spinner shows until a callback decides between the
        // empty text and the list.
        progressLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        rvBlockedUsers.setVisibility(View.GONE);

        apiService.getBlockedUsers().enqueue(new Callback<List<BlockedUserResponse>>() {
            @Override
            public void onResponse(Call<List<BlockedUserResponse>> call, Response<List<BlockedUserResponse>> response) {
                // The spinner is hidden on every response, so a non-2xx reply also leaves loading.
                progressLoading.setVisibility(View.GONE);

                if (response.isSuccessful() && response.body() != null) {
                    List<BlockedUserResponse> users = response.body();
                    // A 200 with an empty body shows the empty text and keeps the list GONE.
                    if (users.isEmpty()) {
                        tvEmpty.setVisibility(View.VISIBLE);
                    } else {
                        rvBlockedUsers.setVisibility(View.VISIBLE);
                        adapter.setUsers(users);
                    }
                } else {
                    // On a failed status or a null body only a toast appears; the empty text and
                    // list both stay hidden.
                    Toast.makeText(BlockedUsersActivity.this, "Failed to load blocked users", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<BlockedUserResponse>> call, Throwable t) {
                progressLoading.setVisibility(View.GONE);
                Log.e(TAG, "Network error", t);
                Toast.makeText(BlockedUsersActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void unblockUser(BlockedUserResponse user, int position) {
        // The list stays visible under the spinner while the request runs.
        progressLoading.setVisibility(View.VISIBLE);

        // The server is addressed by the blocked user's id, not by the row.
        apiService.unblockUser(user.getBlockedUserId()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressLoading.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    // The row is looked up again, as rows answered earlier may have shifted it.
                    adapter.removeUser(adapter.indexOf(user));
                    Toast.makeText(BlockedUsersActivity.this, "User unblocked", Toast.LENGTH_SHORT).show();
                    // Removing the last row switches to the same empty state that loadBlockedUsers
                    // shows for an empty reply.
                    if (adapter.getItemCount() == 0) {
                        tvEmpty.setVisibility(View.VISIBLE);
                        rvBlockedUsers.setVisibility(View.GONE);
                    }
                } else {
                    Toast.makeText(BlockedUsersActivity.this, "Failed to unblock", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                progressLoading.setVisibility(View.GONE);
                // On a network failure the row is left in place, so the user can tap Unblock
                // again.
                Toast.makeText(BlockedUsersActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
