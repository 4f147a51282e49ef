/*
 * Carries an HTTP error response out of the error handler, so the fetch client can turn it back
 * into a response for the script.
 */
package com.pelvaro.console.runner.common.client;

import javax.ws.rs.core.Response;

public class ConsoleHttpClientException extends RuntimeException {

    private final transient Response response;

    public ConsoleHttpClientException(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public int getResponseStatus() {
        return response.getStatus();
    }
}
