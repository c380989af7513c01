/*
 * Declares no fields, so Gson binds no JSON keys into it.
 */
package com.example.frontend.models;

public class UserResponse {
}
