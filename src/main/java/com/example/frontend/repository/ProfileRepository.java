/*
 * Caches the current user's profile and chat partners' profiles in Room, and talks to the backend
 * API to refresh or update them. On success, refresh and update calls map the response through
 * EntityMapper, queue the upsert on a single-thread executor and call back straight away. The UI
 * observing getMyProfile or getPartnerProfile sees the change once the write lands.
 * updateMyProfile sends four text fields as multipart parts and, when a photo Uri is given, first
 * copies the photo into the app cache through prepareFilePart.
 */
package com.example.frontend.repository;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.EntityMapper;
import com.example.frontend.data.dao.PartnerProfileDao;
import com.example.frontend.data.dao.UserProfileDao;
import com.example.frontend.data.entity.PartnerProfileEntity;
import com.example.frontend.data.entity.UserProfileEntity;
import com.example.frontend.models.ChatPartnerProfileResponse;
import com.example.frontend.models.UserProfileResponse;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileRepository {

    private static final String TAG = "ProfileRepository";

    private final UserProfileDao userProfileDao;
    private final PartnerProfileDao partnerProfileDao;
    private final ApiService apiService;
    /**
     * One worker thread runs all profile DAO writes in order.
     */
    private final ExecutorService executor;
    private final Application application;

    public ProfileRepository(Application application) {
        this.application = application;
        AppDatabase db = AppDatabase.getInstance(application);
        userProfileDao = db.userProfileDao();
        partnerProfileDao = db.partnerProfileDao();
        apiService = ApiClient.getClient().create(ApiService.class);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns my profile from local DB as LiveData. UI observes this.
     */
    public LiveData<UserProfileEntity> getMyProfile() {
        // Only the local row is read; refreshMyProfile brings it up to date from the server.
        return userProfileDao.getMyProfile();
    }

    /**
     * Returns a partner profile from local DB as LiveData. UI observes this.
     */
    public LiveData<PartnerProfileEntity> getPartnerProfile(String connectionId) {
        // Partner profiles are looked up by connection ID, the same ID refreshPartnerProfile
        // requests.
        return partnerProfileDao.getPartnerProfile(connectionId);
    }

    /**
     * Fetches fresh profile from network and updates local cache.
     */
    public void refreshMyProfile(ProfileRefreshCallback callback) {
        apiService.getUserProfile().enqueue(new Callback<UserProfileResponse>() {
            @Override
            public void onResponse(Call<UserProfileResponse> call, Response<UserProfileResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    UserProfileResponse body = response.body();
                    UserProfileEntity entity = EntityMapper.toEntity(body);
                    // The upsert is queued, and onSuccess receives the response body without
                    // waiting for the write to finish.
                    executor.execute(() -> userProfileDao.upsert(entity));
                    if (callback != null) callback.onSuccess(body);
                } else {
                    Log.e(TAG, "Failed to fetch profile: " + response.code());
                    // The HTTP status code is passed on, which separates server rejections from
                    // the transport failures reported to onNetworkError.
                    if (callback != null) callback.onFailure(response.code());
                }
            }

            @Override
            public void onFailure(Call<UserProfileResponse> call, Throwable t) {
                Log.e(TAG, "Network error fetching profile", t);
                if (callback != null) callback.onNetworkError(t);
            }
        });
    }

    /**
     * Fetches partner profile from network and updates local cache.
     */
    public void refreshPartnerProfile(String connectionId, PartnerProfileCallback callback) {
        apiService.getPartnerProfile(connectionId).enqueue(new Callback<ChatPartnerProfileResponse>() {
            @Override
            public void onResponse(Call<ChatPartnerProfileResponse> call,
                                   Response<ChatPartnerProfileResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ChatPartnerProfileResponse body = response.body();
                    PartnerProfileEntity entity = EntityMapper.toEntity(body);
                    // Same pattern as refreshMyProfile: the cache write is queued and the callback
                    // gets the body at once.
                    executor.execute(() -> partnerProfileDao.upsert(entity));
                    if (callback != null) callback.onSuccess(body);
                } else {
                    Log.e(TAG, "Failed to fetch partner profile: " + response.code());
                    // Unlike the own-profile refresh, a partner failure carries no status code.
                    if (callback != null) callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ChatPartnerProfileResponse> call, Throwable t) {
                Log.e(TAG, "Network error fetching partner profile", t);
                if (callback != null) callback.onNetworkError();
            }
        });
    }

    /**
     * Updates the current user's profile on the server, then updates local cache.
     * If photoUri is provided, the photo is uploaded as a multipart file part.
     */
    public void updateMyProfile(String anonymousName,
                                String academicBranch,
                                String state,
                                String city,
                                Uri photoUri,
                                ProfileUpdateCallback callback) {
        // Each text field becomes its own text/plain part.
        RequestBody rbName = RequestBody.create(MediaType.parse("text/plain"), anonymousName);
        RequestBody rbBranch = RequestBody.create(MediaType.parse("text/plain"), academicBranch);
        RequestBody rbState = RequestBody.create(MediaType.parse("text/plain"), state);
        RequestBody rbCity = RequestBody.create(MediaType.parse("text/plain"), city);

        MultipartBody.Part part = null;
        if (photoUri != null) {
            // prepareFilePart copies the whole file on the calling thread before the request is
            // enqueued; if it returns null, Retrofit skips the null part and the update goes out
            // with the text fields only.
            part = prepareFilePart("profile_pic", photoUri);
        }

        apiService.updateUserProfile(rbName, rbBranch, rbState, rbCity, part)
                .enqueue(new Callback<UserProfileResponse>() {
                    @Override
                    public void onResponse(Call<UserProfileResponse> call,
                                           Response<UserProfileResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            UserProfileEntity entity = EntityMapper.toEntity(response.body());
                            // The cache is written from the server's reply, not from the values
                            // that were sent.
                            executor.execute(() -> userProfileDao.upsert(entity));
                            if (callback != null) callback.onSuccess();
                        } else {
                            // onFailure carries no detail and is shared by HTTP errors and network
                            // errors.
                            if (callback != null) callback.onFailure();
                        }
                    }

                    @Override
                    public void onFailure(Call<UserProfileResponse> call, Throwable t) {
                        Log.e(TAG, "Network error updating profile", t);
                        if (callback != null) callback.onFailure();
                    }
                });
    }

    private MultipartBody.Part prepareFilePart(String partName, Uri fileUri) {
        // try-with-resources closes the input stream on every path, including the early null
        // return.
        try (InputStream in = application.getContentResolver().openInputStream(fileUri)) {
            // openInputStream can return null when the provider yields no stream, and then there
            // is no photo part.
            if (in == null) return null;

            // Every upload uses the same cache file name, so each call overwrites the previous
            // copy.
            File file = new File(application.getCacheDir(), "profile_pic_upload.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }

            // The MIME type comes from the content resolver, falling back to image/jpeg when none
            // is reported; the part's filename stays profile_pic_upload.jpg either way.
            String mime = application.getContentResolver().getType(fileUri);
            if (mime == null) mime = "image/jpeg";
            RequestBody requestFile = RequestBody.create(MediaType.parse(mime), file);
            return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
        } catch (Exception e) {
            Log.e(TAG, "Error preparing file part", e);
            return null;
        }
    }

    // ── Callbacks ─────────────────────────────────────────────────────────

    public interface ProfileRefreshCallback {
        void onSuccess(UserProfileResponse response);

        void onFailure(int statusCode);

        void onNetworkError(Throwable t);
    }

    public interface PartnerProfileCallback {
        void onSuccess(ChatPartnerProfileResponse response);

        void onFailure();

        void onNetworkError();
    }

    public interface ProfileUpdateCallback {
        void onSuccess();

        void onFailure();
    }
}
