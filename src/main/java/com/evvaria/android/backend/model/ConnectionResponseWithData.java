package com.evvaria.android.backend.model;

/**
 * A backend response together with the data parsed from its body.
 */
public class ConnectionResponseWithData<T> {

    private final ConnectionResponse response;
    private final T data;

    public ConnectionResponseWithData(ConnectionResponse response, T data) {
        this.response = response;
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
