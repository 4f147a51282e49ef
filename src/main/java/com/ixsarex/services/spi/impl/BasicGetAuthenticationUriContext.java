package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.GetAuthenticationUriContext;
import com.ixsarex.services.spi.OnPremProxyConfiguration;

import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * An object that contains Base/System Configuration, On-Premise Proxy Configuration,
 * Redirect URI and state nonce needed to create an Authentication URL.
 */
@AllArgsConstructor
public class BasicGetAuthenticationUriContext implements GetAuthenticationUriContext {

    /**
     * Constructor arguments follow the field order: configuration, proxy, redirectUri, state.
     * Reordering the two String fields would silently swap them at every call site.
     */
    private Map<String, Object> configuration;
    private OnPremProxyConfiguration onPremProxyConfiguration;
    private String redirectUri;
    private String state;

    @Override
    public Map<String, Object> configuration() {
        return configuration;
    }

    @Override
    public OnPremProxyConfiguration onPremProxyConfiguration() {
        return onPremProxyConfiguration;
    }

    @Override
    public String redirectUri() {
        return redirectUri;
    }

    @Override
    public String state() {
        return state;
    }

}
