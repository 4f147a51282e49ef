/*
 * Adapts a RetryPolicy to Reactor's retryWhen: errors from the companion flux are numbered from
 * one, recoverable ones within the limit are logged and turned into a delayed signal that triggers
 * resubscription, and any other error ends the retried sequence with that error.
 */
package com.ixsarex.services.common.client.retry;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.Exceptions;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public final class FluxRetryPolicyAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(FluxRetryPolicyAdapter.class);

    private final RetryPolicy retryPolicy;

    public FluxRetryPolicyAdapter(final RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public Flux<Long> retryWhen(final Flux<Throwable> companion, final @Nullable String method, final @Nullable String request) {
        return companion
                .zipWith(Flux.range(1, retryPolicy.getMaxRetries() + 1), (throwable, index) -> {
                    if (retryPolicy.isErrorRecoverable(throwable) && index <= retryPolicy.getMaxRetries()) {
                        LOGGER.info("A request {} {} failed with recoverable error response. Attempt {}, next attempt in {} ms. Detail: {}, Root cause: {}",
                                MoreObjects.firstNonNull(method, ""),
                                MoreObjects.firstNonNull(request, ""),
                                index,
                                retryPolicy.getRetryDelay(index).toMillis(),
                                throwable.getMessage(),
                                ExceptionUtils.getRootCauseMessage(throwable));
                        return index;
                    } else {
                        // Exceptions.propagate wraps checked throwables so the lambda may throw;
                        // the thrown error terminates the companion and so fails the retried
                        // sequence.
                        throw Exceptions.propagate(throwable);
                    }
                })
                .flatMap(index -> Mono.delay(retryPolicy.getRetryDelay(index)));
    }

    /**
     * Without a method or request, the log line shows empty strings in their place.
     */
    public Flux<Long> retryWhen(final Flux<Throwable> companion) {
        return retryWhen(companion, null, null);
    }
}
