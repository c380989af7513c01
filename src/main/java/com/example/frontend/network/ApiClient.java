package com.example.frontend.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Process-wide holder of the single Retrofit instance and the shared auth interceptor.
 */
public class ApiClient {

    private static Retrofit retrofit;
    /** The lyt.api.base_url system property points the app at another backend, such as a local stand-in. */
    private static final String BASE_URL =
            System.getProperty("lyt.api.base_url", "https://backend.example/api/v1/");
    /**
     * Created eagerly so setAuthToken and logout work before init or getClient. The client built
     * later uses this same object.
     */
    private static AuthInterceptor authInterceptor = new AuthInterceptor(null);
    private static TokenManager tokenManager;
    
    /**
     * Initialize ApiClient with application context for token persistence
     */
    public static void init(Context context) {
        // Only the first call builds the TokenManager; later calls are ignored.
        if (tokenManager == null) {
            tokenManager = new TokenManager(context);
            // Load existing token if user was previously logged in
            String savedToken = tokenManager.getAccessToken();
            // Restores a saved token so requests after a restart carry it without a new login.
            if (savedToken != null) {
                authInterceptor.setToken(savedToken);
            }
        }
    }

    public static Retrofit getClient() {
        // Built once on first use. Token changes reach the existing client through the shared
        // interceptor without a rebuild.
        if (retrofit == null) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // At level NONE the interceptor stays in the chain but logs nothing.
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);

            // Auth is added before logging, so logging would see the Authorization header.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(authInterceptor)
                    .addInterceptor(logging)
                    .connectTimeout(20, TimeUnit.SECONDS) // 20 second timeout for connecting
                    .readTimeout(20, TimeUnit.SECONDS)    // 20 second timeout for reading
                    .writeTimeout(20, TimeUnit.SECONDS)   // 20 second timeout for uploading
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    // Callbacks on the main thread, as Retrofit does by itself on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static void setAuthToken(String accessToken, String refreshToken) {
        authInterceptor.setToken(accessToken);
        
        // Save tokens for persistence
        if (tokenManager != null) {
            tokenManager.saveTokens(accessToken, refreshToken);
        }
    }
    
    /**
     * Get the token manager instance
     */
    public static TokenManager getTokenManager() {
        return tokenManager;
    }
    
    /**
     * Check if user is logged in
     */
    public static boolean isLoggedIn() {
        return tokenManager != null && tokenManager.isLoggedIn();
    }
    
    /**
     * Clear all tokens and log out
     */
    public static void logout() {
        // Clears the in-memory token first, so later requests go out without an Authorization
        // header.
        authInterceptor.setToken(null);
        if (tokenManager != null) {
            tokenManager.clearTokens();
        }
    }

}
