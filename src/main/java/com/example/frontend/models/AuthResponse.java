/*
 * Gson model of the login and register reply, carrying the token pair, the new-user flag and basic
 * user info. Fields without @SerializedName bind to JSON keys spelled exactly like them, such as
 * access and full_name.
 */
package com.example.frontend.models;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {
    // Tokens
    private String access;
    private String refresh;

    // User info
    @SerializedName("isNewUser")
    private boolean isNewUser;
    private String email;
    private String full_name;

    // Getters
    public String getAccess() { return access; }
    public String getRefresh() { return refresh; }
    public boolean isNewUser() { return isNewUser; }
    public String getEmail() { return email; }
    public String getFullName() { return full_name; }

    // Verification status
    private boolean is_verified;
}
