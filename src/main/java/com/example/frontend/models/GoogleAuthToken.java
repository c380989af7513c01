/*
 * Body for loginWithGoogle; Gson sends it as a single idToken key.
 */
package com.example.frontend.models;

public class GoogleAuthToken {
    private String idToken;

    public GoogleAuthToken(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
