/*
 * Caches the user's connections in Room and refreshes them from the backend API. The UI observes
 * the DAO LiveData. refreshFromNetwork makes a delta request when a last-sync timestamp is stored,
 * and a full replace when none is stored or when the delta response is unsuccessful.
 * initiateConnection creates a connection through the API and stores a partial local row for it.
 * DAO reads and writes run on one single-thread executor, while the Retrofit callbacks only decide
 * what to queue there.
 */
package com.example.frontend.repository;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.example.frontend.data.AppDatabase;
import com.example.frontend.data.EntityMapper;
import com.example.frontend.data.dao.ConnectionDao;
import com.example.frontend.data.entity.ConnectionEntity;
import com.example.frontend.models.Connection;
import com.example.frontend.models.ConnectionInitiateRequest;
import com.example.frontend.models.ConnectionInitiateResponse;
import com.example.frontend.network.ApiClient;
import com.example.frontend.network.ApiService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectionRepository {

    private static final String TAG = "ConnectionRepository";

    private final ConnectionDao connectionDao;
    private final ApiService apiService;
    /**
     * Single thread, so a full fetch's deleteAll and insertAll run back to back with no other DAO
     * task between them.
     */
    private final ExecutorService executor;

    public ConnectionRepository(Application application) {
        connectionDao = AppDatabase.getInstance(application).connectionDao();
        apiService = ApiClient.getClient().create(ApiService.class);
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns a LiveData stream of all connections from the local Room DB.
     * UI should observe this LiveData instead of fetching from network directly.
     */
    public LiveData<List<ConnectionEntity>> getConnections() {
        return connectionDao.getAllConnections();
    }

    /**
     * Fetches connections from the network and updates local cache.
     * If a last sync timestamp exists, uses delta sync to fetch only new data.
     * Falls back to full refresh if the delta request is unsuccessful.
     */
    public void refreshFromNetwork() {
        executor.execute(() -> {
            // Queried on the executor like the other DAO calls; a value of 0 or less is taken to
            // mean no sync has happened.
            long lastSync = connectionDao.getLastSyncTimestamp();

            if (lastSync > 0) {
                // Delta sync — only fetch connections modified since last known sync
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                // Formats in UTC with a literal Z suffix at second precision, so the milliseconds
                // of lastSync are dropped.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String ifModifiedSince = sdf.format(new Date(lastSync));

                apiService.getConnections(ifModifiedSince).enqueue(new Callback<List<Connection>>() {
                    @Override
                    public void onResponse(Call<List<Connection>> call, Response<List<Connection>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            List<Connection> connections = response.body();
                            // An empty delta means nothing changed since lastSync, so nothing is
                            // written.
                            if (!connections.isEmpty()) {
                                // Delta results are only inserted, never deleted, so connections
                                // that vanished on the server stay cached until a full fetch runs.
                                List<ConnectionEntity> entities = EntityMapper.toConnectionEntities(connections);
                                executor.execute(() -> connectionDao.insertAll(entities));
                            }
                        } else {
                            // Delta fetch failed — fall back to full refresh
                            Log.e(TAG, "Delta sync failed: " + response.code() + ", falling back to full fetch");
                            // Any non-successful status or empty body triggers a full fetch, which
                            // replaces the whole table.
                            fullFetch();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Connection>> call, Throwable t) {
                        Log.e(TAG, "Network error during delta sync", t);
                        // No fallback on network errors
                    }
                });
            } else {
                // No sync timestamp — do a full fetch
                fullFetch();
            }
        });
    }

    private void fullFetch() {
        apiService.getConnections().enqueue(new Callback<List<Connection>>() {
            @Override
            public void onResponse(Call<List<Connection>> call, Response<List<Connection>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<ConnectionEntity> entities = EntityMapper.toConnectionEntities(response.body());
                    // Clearing and refilling in one task leaves the table matching the server list
                    // after each successful full fetch.
                    executor.execute(() -> {
                        connectionDao.deleteAll();
                        connectionDao.insertAll(entities);
                    });
                } else {
                    // On failure the cached rows are left untouched.
                    Log.e(TAG, "Failed to fetch connections: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Connection>> call, Throwable t) {
                Log.e(TAG, "Network error fetching connections", t);
            }
        });
    }

    /**
     * Initiates a new connection and stores the result locally.
     */
    public void initiateConnection(String receiverId, InitiateCallback callback) {
        ConnectionInitiateRequest request = new ConnectionInitiateRequest(receiverId);
        apiService.initiateConnection(request).enqueue(new Callback<ConnectionInitiateResponse>() {
            @Override
            public void onResponse(Call<ConnectionInitiateResponse> call,
                                   Response<ConnectionInitiateResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ConnectionInitiateResponse body = response.body();
                    executor.execute(() -> {
                        // Only id, room ID, status and sync time are filled from the response;
                        // other columns keep the entity's defaults until a refresh brings the full
                        // record.
                        ConnectionEntity entity = new ConnectionEntity();
                        entity.id = body.getConnectionId();
                        entity.firebaseRoomId = body.getFirebaseRoomId();
                        entity.status = body.getStatus();
                        entity.lastSyncedAt = System.currentTimeMillis();
                        connectionDao.insert(entity);
                    });
                    // The callback fires without waiting for the queued insert, so the new row may
                    // not yet be in the database when onSuccess runs.
                    if (callback != null) callback.onSuccess(body);
                } else {
                    if (callback != null) callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ConnectionInitiateResponse> call, Throwable t) {
                Log.e(TAG, "Network error initiating connection", t);
                // HTTP errors and network errors both reach the same onFailure, with no detail.
                if (callback != null) callback.onFailure();
            }
        });
    }

    public interface InitiateCallback {
        void onSuccess(ConnectionInitiateResponse response);

        void onFailure();
    }
}
