/*
 * Runs as an authentication-priority JAX-RS client filter. On each request it first makes the
 * shared OAuth2Authentication authorize, then reads its current result. It fails the request when
 * no valid token exists, and otherwise sets the Authorization header from the token type and
 * access token.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.ixsarex.services.spi.InvalidAuthorizationException;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.lang3.StringUtils;

/**
 * Authorizes each request of an {@link OAuth2Authentication} and adds its access token as the Authorization header.
 */
@Priority(Priorities.AUTHENTICATION)
public class OAuth2Filter implements ClientRequestFilter {
    private static final String BEARER = "Bearer";

    private final OAuth2Authentication<?, ?> authentication;

    public OAuth2Filter(OAuth2Authentication<?, ?> authentication) {
        this.authentication = authentication;
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        // Must run before the result is read, so that any token fetch or refresh happens first.
        authentication.authorize();
        OAuth2Result result = authentication.getAuthorizationResult();
        if (result == null || !result.isValid()) {
            throw new InvalidAuthorizationException(OAuth2Authentication.ERROR_MESSAGE_ACCESS_TOKEN_REQUIRED);
        }
        // An Authorization header already set on the request is kept, and no token is added.
        if (!requestContext.getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
            requestContext.getHeaders().add(HttpHeaders.AUTHORIZATION, getTokenType(result) + " " + result.getAccessToken());
        }
    }

    private String getTokenType(OAuth2Result result) {
        String tokenType = result.getTokenType();
        // A blank token type, or any casing of "bearer", gives "Bearer". Any other type is used as
        // given. For example, type "bearer" with token "abc" gives "Bearer abc", while type "MAC"
        // gives "MAC abc".
        return StringUtils.isBlank(tokenType) || BEARER.equalsIgnoreCase(tokenType) ? BEARER : tokenType;
    }
}
