package com.ixsarex.services.common.client.ratelimit;

import reactor.core.publisher.Mono;

/**
 * Responsible for limiting HTTP requests.
 */
public interface RequestLimiter extends AutoCloseable {

    /**
     * Applies request limiting logic to the HTTP request represented by given {@link Mono}.
     *
     * @param request HTTP request to apply limiting to.
     * @return Request with limiting logic applied.
     */
    <E> Mono<E> limitRequest(Mono<E> request);

    /**
     * {@inheritDoc}
     */
    @Override
    void close();

}
