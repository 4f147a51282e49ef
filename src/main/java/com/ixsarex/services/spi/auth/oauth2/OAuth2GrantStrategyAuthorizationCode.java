/*
 * Implements the authorization code grant. getAuthorizationUrl builds the consent URL with
 * response_type=code. After the redirect, getAccessToken exchanges the returned code at the token
 * URL. Because requiresConsent returns true, the inherited
 * validateConsentRequiredForAccessTokenRequest always throws for this grant.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.ixsarex.services.spi.auth.oauth2.provider.RestOAuth2TokenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.Validate;

/**
 * Authorization code grant: the user gives consent at the authorization URL, the returned code is exchanged for a token.
 */
public class OAuth2GrantStrategyAuthorizationCode<C extends OAuth2Configuration, R extends OAuth2Result>
        extends AbstractOAuth2GrantStrategy<C, R> {

    public OAuth2GrantStrategyAuthorizationCode(RestOAuth2TokenProvider<R> tokenProvider) {
        super(tokenProvider);
    }

    @Override
    public boolean requiresConsent() {
        return true;
    }

    @Override
    public UriBuilder getAuthorizationUrl(C configuration, String redirectUri, String state) {
        return authorizationUrl(configuration, "code", redirectUri, state);
    }

    @Override
    public R getAccessToken(C configuration, @Nullable String redirectUri, @Nullable String authCode) {
        // Validate throws NullPointerException for a null code and IllegalArgumentException for an
        // empty or whitespace code, before any request is sent.
        Validate.notBlank(authCode, "Missing authorization code for OAuth 2 Authorization Code grant");
        // Payload order: grant_type=authorization_code, code, redirect_uri (if non-blank),
        // client_id and client_secret (each if non-blank).
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("grant_type", OAuth2GrantType.AUTHORIZATION_CODE.getParameterValue());
        payload.put("code", authCode);
        putIfNotBlank(payload, "redirect_uri", redirectUri);
        putClientCredentials(payload, configuration);
        return requestToken(configuration, payload);
    }

    @Override
    public void validateConfiguration(C configuration, boolean values) {
        Validate.notBlank(configuration.getClientId(), "Missing Client ID for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getClientSecret(), "Missing Client Secret for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getAuthorizationUrl(), "Missing Authorization URL for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getTokenUrl(), "Missing Token URL for OAuth 2 Authentication.");
    }
}
