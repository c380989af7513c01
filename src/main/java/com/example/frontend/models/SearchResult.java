/*
 * Gson model of one user record with profile and connection-status fields, each bound to a JSON
 * key of its exact snake_case name. Besides plain getters it offers getLocationDisplay, which
 * joins city and state into one display string. ExploreUserEntity holds the same fields plus
 * displayOrder.
 */
package com.example.frontend.models;

public class SearchResult {
    private String id;
    private String full_name;
    private String reg_no;
    private String gender;
    private String branch;
    private String state;
    private String city;
    private String profile_pic_url;
    private String connection_status;
    
    // Getters
    public String getId() {
        return id;
    }
    
    public String getFullName() {
        return full_name;
    }
    
    public String getRegNo() {
        return reg_no;
    }
    
    public String getGender() {
        return gender;
    }
    
    public String getBranch() {
        return branch;
    }
    
    public String getState() {
        return state;
    }
    
    public String getCity() {
        return city;
    }
    
    public String getProfilePicUrl() {
        return profile_pic_url;
    }
    
    public String getConnectionStatus() {
        return connection_status;
    }
    
    // Helper method to format location
    public String getLocationDisplay() {
        // Null and empty parts are skipped, and the comma is added only when both parts are
        // present. City "Kochi" and state "Kerala" give "Kochi, Kerala"; a null city gives
        // "Kerala"; both missing gives an empty string, never null.
        StringBuilder location = new StringBuilder();
        if (city != null && !city.isEmpty()) {
            location.append(city);
        }
        if (state != null && !state.isEmpty()) {
            if (location.length() > 0) {
                location.append(", ");
            }
            location.append(state);
        }
        return location.toString();
    }
}
