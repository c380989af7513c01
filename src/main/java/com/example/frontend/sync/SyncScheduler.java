/*
 * Schedules one unique periodic WorkManager job under a fixed name, and the worker it runs
 * refreshes the connection list and the own profile from the network when a session exists.
 * Scheduling and cancelling both go through the same unique work name, so they act on the same
 * job.
 */
package com.example.frontend.sync;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.frontend.network.ApiClient;
import com.example.frontend.repository.ConnectionRepository;
import com.example.frontend.repository.ProfileRepository;

import java.util.concurrent.TimeUnit;

/**
 * One unique periodic background sync that refreshes the connections and the own profile.
 */
public final class SyncScheduler {

    /**
     * Shared by schedule and cancel, which find the job only through this name.
     */
    static final String WORK_NAME = "lyt_background_sync";

    private SyncScheduler() {
    }

    /** Enqueues the periodic sync; an already scheduled one is kept. */
    public static void schedule(Context context) {
        // Fifteen minutes is WorkManager's minimum interval for periodic work.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES).build();
        // KEEP leaves an already queued job and its timing untouched, so calling schedule
        // repeatedly does not reset the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    public static class SyncWorker extends Worker {

        public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            // The repositories below are built from the Application, taken from the worker's
            // application context.
            Application app = (Application) getApplicationContext();
            // The worker can run in a process where no activity has started, so ApiClient is
            // initialised before its session check.
            ApiClient.init(app);
            // Nothing to sync without a session.
            if (!ApiClient.isLoggedIn()) return Result.success();
            new ConnectionRepository(app).refreshFromNetwork();
            new ProfileRepository(app).refreshMyProfile(null);
            // Reports success once both refresh calls have been made.
            return Result.success();
        }
    }
}
