package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.GetAuthenticationResultContext;
import com.ixsarex.services.spi.OnPremProxyConfiguration;

import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * An object that contains Base/System Configuration, On-Premise Proxy Configuration,
 * Auth Exchange Code and the redirect URI that was used for OAuth.
 */
@AllArgsConstructor
public class BasicGetAuthenticationResultContext implements GetAuthenticationResultContext {

    private Map<String, Object> configuration;
    private OnPremProxyConfiguration onPremProxyConfiguration;
    private String authCode;
    private String redirectUri;

    @Override
    public Map<String, Object> configuration() {
        return configuration;
    }

    @Override
    public OnPremProxyConfiguration onPremProxyConfiguration() {
        return onPremProxyConfiguration;
    }

    @Override
    public String authCode() {
        return authCode;
    }

    @Override
    public String redirectUri() {
        return redirectUri;
    }

}
