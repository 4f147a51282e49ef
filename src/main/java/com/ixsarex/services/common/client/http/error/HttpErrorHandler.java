package com.ixsarex.services.common.client.http.error;

import com.ixsarex.services.common.client.retry.RetryPolicy;

import javax.ws.rs.core.Response;

import reactor.core.publisher.Mono;

/**
 * Handles a response received from a HTTP request to prepare it for further
 * processing.
 * 
 * 
 */
public interface HttpErrorHandler {

    /**
     * Handles response received from a service client and prepares it for
     * further processing.
     * 
     * @param response the response which may be an error response
     * @return the response that's ready for further processing
     */
    Mono<Response> handleResponse(Response response);

    /**
     * Provides retry policy for associated web client.
     * 
     * @return retry policy
     */
    RetryPolicy getRetryPolicy();

}
