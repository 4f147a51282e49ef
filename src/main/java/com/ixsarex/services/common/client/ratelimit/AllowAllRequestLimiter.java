package com.ixsarex.services.common.client.ratelimit;

import reactor.core.publisher.Mono;

/**
 * Implementation of {@link RequestLimiter} that allows all requests to be passed through to the underlying
 * {@link Mono request}.
 */
public class AllowAllRequestLimiter implements RequestLimiter {

    @Override
    public <E> Mono<E> limitRequest(Mono<E> requestMono) {
        // The request is returned unchanged, with no delay.
        return requestMono;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    @Override
    public void close() {
    }

}
