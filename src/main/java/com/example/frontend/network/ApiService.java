/*
 * Retrofit interface declaring the backend calls: registration and Google login, the user's
 * profile, connections and reveal actions, search and filters, blocking and reporting,
 * push-notification endpoints and the app version check. Each method returns an unexecuted Call
 * that the caller runs with execute or enqueue. The paths have no leading slash, so Retrofit
 * appends them to the path of ApiClient's base URL instead of replacing it. Gson converts request
 * bodies and replies to and from the model classes.
 */
package com.example.frontend.network;

import com.example.frontend.models.AuthResponse;
import com.example.frontend.models.BlockedUserResponse;
import com.example.frontend.models.ChatPartnerProfileResponse;
import com.example.frontend.models.Connection;
import com.example.frontend.models.ConnectionInitiateRequest;
import com.example.frontend.models.ConnectionInitiateResponse;
import com.example.frontend.models.FcmTokenRequest;
import com.example.frontend.models.FilterOptions;
import com.example.frontend.models.GoogleAuthToken;
import com.example.frontend.models.MessageNotificationRequest;
import com.example.frontend.models.ReportRequest;
import com.example.frontend.models.RevealResponse;
import com.example.frontend.models.SearchResponse;
import com.example.frontend.models.UpdateResponse;
import com.example.frontend.models.UserProfileResponse;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    @Multipart
    @POST("register/")
    Call<AuthResponse> registerUser(
            @Part("id_token") RequestBody idToken,
            @Part("reg_no") RequestBody regNo,
            @Part("full_name") RequestBody fullName,
            @Part("gender") RequestBody gender,
            @Part("branch") RequestBody branch,
            @Part("state") RequestBody state,
            @Part("city") RequestBody city,
            @Part("accepted_terms") RequestBody acceptedTerms,
            @Part MultipartBody.Part idCard
    );
    /**
     * The body goes out as JSON with a single idToken key.
     */
    @POST("auth/google/")
    Call<AuthResponse> loginWithGoogle(@Body GoogleAuthToken tokenObj);

    @GET("connections/")
    Call<java.util.List<Connection>> getConnections();
    
    /**
     * Same endpoint with a since query parameter; Retrofit leaves the parameter out when
     * sinceUtcIso is null, so that call is the same as the no-argument overload.
     */
    @GET("connections/")
    Call<java.util.List<Connection>> getConnections(@Query("since") String sinceUtcIso);


    /**
     * PATCH as a multipart form; Retrofit omits any part passed as null, so only the non-null
     * fields reach the server. The file part names itself, as in registerUser.
     */
    @Multipart
    @PATCH("user/profile/update/")
    Call<UserProfileResponse> updateUserProfile(
            @Part("anonymous_name") RequestBody anonymousName,
            @Part("branch") RequestBody branch,
            @Part("state") RequestBody state,
            @Part("city") RequestBody city,
            @Part MultipartBody.Part profilePic
    );

    @GET("user/profile/")
    Call<UserProfileResponse> getUserProfile();

    @GET("app-version/")
    Call<UpdateResponse> checkAppVersion();

    /**
     * Register the device FCM token for push notifications.
     */
    @POST("notifications/register-token/")
    Call<Void> registerFcmToken(@Body FcmTokenRequest request);

    /**
     * Send a message notification to the other user in a chat room.
     */
    @POST("notifications/send-message-notification/")
    Call<Void> sendMessageNotification(@Body MessageNotificationRequest request);


    // Search endpoints
    @GET("users/search/")
    Call<SearchResponse> searchUsers(@retrofit2.http.QueryMap Map<String, String> params);
    
    /**
     * Each map entry becomes a query parameter; Retrofit rejects a null key or value by throwing
     * IllegalArgumentException.
     */
    @GET("users/explore/")
    Call<SearchResponse> getExploreUsers(@retrofit2.http.QueryMap Map<String, String> params);
    
    @GET("users/filters/")
    Call<FilterOptions> getFilterOptions();
    
    // Connection endpoints
    @POST("connections/initiate/")
    Call<ConnectionInitiateResponse> initiateConnection(@Body ConnectionInitiateRequest request);
    
    /**
     * Retrofit URL-encodes connectionId before putting it into the path.
     */
    @GET("connections/{connectionId}/partner-profile/")
    Call<ChatPartnerProfileResponse> getPartnerProfile(@Path("connectionId") String connectionId);

    /**
     * The three reveal calls share the connection path and the RevealResponse type, and differ
     * only in the final path segment.
     */
    @POST("connections/{connectionId}/request-reveal/")
    Call<RevealResponse> requestReveal(@Path("connectionId") String connectionId);

    @POST("connections/{connectionId}/accept-reveal/")
    Call<RevealResponse> acceptReveal(@Path("connectionId") String connectionId);

    @POST("connections/{connectionId}/decline-reveal/")
    Call<RevealResponse> declineReveal(@Path("connectionId") String connectionId);

    // Block endpoints
    @POST("users/{user_id}/block/")
    Call<Void> blockUser(@Path("user_id") String userId);

    /**
     * Block, unblock and report return Call<Void>: no reply body is converted, so callers act on
     * the status code alone.
     */
    @POST("users/{user_id}/unblock/")
    Call<Void> unblockUser(@Path("user_id") String userId);

    /**
     * The reply is a JSON array, converted into a list of BlockedUserResponse.
     */
    @GET("users/blocked/")
    Call<java.util.List<BlockedUserResponse>> getBlockedUsers();
    
    // Report endpoint
    @POST("users/{user_id}/report/")
    Call<Void> reportUser(@Path("user_id") String userId, @Body ReportRequest request);
}
