/*
 * A mutable holder for one HTTP response, filled through its setters. The request id is set
 * afterwards, for example by HttpModelUtil, so a response can be matched with its request. Until
 * it is set, statusCode reads as 0 and the other fields read as null.
 */
package com.albedor.android.girders.core.network.http.model;

import java.util.Map;

/**
 * An HTTP response with the id of the request it answers.
 */
public class Response {

    private String requestId;
    private int statusCode;
    private String statusReasonPhrase;
    private String contentType;
    private byte[] responseData;
    private Map<String, String> headers;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusReasonPhrase(String statusReasonPhrase) {
        this.statusReasonPhrase = statusReasonPhrase;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        // The array is kept as given, not copied, so later changes by the caller show through
        // getResponseData.
        this.responseData = responseData;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
