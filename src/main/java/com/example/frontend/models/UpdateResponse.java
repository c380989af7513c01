package com.example.frontend.models;

/**
 * Response model for GET /api/v1/app-version/
 */
public class UpdateResponse {
    /**
     * Public fields named exactly as the JSON keys; absent ints read as 0.
     */
    public int latest_version_code;
    public String latest_version_name;
    public boolean force_update;
    public String download_url;
}
