package com.ixsarex.services.common.client.http;

/**
 * HTTP methods supported by {@link RestClient}; the names are the wire verbs.
 */
public enum HttpMethod {
    GET(false),
    POST(true),
    PUT(true),
    PATCH(true),
    DELETE(false),
    OPTIONS(false),
    HEAD(false);

    /**
     * True only for POST, PUT and PATCH. GET, DELETE, OPTIONS and HEAD report that no request
     * entity is sent.
     */
    private final boolean requestBody;

    HttpMethod(boolean requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * @return true when a request entity is sent with this method
     */
    public boolean hasRequestBody() {
        return requestBody;
    }
}
