/*
 * Inputs for building an authorization URI; only the proxy may be null.
 */
package com.ixsarex.services.spi;

import java.util.Map;

import javax.annotation.Nullable;

public interface GetAuthenticationUriContext {

    Map<String, Object> configuration();

    @Nullable
    OnPremProxyConfiguration onPremProxyConfiguration();

    String redirectUri();

    String state();
}
