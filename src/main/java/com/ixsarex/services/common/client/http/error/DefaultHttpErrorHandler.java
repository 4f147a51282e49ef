package com.ixsarex.services.common.client.http.error;

import com.ixsarex.services.common.client.http.exception.ServiceHttpClientException;
import com.ixsarex.services.common.client.retry.NoRetry;
import com.ixsarex.services.common.client.retry.RetryPolicy;

import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import reactor.core.publisher.Mono;

/**
 * A default HTTP error handler.
 * 
 */
public final class DefaultHttpErrorHandler implements HttpErrorHandler {
    private final String errorMessagePrefix;
    private final Predicate<Integer> errorStatusChecker;
    private final BiFunction<String, Response, String> customErrorBodyDeserializer;
    private final boolean emptyResponseOnNotFound;
    private final RetryPolicy retryPolicy;

    private DefaultHttpErrorHandler(@Nullable String errorMessagePrefix,
            @Nullable Predicate<Integer> errorStatusChecker,
            @Nullable BiFunction<String, Response, String> customErrorBodyDeserializer,
            boolean emptyResponseOnNotFound,
            RetryPolicy retryPolicy) {
        this.errorMessagePrefix = errorMessagePrefix;
        // A null checker falls back to treating every status of 300 or above as an error, so
        // redirects fail too. For example, 204 passes, while 302 and 404 are handled as errors.
        this.errorStatusChecker = errorStatusChecker == null ?
                (statusCode -> statusCode >= 300) : errorStatusChecker;
        this.customErrorBodyDeserializer = customErrorBodyDeserializer;
        this.emptyResponseOnNotFound = emptyResponseOnNotFound;
        this.retryPolicy = retryPolicy;
    }

    /**
     * Returns a builder prefilled with this handler's settings. It passes the resolved checker,
     * which is never null, so the copy keeps the same error rule.
     */
    public Builder copy() {
        return builder()
                .setErrorMessagePrefix(errorMessagePrefix)
                .setCustomErrorStatusChecker(errorStatusChecker)
                .setCustomErrorBodyDeserializer(customErrorBodyDeserializer)
                .setEmptyResponseOnNotFound(emptyResponseOnNotFound)
                .setCustomRetryPolicy(retryPolicy);

    }

    @Override
    public Mono<Response> handleResponse(Response response) {
        // Any status the checker accepts is returned untouched and left open for the caller to
        // read and close.
        if (!errorStatusChecker.test(response.getStatus())) {
            return Mono.just(response);
        }
        // This shortcut runs only after the checker has flagged the status. A custom checker that
        // accepts 404 returns the 404 as a normal response instead. The response is closed because
        // nothing downstream reads it.
        if (response.getStatus() == 404 && emptyResponseOnNotFound) {
            response.close();
            return Mono.empty();
        }
        // The exception constructor reads the body before the finally block closes the response.
        // The close also runs if building the exception throws. The error is thrown synchronously
        // rather than returned as Mono.error.
        try {
            throw new ServiceHttpClientException(response, customErrorBodyDeserializer, errorMessagePrefix);
        } finally {
            response.close();
        }
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a handler with all defaults: 3xx and above are errors, 404 is an error, and the
     * policy is HttpExponentialRetryPolicy.
     */
    public static DefaultHttpErrorHandler create() {
        return new Builder().build();
    }

    public static class Builder {
        private String errorMessagePrefix;
        private Predicate<Integer> errorStatusChecker;
        private BiFunction<String, Response, String> customErrorBodyDeserializer;
        private boolean emptyResponseOnNotFound = false;
        /**
         * The default policy retries 502, 503 and 504 responses and most I/O failures, up to 5
         * times.
         */
        private RetryPolicy retryPolicy = new HttpExponentialRetryPolicy();

        /**
         * Sets error message prefix to be included in the error response
         * exception message.
         * 
         * @param errorMessagePrefix custom error prefix
         * @return this builder
         */
        public Builder setErrorMessagePrefix(@Nullable String errorMessagePrefix) {
            this.errorMessagePrefix = errorMessagePrefix;
            return this;
        }

        /**
         * Allows to customize which response status is considered an error
         * response.
         * 
         * @param errorStatusChecker returns true if the status given as an
         *            argument is an error response
         * @return this builder
         */
        public Builder setCustomErrorStatusChecker(@Nullable Predicate<Integer> errorStatusChecker) {
            this.errorStatusChecker = errorStatusChecker;
            return this;
        }

        /**
         * Sets the custom response body deserializer. This can be used to
         * customize exception message.
         * 
         * @param customErrorBodyDeserializer takes raw response body and
         *            customizes it
         * @return this builder
         */
        public Builder setCustomErrorBodyDeserializer(
                @Nullable BiFunction<String, Response, String> customErrorBodyDeserializer) {

            this.customErrorBodyDeserializer = customErrorBodyDeserializer;
            return this;
        }

        /**
         * Makes Not Found (404) response to be consumed and return empty result
         * instead.
         * 
         * @param emptyResponseOnNotFound true if Not Found requests should be
         *            marked as completed
         * @return this builder
         */
        public Builder setEmptyResponseOnNotFound(boolean emptyResponseOnNotFound) {
            this.emptyResponseOnNotFound = emptyResponseOnNotFound;
            return this;
        }

        /**
         * Sets custom retry policy.
         * 
         * @param retryPolicy custom retry policy
         * @return this builder
         */
        public Builder setCustomRetryPolicy(RetryPolicy retryPolicy) {
            // The value is stored without a null check and is returned as is by getRetryPolicy.
            this.retryPolicy = retryPolicy;
            return this;
        }

        /**
         * Disables recoverable errors recognition
         * 
         * @return this builder
         */
        public Builder withNoRetry() {
            // This replaces any policy set earlier. A later setCustomRetryPolicy call replaces it
            // again, so the last call wins.
            this.retryPolicy = new NoRetry();
            return this;
        }

        public DefaultHttpErrorHandler build() {
            return new DefaultHttpErrorHandler(errorMessagePrefix, errorStatusChecker, customErrorBodyDeserializer,
                    emptyResponseOnNotFound, retryPolicy);
        }

    }

}
