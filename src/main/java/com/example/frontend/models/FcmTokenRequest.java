package com.example.frontend.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request model for registering the device's FCM token with the backend.
 */
public class FcmTokenRequest {

    /**
     * Set once in the constructor and sent under the key fcm_token.
     */
    @SerializedName("fcm_token")
    private final String fcmToken;

    public FcmTokenRequest(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getFcmToken() {
        return fcmToken;
    }
}
