/*
 * Maps a Firestore chat message document to fields through getter and setter pairs; the id is kept
 * here only for use after reading.
 */
package com.example.frontend.models;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.PropertyName;

/**
 * A message document under chat_rooms/{roomId}/messages. The document id is not part of the
 * data; the listener sets it from the snapshot.
 */
public class ChatMessage {
    private String id;
    private String senderId;
    private String text;
    private Timestamp timestamp;
    private String status;
    private boolean deleted;
    private boolean edited;

    /**
     * Firestore needs this public no-argument constructor to build the object from a snapshot.
     */
    public ChatMessage() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    @PropertyName("sender_id")
    public String getSenderId() { return senderId; }
    @PropertyName("sender_id")
    public void setSenderId(String senderId) { this.senderId = senderId; }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    public Timestamp getTimestamp() { return timestamp; }
    public void setTimestamp(Timestamp timestamp) { this.timestamp = timestamp; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    /**
     * Without the annotation Firestore would derive the property name "deleted" from isDeleted and
     * miss the stored is_deleted field.
     */
    @PropertyName("is_deleted")
    public boolean isDeleted() { return deleted; }
    @PropertyName("is_deleted")
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    /**
     * Maps isEdited to the stored is_edited field, as for is_deleted.
     */
    @PropertyName("is_edited")
    public boolean isEdited() { return edited; }
    @PropertyName("is_edited")
    public void setEdited(boolean edited) { this.edited = edited; }
}
