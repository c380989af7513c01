/*
 * Gson model of the initiateConnection reply. Fields bind to snake_case keys of the same spelling,
 * and error stays null whenever the reply has no error key.
 */
package com.example.frontend.models;

/**
 * Model class for connection initiate response
 */
public class ConnectionInitiateResponse {
    private String connection_id;
    private String firebase_room_id;
    private String status;
    private String error;
    
    public String getConnectionId() {
        return connection_id;
    }
    
    public String getFirebaseRoomId() {
        return firebase_room_id;
    }
    
    public String getStatus() {
        return status;
    }
    
    public String getError() {
        return error;
    }
}
