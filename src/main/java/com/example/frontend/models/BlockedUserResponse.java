/*
 * Gson model of one entry in the list returned by getBlockedUsers. Each field binds to its
 * snake_case key, and a key missing from the JSON leaves that field null.
 */
package com.example.frontend.models;

import com.google.gson.annotations.SerializedName;

/**
 * Response model for GET /api/v1/users/blocked/ endpoint
 */
public class BlockedUserResponse {
    @SerializedName("blocked_user_id")
    private String blockedUserId;
    
    @SerializedName("full_name")
    private String fullName;
    
    @SerializedName("profile_pic_url")
    private String profilePicUrl;
    
    public String getBlockedUserId() {
        return blockedUserId;
    }
    
    public String getFullName() {
        return fullName;
    }
    
    public String getProfilePicUrl() {
        return profilePicUrl;
    }
}
