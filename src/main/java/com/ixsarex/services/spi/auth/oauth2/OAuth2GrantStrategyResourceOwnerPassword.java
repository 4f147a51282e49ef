/*
 * Implements the resource owner password grant. The token is requested at the token URL with the
 * configured user name and password, with no consent step. It inherits the standard refresh-token
 * request.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.ixsarex.services.spi.auth.oauth2.provider.RestOAuth2TokenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * Resource owner password credentials grant: the token is requested with the user's name and password, no consent.
 */
public class OAuth2GrantStrategyResourceOwnerPassword<C extends OAuth2Configuration, R extends OAuth2Result>
        extends AbstractOAuth2GrantStrategy<C, R> {

    public OAuth2GrantStrategyResourceOwnerPassword(RestOAuth2TokenProvider<R> tokenProvider) {
        super(tokenProvider);
    }

    @Override
    public R getAccessToken(C configuration, @Nullable String redirectUri, @Nullable String authCode) {
        // Payload order: grant_type=password, username, password, then client_id, client_secret
        // and scope, each only if non-blank. Username and password are put even when null or
        // blank, unlike the optional fields.
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("grant_type", OAuth2GrantType.RESOURCE_OWNER_PASSWORD.getParameterValue());
        payload.put("username", configuration.getUsername());
        payload.put("password", configuration.getPassword());
        putClientCredentials(payload, configuration);
        putIfNotBlank(payload, "scope", configuration.getScope());
        return requestToken(configuration, payload);
    }

    @Override
    public void validateConfiguration(C configuration, boolean values) {
        Validate.notBlank(configuration.getClientId(), "Missing Client ID for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getTokenUrl(), "Missing Token URL for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getUsername(), "Missing user name for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getPassword(), "Missing password for OAuth 2 Authentication.");
    }
}
