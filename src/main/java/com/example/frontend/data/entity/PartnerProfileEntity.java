/*
 * Room row caching a chat partner's profile, one row per connection keyed by connectionId. It
 * holds the same fields as ChatPartnerProfileResponse, with the same names, and adds lastSyncedAt,
 * which the response does not carry, so the response alone cannot fill that column.
 */
package com.example.frontend.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "partner_profiles")
public class PartnerProfileEntity {
    @PrimaryKey
    @NonNull
    public String connectionId;
    
    public String otherUserId;
    public String fullName;
    public String regNo;
    public String gender;
    public String branch;
    public String location;
    public String profilePicUrl;
    public String connectionStatus;
    public boolean isInitiator;
    public String createdAt;
    
    public boolean isBlockedByMe;
    public boolean canRequestReveal;
    public boolean canAcceptReveal;
    public boolean revealRequestedByMe;
    public boolean canDeclineReveal;
    public boolean isInCooldown;
    public int cooldownHoursRemaining;

    public long lastSyncedAt;
}
