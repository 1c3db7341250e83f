package com.evvaria.android.backend.model;

/**
 * The body of a backend response with the outcome of the request.
 */
public class ConnectionResponse {

    public enum Status {
        SUCCESS, FAILURE
    }

    private final String responseString;
    private final Status status;
    private final String message;

    public ConnectionResponse(String responseString, Status status, String message) {
        this.responseString = responseString;
        this.status = status;
        this.message = message;
    }

    public String getResponseString() {
        return responseString;
    }
}
