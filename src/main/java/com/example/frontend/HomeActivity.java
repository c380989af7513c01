/*
 * Hosts the main screen, where a two-page pager holds the Explore and Chats fragments under
 * matching tabs, and the top bar buttons open search and the own profile. Creating it also
 * schedules the periodic background sync and asks the backend once for the latest app version. The
 * version check is asynchronous: its callback compares the server's version code with the build's
 * own and only then builds the update dialog, which is dismissible unless the server marks the
 * update as forced.
 */
package com.example.frontend;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.example.frontend.models.UpdateResponse;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;
import com.example.frontend.sync.SyncScheduler;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen: Explore and Chats tabs, search and profile buttons, background sync and the app
 * version check.
 */
public class HomeActivity extends AppCompatActivity {

    private static final String TAG = "HomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // ApiClient is initialised before anything else here uses it, including the version check
        // started at the end of onCreate.
        ApiClient.init(this);

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        // Page 0 is Explore and every other position is Chats; the tab labels set below rely on
        // the same order, so reordering pages means changing both places.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return position == 0 ? new ExploreFragment() : new ChatsFragment();
            }

            @Override
            public int getItemCount() {
                // Must match the two cases handled in createFragment and in the tab label
                // callback.
                return 2;
            }
        });
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(position == 0 ? "Explore" : "Chats")).attach();

        findViewById(R.id.iv_search).setOnClickListener(
                v -> startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.iv_profile).setOnClickListener(
                v -> startActivity(new Intent(this, MyProfileActivity.class)));

        // Runs on every creation of this screen; the scheduler keeps an already queued sync, so
        // recreating the activity does not restart its period.
        SyncScheduler.schedule(this);
        checkAppVersion();
    }

    private void checkAppVersion() {
        ApiClient.getClient().create(ApiService.class).checkAppVersion()
                .enqueue(new Callback<UpdateResponse>() {
                    @Override
                    public void onResponse(Call<UpdateResponse> call, Response<UpdateResponse> response) {
                        UpdateResponse update = response.body();
                        // A response arriving after the screen closed, an error status or an empty
                        // body shows nothing, so no dialog is attached to a finishing activity.
                        if (isDestroyed() || isFinishing() || !response.isSuccessful() || update == null) return;
                        // Only a strictly newer build prompts: a server code of 12 against a build
                        // code of 11 shows the dialog, while 11 against 11 does not.
                        if (update.latest_version_code > BuildConfig.VERSION_CODE) {
                            showUpdateDialog(update);
                        }
                    }

                    @Override
                    public void onFailure(Call<UpdateResponse> call, Throwable t) {
                        // A failed check is only logged; it is not retried until the next time
                        // this screen is created.
                        Log.w(TAG, "Version check failed", t);
                    }
                });
    }

    /** A forced update can't be dismissed and has no "Later". */
    private void showUpdateDialog(UpdateResponse update) {
        // A forced update makes the dialog non-cancelable, so back presses and outside taps do not
        // close it; "Update" opens download_url with ACTION_VIEW.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.LYT_UpdateDialog)
                .setTitle("Update available")
                .setMessage("Version " + update.latest_version_name + " is available.")
                .setCancelable(!update.force_update)
                .setPositiveButton("Update", (d, w) -> startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(update.download_url))));
        // "Later" exists only for optional updates, leaving a forced update with the single
        // "Update" button.
        if (!update.force_update) {
            builder.setNegativeButton("Later", null);
        }
        builder.show();
    }
}
