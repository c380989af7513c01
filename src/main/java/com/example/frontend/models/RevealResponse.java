package com.example.frontend.models;

/**
 * Response of the reveal request, accept and decline calls.
 */
public class RevealResponse {
    private String message;

    public String getMessage() { return message; }
}
