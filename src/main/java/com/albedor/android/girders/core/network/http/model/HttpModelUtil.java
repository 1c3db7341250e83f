package com.albedor.android.girders.core.network.http.model;

/**
 * Helpers for the HTTP model.
 */
public final class HttpModelUtil {

    private HttpModelUtil() {
    }

    /**
     * Copies the request id into the response. A null response stays null.
     */
    public static Response createResponseWithRequestId(String requestId, Response response) {
        if (response != null) {
            response.setRequestId(requestId);
        }
        return response;
    }
}
