/*
 * Body for sendMessageNotification, serialized by Gson under the connection_id and message_preview
 * keys. Both fields are final and set only in the constructor, so an instance never changes after
 * it is created.
 */
package com.example.frontend.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request model for sending a message push notification.
 */
public class MessageNotificationRequest {

    @SerializedName("connection_id")
    private final String connectionId;

    @SerializedName("message_preview")
    private final String messagePreview;

    public MessageNotificationRequest(String connectionId, String messagePreview) {
        this.connectionId = connectionId;
        this.messagePreview = messagePreview;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getMessagePreview() {
        return messagePreview;
    }
}
