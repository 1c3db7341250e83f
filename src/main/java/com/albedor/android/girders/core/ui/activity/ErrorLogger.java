package com.albedor.android.girders.core.ui.activity;

import android.util.Log;

/**
 * Default IErrorHandling which logs the error and rethrows it wrapped in a {@link RuntimeException}.
 */
public class ErrorLogger implements IErrorHandling {
    private final String logTag;

    /**
     * Create a ErrorHandling with the given log tag
     *
     * @param logTag
     *            the tag to use with the Android log(cat)
     */
    public ErrorLogger(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Always throws after logging, wrapping ex as the cause, so a call to handle never returns
     * normally.
     */
    @Override
    public void handle(int logLevel, String description, Exception ex) throws RuntimeException {
        switch (logLevel) {
        case Log.VERBOSE:
            android.util.Log.v(logTag, description, ex);
            break;
        case Log.DEBUG:
            android.util.Log.d(logTag, description, ex);
            break;
        case Log.INFO:
            android.util.Log.i(logTag, description, ex);
            break;
        case Log.WARN:
            android.util.Log.w(logTag, description, ex);
            break;
        case Log.ERROR:
            android.util.Log.e(logTag, description, ex);
            break;
        // Levels without a case here, such as ASSERT or any non-Log value, are logged at debug,
        // preceded by a line naming the level.
        default:
            android.util.Log.d(logTag, "Unexpected log level " + logLevel + " for error");
            android.util.Log.d(logTag, description, ex);
        }
        throw new RuntimeException(ex);
    }
}
