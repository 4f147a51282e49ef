package com.ixsarex.services.common.client.http.error;

import com.google.common.collect.ImmutableSet;
import com.ixsarex.services.common.client.http.exception.ServiceHttpClientException;
import com.ixsarex.services.common.client.retry.RetryPolicy;
import com.ixsarex.services.common.client.retry.delays.ExponentialRetryDelays;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.ws.rs.ProcessingException;

import org.apache.http.NoHttpResponseException;

/**
 * HTTP Error Retried Policy retries on recoverable HTTP error status codes,
 * as well as {@link IOException} and some sporadic exceptions from
 * {@link ProcessingException} (with {@link NoHttpResponseException} and
 * {@link SSLException} and message "SSL peer shut down incorrectly").
 * Those errors are retried using exponential retry delays.
 *
 */
public class HttpExponentialRetryPolicy extends ExponentialRetryDelays implements RetryPolicy {
    /**
     * Default recoverable response status codes include:
     * <ul>
     * <li>BAD_GATEWAY (502)</li>
     * <li>SERVICE_UNAVAILABLE (503)</li>
     * <li>GATEWAY_TIMEOUT (504)</li>
     * </ul>
     */
    private static final Set<Integer> DEFAULT_RECOVERABLE_STATUS_CODES = ImmutableSet.of(
            502,
            503,
            504);
    /**
     * Only exactly this message makes an SSLException retryable.
     */
    static final String SSL_PEER_SHUT_DOWN_INCORRECTLY_MESSAGE = "SSL peer shut down incorrectly";
    private static final int DEFAULT_RETRY_ATTEMPTS = 5;

    private final Set<Integer> recoverableErrorCodes;
    private final int retryAttempts;

    public HttpExponentialRetryPolicy() {
        this(DEFAULT_RECOVERABLE_STATUS_CODES, DEFAULT_RETRY_ATTEMPTS);
    }

    /**
     * The set is used as given. Its codes are matched against
     * ServiceHttpClientException.getStatus(), and retryAttempts becomes getMaxRetries().
     */
    public HttpExponentialRetryPolicy(Set<Integer> recoverableErrorCodes, int retryAttempts) {
        this.recoverableErrorCodes = recoverableErrorCodes;
        this.retryAttempts = retryAttempts;
    }

    @Override
    public int getMaxRetries() {
        return retryAttempts;
    }

    @Override
    public boolean isErrorRecoverable(Throwable throwable) {
        // Only a ServiceHttpClientException whose status is in the set counts here. With the
        // defaults, a 500 or 404 is not retried.
        boolean serviceHttpClientException =
                (throwable instanceof ServiceHttpClientException
                        && recoverableErrorCodes.contains(((ServiceHttpClientException) throwable).getStatus()));
        // UnknownHostException is an IOException, but it is explicitly not treated as recoverable.
        return serviceHttpClientException
                || (throwable instanceof IOException && !(throwable instanceof UnknownHostException))
                || isRetryableProcessingException(throwable);
    }

    /**
     * Only the direct cause is inspected. A matching exception nested deeper in the chain is not
     * retried.
     */
    private boolean isRetryableProcessingException(Throwable throwable) {
        Throwable cause = throwable.getCause();
        return throwable instanceof ProcessingException && (cause instanceof NoHttpResponseException
                || isRetryableSSLException(cause));
    }

    private boolean isRetryableSSLException(Throwable throwable) {
        return throwable instanceof SSLException
                && SSL_PEER_SHUT_DOWN_INCORRECTLY_MESSAGE.equals(throwable.getMessage());
    }

}
