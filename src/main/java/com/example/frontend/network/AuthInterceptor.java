/*
 * OkHttp interceptor that adds a bearer token, held in one mutable field, to each outgoing
 * request. ApiClient shares one instance and swaps the token through setToken on login and logout.
 */
package com.example.frontend.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {
    private String authToken;

    public AuthInterceptor(String token) {
        this.authToken = token;
    }

    public void setToken(String token) {
        this.authToken = token;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // With no token or an empty one, the request is sent untouched; otherwise header()
        // replaces any Authorization header already present.
        if (authToken == null || authToken.isEmpty()) {
            return chain.proceed(original);
        }

        Request request = original.newBuilder()
                .header("Authorization", "Bearer " + authToken)
                .build();

        return chain.proceed(request);
    }
}
