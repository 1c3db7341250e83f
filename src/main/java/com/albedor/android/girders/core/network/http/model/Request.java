package com.albedor.android.girders.core.network.http.model;

import java.util.Map;

/**
 * An HTTP request: URI, headers and, for a POST, the body with its content type and charset.
 */
public class Request {

    private String id;
    private String uri;
    private Map<String, String> headers;
    private byte[] postData;
    private String contentType;
    private String charset;

    /**
     * @return an id chosen by the caller, copied into the response
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
}
