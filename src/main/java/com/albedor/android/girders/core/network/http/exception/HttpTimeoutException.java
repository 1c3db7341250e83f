package com.albedor.android.girders.core.network.http.exception;

/**
 * The connection or the read timed out.
 */
public class HttpTimeoutException extends Exception {

    public HttpTimeoutException(Throwable cause) {
        super(cause);
    }
}
