/*
 * Sets a fixed User-Agent header on every request sent by a client that registers this filter.
 */
package com.ixsarex.services.common.client.jersey;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

@Priority(Priorities.HEADER_DECORATOR)
public class UserAgentFilter implements ClientRequestFilter {
    private final String userAgent;

    public UserAgentFilter(final String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void filter(final ClientRequestContext requestContext) {
        // putSingle replaces any User-Agent values already set on the request.
        requestContext.getHeaders().putSingle("User-Agent", userAgent);
    }
}
