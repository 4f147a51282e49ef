/*
 * Decides which HTTP client failures are retried, on top of an exponential retry policy built with
 * these status codes and RETRY_ATTEMPTS set to 3.
 */
package com.pelvaro.console.runner.common.client;

import com.ixsarex.services.common.client.http.error.HttpExponentialRetryPolicy;
import com.ixsarex.services.common.client.http.exception.ServiceHttpClientException;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Authentication;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpStatus;

public class ConsoleScriptRetryPolicy extends HttpExponentialRetryPolicy {

    private static final int RETRY_ATTEMPTS = 3;
    /**
     * 429, 502, 503 and 504 are treated as transient.
     */
    private static final Set<Integer> RECOVERABLE_ERROR_CODES = Set.of(HttpStatus.SC_TOO_MANY_REQUESTS,
                                                                       HttpStatus.SC_BAD_GATEWAY,
                                                                       HttpStatus.SC_SERVICE_UNAVAILABLE,
                                                                       HttpStatus.SC_GATEWAY_TIMEOUT);
    private final RequestAuthentication authentication;

    public ConsoleScriptRetryPolicy(RequestAuthentication authentication) {
        super(RECOVERABLE_ERROR_CODES, RETRY_ATTEMPTS);
        this.authentication = authentication;
    }

    @Override
    public boolean isErrorRecoverable(final Throwable throwable) {
        // Example: a ConsoleHttpClientException with 503 is recoverable; 401 is recoverable only
        // with OAuth2 authentication, whose context the error handler has just invalidated; 404
        // never is.
        if (throwable instanceof ServiceHttpClientException) {
            ServiceHttpClientException ex = (ServiceHttpClientException) throwable;
            return RECOVERABLE_ERROR_CODES.contains(ex.getStatus());
        } else if (throwable instanceof ConsoleHttpClientException) {
            ConsoleHttpClientException ex = (ConsoleHttpClientException) throwable;
            return RECOVERABLE_ERROR_CODES.contains(ex.getResponseStatus()) || isUnAuthorizedComplexAuth(ex.getResponseStatus());
        } else {
            // Any other failure is retried only when its deepest cause is an IOException, such as
            // a dropped connection.
            Throwable rootCause = ExceptionUtils.getRootCause(throwable);
            return rootCause instanceof IOException;
        }
    }

    private boolean isUnAuthorizedComplexAuth(int status) {
        // With other schemes, such as NTLM or none, a 401 fails at once.
        return status == HttpStatus.SC_UNAUTHORIZED && authentication instanceof OAuth2Authentication;
    }
}
