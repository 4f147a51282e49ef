package com.ixsarex.services.common.client.jersey;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

/**
 * Populates the 'Citrix-Request-Id' header with a unique ID to be later retrieved by the handover interceptor.
 */
@Priority(CustomPriorities.HIGHEST)
public class HttpRequestIdFilter implements ClientRequestFilter {
    public static final String REQUEST_ID_HEADER = "Citrix-Request-Id";

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // A fresh UUID per request keeps concurrent requests apart in the handover cache. HIGHEST
        // priority sets it before the handover filter reads it.
        final UUID requestId = UUID.randomUUID();
        requestContext.getHeaders().add(REQUEST_ID_HEADER, requestId.toString());
    }
}
