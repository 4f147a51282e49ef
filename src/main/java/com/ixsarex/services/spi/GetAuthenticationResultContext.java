/*
 * Inputs for exchanging an authorization code; the code, redirect URI and proxy may be null.
 */
package com.ixsarex.services.spi;

import java.util.Map;

import javax.annotation.Nullable;

public interface GetAuthenticationResultContext {

    Map<String, Object> configuration();

    @Nullable
    OnPremProxyConfiguration onPremProxyConfiguration();

    @Nullable
    String authCode();

    @Nullable
    String redirectUri();
}
