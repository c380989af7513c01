/*
 * Body for initiateConnection; Gson writes it as a single receiver_id key, because the field name
 * is used exactly as written.
 */
package com.example.frontend.models;

/**
 * Model class for connection initiate request
 */
public class ConnectionInitiateRequest {
    private String receiver_id;
    
    public ConnectionInitiateRequest(String receiverId) {
        this.receiver_id = receiverId;
    }
    
    public String getReceiverId() {
        return receiver_id;
    }
    
    public void setReceiverId(String receiverId) {
        this.receiver_id = receiverId;
    }
}
