/*
 * Room row caching a user profile keyed by id; it holds the same fields as UserProfileResponse in
 * camelCase and adds lastSyncedAt, which that response does not carry.
 */
package com.example.frontend.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "user_profiles")
public class UserProfileEntity {
    @PrimaryKey
    @NonNull
    public String id;
    
    public String email;
    public String fullName;
    public String anonymousName;
    public String regNo;
    public String profilePicUrl;
    public boolean isVerified;
    public boolean isBanned;
    public String branch;
    public String state;
    public String city;
    public String gender;
    public String idCardUrl;
    public String createdAt;
    
    public long lastSyncedAt;
}
