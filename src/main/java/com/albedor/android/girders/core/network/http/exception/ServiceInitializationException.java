package com.albedor.android.girders.core.network.http.exception;

/**
 * Thrown when a request cannot be sent because it is incomplete.
 */
public class ServiceInitializationException extends Exception {

    public ServiceInitializationException(String message) {
        super(message);
    }
}
