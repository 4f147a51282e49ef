/*
 * Lazily builds a single RequestLimiter through the given factory, gives that same instance to
 * every later caller, and closes it on close(). The shared limiter sits in an AtomicReference, so
 * the rate passed on later calls has no effect once a limiter exists. Concurrent first calls may
 * each build a limiter, but only the one stored by the compare-and-set is kept.
 */
package com.ixsarex.services.common.client.ratelimit;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Uses factory function for {@link RequestLimiter} creation to lazily instantiate {@link RequestLimiter}.
 */
public class RequestLimiterProvider implements AutoCloseable {

    private final Function<Integer, RequestLimiter> factory;
    private final AtomicReference<RequestLimiter> requestLimiter;

    public RequestLimiterProvider(Function<Integer, RequestLimiter> factory) {
        this.factory = factory;
        this.requestLimiter = new AtomicReference<>(null);
    }

    public RequestLimiter getLimiter(int limitRatePerSecond) {
        RequestLimiter existingLimiter = this.requestLimiter.get();
        if (existingLimiter != null) {
            return existingLimiter;
        }

        RequestLimiter newLimiter = this.factory.apply(limitRatePerSecond);
        // Another thread stored its limiter first, so this spare one is closed and the stored one
        // is returned.
        if (!this.requestLimiter.compareAndSet(null, newLimiter)) {
            newLimiter.close();
        }
        return this.requestLimiter.get();
    }

    @Override
    public void close() {
        RequestLimiter requestLimiter = this.requestLimiter.get();
        if (requestLimiter != null) {
            requestLimiter.close();
        }
    }

}
