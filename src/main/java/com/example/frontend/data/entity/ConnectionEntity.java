/*
 * Room row for one connection, keyed by id; it holds the same fields as the Connection response
 * and adds lastMessageTimestamp, unreadCount and lastSyncedAt, which that response does not carry.
 */
package com.example.frontend.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "connections")
public class ConnectionEntity {
    @PrimaryKey
    @NonNull
    public String id;
    
    public String firebaseRoomId;
    public String status;
    public String createdAt;
    public String otherUserName;
    public String otherUserId;
    public String otherUserProfilePicUrl;
    public boolean isChatDisabled;
    public long lastMessageTimestamp;
    public int unreadCount;
    public long lastSyncedAt;
}
