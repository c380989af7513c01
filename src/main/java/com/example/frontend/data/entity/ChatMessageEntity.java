/*
 * Room row for one chat message, keyed by firestoreDocId and indexed on roomId so queries that
 * filter messages by room can use the index instead of scanning the table.
 */
package com.example.frontend.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "chat_messages",
        indices = {@Index(value = {"roomId"})})
public class ChatMessageEntity {
    @PrimaryKey
    @NonNull
    public String firestoreDocId;
    
    @NonNull
    public String roomId;
    
    public String senderId;
    public String text;
    public String status;
    public boolean isEdited;
    public boolean isDeleted;
    public long timestampMillis;
}
