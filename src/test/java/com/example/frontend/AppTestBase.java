package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.example.backend.BackendServer;
import com.example.frontend.data.AppDatabase;
import com.example.frontend.network.ApiClient;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the backend stand-in: one server per test JVM, its state
 * and the app's process-wide singletons reset before each test, as a fresh process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    protected static BackendServer backend;
    protected Application app;

    @Before
    public void startFreshProcess() throws Exception {
        if (backend == null) {
            backend = BackendServer.start();
            System.setProperty("lyt.api.base_url", backend.baseUrl());
        }
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        setStatic(ApiClient.class, "tokenManager", null);
        ApiClient.logout();
        setStatic(AppDatabase.class, "instance", null);
        // The default ViewModel factory keeps the first test's Application (and its database file).
        setStatic(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        LYTFirebaseMessagingService.currentOpenConnectionId = null;
        // The host's part: on a device androidx.startup initialises WorkManager.
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    /** A registered user, signed in on this device as after a login; returns the user id. */
    protected String signIn(String email, String fullName, String regNo) {
        String userId = backend.createUser(email, fullName, regNo, "male", "CSE", "Tamil Nadu", "Chennai");
        ApiClient.init(app);
        ApiClient.setAuthToken(backend.accessTokenFor(userId), "refresh");
        return userId;
    }

    /** Taps the view that opens the photo picker and picks a small PNG; returns its content uri. */
    protected Uri pickPhoto(Activity activity, int viewId) {
        Uri uri = Uri.parse("content://com.example.gallery/photos/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PNG));
        activity.findViewById(viewId).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent get = shadow.getNextStartedActivityForResult().intent;
        shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadow.receiveResult(get, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    /** Uploads a photo for the user as the app's profile update does; returns the URL it is served at. */
    protected String photoOf(String userId) throws Exception {
        RequestBody photo = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("profile_pic", "p.png", RequestBody.create(MediaType.get("image/png"), PNG)).build();
        Request request = new Request.Builder().url(backend.baseUrl() + "user/profile/update/")
                .header("Authorization", "Bearer " + backend.accessTokenFor(userId)).patch(photo).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject().get("profile_pic_url").getAsString();
        }
    }

    /**
     * Binds two rows to the adapter's first item (with a photo), rebinds one of them to the second
     * (without) and waits until the photo shows in the other; returns the rebound row's image.
     */
    protected <H extends RecyclerView.ViewHolder> ImageView recycledDuringPhotoLoad(RecyclerView.Adapter<H> adapter, int imageId) {
        FrameLayout parent = new FrameLayout(app);
        H recycled = adapter.createViewHolder(parent, 0);
        H shown = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(recycled, 0);
        adapter.bindViewHolder(shown, 0);
        adapter.bindViewHolder(recycled, 1);
        waitFor("photo shown", () -> ((ImageView) shown.itemView.findViewById(imageId)).getDrawable() instanceof BitmapDrawable);
        return recycled.itemView.findViewById(imageId);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** Runs the main looper (and time) forward until the condition holds; fails after 10 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
