/*
 * Gson model of one connection returned by getConnections. Each field binds through
 * @SerializedName, and the getters return the values unchanged. ConnectionEntity repeats these
 * eight fields and adds message and sync bookkeeping.
 */
package com.example.frontend.models;

import com.google.gson.annotations.SerializedName;

public class Connection {
    @SerializedName("id")
    private String id;
    
    @SerializedName("firebase_room_id")
    private String firebaseRoomId;
    
    @SerializedName("status")
    private String status;
    
    @SerializedName("created_at")
    private String createdAt;
    
    @SerializedName("other_user_name")
    private String otherUserName;
    
    @SerializedName("other_user_id")
    private String otherUserId;
    
    /**
     * The field name ends in Url but the JSON key does not; if the key string no longer matches
     * the server, the field is left null with no error.
     */
    @SerializedName("other_user_profile_pic")
    private String otherUserProfilePicUrl;
    
    @SerializedName("is_chat_disabled")
    private boolean isChatDisabled;
    
    public String getId() {
        return id;
    }
    
    public String getFirebaseRoomId() {
        return firebaseRoomId;
    }
    
    public String getStatus() {
        return status;
    }
    
    /**
     * Kept as the raw string sent, not parsed into a date.
     */
    public String getCreatedAt() {
        return createdAt;
    }
    
    public String getOtherUserName() {
        return otherUserName;
    }

    public String getOtherUserId() {
        return otherUserId;
    }
    
    public String getOtherUserProfilePicUrl() {
        return otherUserProfilePicUrl;
    }
    
    public boolean isChatDisabled() {
        return isChatDisabled;
    }
}
