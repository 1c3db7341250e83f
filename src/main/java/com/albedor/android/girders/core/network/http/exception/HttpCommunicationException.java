package com.albedor.android.girders.core.network.http.exception;

/**
 * A failure to talk to the server.
 */
public class HttpCommunicationException extends Exception {

    public HttpCommunicationException(Throwable cause) {
        super(cause);
    }
}
