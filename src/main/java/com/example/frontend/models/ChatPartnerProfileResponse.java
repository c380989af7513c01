/*
 * Gson model of the partner-profile reply for one connection. Each field binds through
 * @SerializedName to its snake_case key, and the getters return the values unchanged, so this
 * class does no checks or derivation. Its fields match PartnerProfileEntity one for one, and the
 * entity adds only lastSyncedAt.
 */
package com.example.frontend.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model class for chat partner profile response
 * Matches the API response from GET /api/v1/connections/{uuid}/partner-profile/
 */
public class ChatPartnerProfileResponse {
    @SerializedName("connection_id")
    private String connectionId;
    
    @SerializedName("connection_status")
    private String connectionStatus;
    
    @SerializedName("is_initiator")
    private boolean isInitiator;
    
    @SerializedName("other_user_id")
    private String otherUserId;
    
    @SerializedName("full_name")
    private String fullName;

    @SerializedName("reg_no")
    private String regNo;
    
    @SerializedName("gender")
    private String gender;
    
    @SerializedName("branch")
    private String branch;
    
    /**
     * location arrives as one string, unlike SearchResult, which keeps city and state apart.
     */
    @SerializedName("location")
    private String location;
    
    @SerializedName("profile_pic_url")
    private String profilePicUrl;
    
    /**
     * Block and reveal flags are taken as sent; any of these keys absent from the JSON leaves its
     * flag false, because the fields are primitive booleans.
     */
    @SerializedName("is_blocked_by_me")
    private boolean isBlockedByMe;
    
    @SerializedName("can_request_reveal")
    private boolean canRequestReveal;
    
    @SerializedName("can_accept_reveal")
    private boolean canAcceptReveal;
    
    @SerializedName("reveal_requested_by_me")
    private boolean revealRequestedByMe;

    @SerializedName("can_decline_reveal")
    private boolean canDeclineReveal;
    
    @SerializedName("is_in_cooldown")
    private boolean isInCooldown;
    
    /**
     * Counted in whole hours; a missing key leaves 0 rather than null, because the field is a
     * primitive int, so read it together with isInCooldown.
     */
    @SerializedName("cooldown_hours_remaining")
    private int cooldownHoursRemaining;
    
    /**
     * Kept as the raw string sent; no date parsing happens here.
     */
    @SerializedName("created_at")
    private String createdAt;
    
    // Getters
    public String getConnectionId() {
        return connectionId;
    }
    
    public String getConnectionStatus() {
        return connectionStatus;
    }
    
    public String getCreatedAt() {
        return createdAt;
    }
    
    public boolean isInitiator() {
        return isInitiator;
    }
    
    public String getOtherUserId() {
        return otherUserId;
    }
    
    public String getFullName() {
        return fullName;
    }
    
    public String getRegNo() {
        return regNo;
    }
    
    public String getGender() {
        return gender;
    }
    
    public String getBranch() {
        return branch;
    }
    
    public String getLocation() {
        return location;
    }
    
    public String getProfilePicUrl() {
        return profilePicUrl;
    }
    
    public boolean isBlockedByMe() {
        return isBlockedByMe;
    }
    
    public boolean canRequestReveal() {
        return canRequestReveal;
    }

    public boolean canAcceptReveal() {
        return canAcceptReveal;
    }

    public boolean isRevealRequestedByMe() {
        return revealRequestedByMe;
    }

    public boolean canDeclineReveal() { return canDeclineReveal; }

    public boolean isInCooldown() { return isInCooldown; }

    public int getCooldownHoursRemaining() { return cooldownHoursRemaining; }
}
