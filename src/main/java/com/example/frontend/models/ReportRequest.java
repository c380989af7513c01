package com.example.frontend.models;

/**
 * Body of users/{user_id}/report/: the chosen reason, sent under the key reason.
 */
public class ReportRequest {
    private final String reason;

    public ReportRequest(String reason) {
        this.reason = reason;
    }

    public String getReason() { return reason; }
}
