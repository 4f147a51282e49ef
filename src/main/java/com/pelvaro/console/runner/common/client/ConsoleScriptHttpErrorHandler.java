package com.pelvaro.console.runner.common.client;

import com.ixsarex.services.common.client.http.error.HttpErrorHandler;
import com.ixsarex.services.common.client.retry.RetryPolicy;
import com.ixsarex.services.spi.auth.RequestAuthentication;

import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpStatus;

import reactor.core.publisher.Mono;

/**
 * 401 and recoverable statuses are thrown so the retry logic sees them; every other status,
 * including other 4xx and 5xx, is passed on as a normal response.
 */
@Slf4j
@AllArgsConstructor
public class ConsoleScriptHttpErrorHandler implements HttpErrorHandler {

    private final RequestAuthentication authentication;
    private final RetryPolicy retryPolicy;

    @Override
    public Mono<Response> handleResponse(Response response) {
        int status = response.getStatus();
        if (HttpStatus.SC_UNAUTHORIZED == status) {

            // The rejected context is dropped first, so the next attempt does not reuse it.
            invalidateAuthenticationContext();

            // read the body, so that the connection goes back to the pool before an OAuth2 retry
            response.bufferEntity();
            throw new ConsoleHttpClientException(response);
        }

        // a recoverable status (429, 502, 503, 504) is retried; the last response reaches the script
        final ConsoleHttpClientException error = new ConsoleHttpClientException(response);
        if (retryPolicy.isErrorRecoverable(error)) {
            // read the body, so that the connection goes back to the pool before the retry
            response.bufferEntity();
            throw error;
        }

        return Mono.just(response);
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    private void invalidateAuthenticationContext() {
        if (authentication != null) { // NOSONAR : authentication should not be null
            authentication.invalidateAuthContext();
        }
    }
}
