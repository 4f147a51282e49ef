/*
 * Describes how a service authenticates, either simply or through an authorization URI: first a
 * URI is built from configuration, redirect URI and state, then a code is exchanged for result
 * values.
 */
package com.ixsarex.services.spi;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nullable;

public interface Authentication {

    enum Type {
        SIMPLE,
        AUTH_URI
    }

    Type getType();

    URI getAuthenticationUri(Map<String, Object> configuration, String redirectUri, String state);

    Map<String, Object> getAuthenticationResult(
            Map<String, Object> configuration, @Nullable String authCode, @Nullable String redirectUri);

    /**
     * The context defaults unpack their context and call the map-based methods, so the proxy
     * configuration is not passed on.
     */
    default URI getAuthenticationUri(GetAuthenticationUriContext context) {
        return getAuthenticationUri(context.configuration(), context.redirectUri(), context.state());
    }

    default Map<String, Object> getAuthenticationResult(GetAuthenticationResultContext context) {
        return getAuthenticationResult(context.configuration(), context.authCode(), context.redirectUri());
    }
}
