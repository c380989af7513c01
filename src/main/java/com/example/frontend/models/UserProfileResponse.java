/*
 * Gson model of the user's own profile, returned by getUserProfile and updateUserProfile. No field
 * has @SerializedName, so each binds to the JSON key with exactly its name; renaming a field to
 * camelCase would leave it null. The fields match UserProfileEntity's, which adds only
 * lastSyncedAt.
 */
package com.example.frontend.models;

public class UserProfileResponse {
    private String id;
    private String email;
    private String reg_no;
    private String full_name;
    private String anonymous_name;
    private String gender;
    private String branch;
    private String state;
    private String city;
    /**
     * Primitive booleans default to false when their key is missing, so an absent is_banned makes
     * isBanned return false.
     */
    private boolean is_verified;
    private boolean is_banned;
    /**
     * URLs and created_at are kept as the raw strings sent.
     */
    private String id_card_url;
    private String profile_pic_url;
    private String created_at;
    
    // Getters
    public String getId() {
        return id;
    }
    
    public String getEmail() {
        return email;
    }
    
    public String getRegNo() {
        return reg_no;
    }
    
    public String getFullName() {
        return full_name;
    }
    
    public String getAnonymousName() {
        return anonymous_name;
    }
    
    public String getGender() {
        return gender;
    }
    
    public String getBranch() {
        return branch;
    }
    
    public String getState() {
        return state;
    }
    
    public String getCity() {
        return city;
    }
    
    public boolean isVerified() {
        return is_verified;
    }
    
    public boolean isBanned() {
        return is_banned;
    }
    
    public String getIdCardUrl() {
        return id_card_url;
    }
    
    public String getProfilePicUrl() {
        return profile_pic_url;
    }
    
    public String getCreatedAt() {
        return created_at;
    }
}
