/*
 * Base for authentications that send one fixed Authorization header value. It registers itself on
 * a target as a JAX-RS client filter at authentication priority. On the first authorize call it
 * builds the header through the subclass's createAuthorizationHeader and then caches it for the
 * life of the object. Each filtered request gets that header unless it already carries one.
 */
package com.ixsarex.services.spi.auth;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;

@Priority(Priorities.AUTHENTICATION)
public abstract class HeaderBasedAuthentication extends RequestAuthentication<EmptyResult> implements ClientRequestFilter {
    private String authorizationHeader;

    @Override
    public void apply(WebTarget target) {
        target.register(this);
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        // Ensures the cached header exists before it is added, even if authorize was never called
        // directly.
        authorize();
        // An Authorization header set by the caller wins; add would otherwise append a second
        // value to it.
        if(!requestContext.getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
            requestContext.getHeaders().add(HttpHeaders.AUTHORIZATION, authorizationHeader);
        }
    }

    @Override
    public RequestAuthentication<EmptyResult> authorize() {
        if(authorizationHeader==null) {
            authorizationHeader = createAuthorizationHeader();
        }
        return super.authorize();
    }

    protected abstract String createAuthorizationHeader();
}
