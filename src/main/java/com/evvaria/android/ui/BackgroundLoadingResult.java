package com.evvaria.android.ui;

/**
 * What a background load hands to the UI thread: either its response or the exception that ended
 * it.
 */
public class BackgroundLoadingResult {

    private final Object response;
    private final Exception exception;

    public BackgroundLoadingResult(Object response) {
        this.response = response;
        this.exception = null;
    }

    public BackgroundLoadingResult(Exception exception) {
        this.response = null;
        this.exception = exception;
    }

    /**
     * Null when the load failed.
     */
    public Object getResponse() {
        return response;
    }

    /**
     * Null when the load succeeded.
     */
    public Exception getException() {
        return exception;
    }
}
