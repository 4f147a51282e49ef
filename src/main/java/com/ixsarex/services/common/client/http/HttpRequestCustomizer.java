package com.ixsarex.services.common.client.http;

import javax.ws.rs.client.Invocation;

/**
 * Customizes the HTTP request within an HTTP operation.
 *
 * @see HttpOperationBuilder
 */
@FunctionalInterface
public interface HttpRequestCustomizer {
    /**
     * The returned builder, not the argument, is the one used afterwards.
     */
    Invocation.Builder apply(Invocation.Builder request);
}
