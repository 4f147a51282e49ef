/*
 * Implements the implicit grant. The consent URL uses response_type=token, and the token value
 * from the redirect arrives as authCode. getAccessToken sends a token-style payload to the
 * authorization URL through the implicit-grant provider, then overwrites the returned result's
 * access token with authCode. Refresh also goes to the authorization URL, with an empty payload.
 * Because requiresConsent returns true, the inherited consent validation always throws.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.ixsarex.services.spi.auth.EmptyRequestAuthentication;
import com.ixsarex.services.spi.auth.oauth2.provider.ImplicitGrantRestOAuth2TokenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.Validate;

/**
 * Implicit grant: the user gives consent at the authorization URL, which returns the access token itself to the
 * redirect URI; that value is passed as the {@code authCode}. Tokens cannot be refreshed.
 */
public class OAuth2GrantStrategyImplicit<C extends OAuth2Configuration, R extends OAuth2Result>
        extends AbstractOAuth2GrantStrategy<C, R> {

    public OAuth2GrantStrategyImplicit(ImplicitGrantRestOAuth2TokenProvider<R> tokenProvider) {
        super(tokenProvider);
    }

    @Override
    public boolean requiresConsent() {
        return true;
    }

    @Override
    public UriBuilder getAuthorizationUrl(C configuration, String redirectUri, String state) {
        return authorizationUrl(configuration, "token", redirectUri, state);
    }

    @Override
    public R getAccessToken(C configuration, @Nullable String redirectUri, @Nullable String authCode) {
        // Fails before any request when no token was passed back from the redirect.
        Validate.notBlank(authCode, "Missing access token for OAuth 2 Implicit grant");
        // Payload order: response_type=token, then client_id, redirect_uri and scope, each only if
        // non-blank. No client secret is sent.
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("response_type", "token");
        putIfNotBlank(payload, "client_id", configuration.getClientId());
        putIfNotBlank(payload, "redirect_uri", redirectUri);
        putIfNotBlank(payload, "scope", configuration.getScope());
        R result = tokenProvider.getAccessToken(new EmptyRequestAuthentication(), payload,
                configuration.getAuthorizationUrl(), getTokenContentType(configuration));
        // Whatever access token the provider returned, the one from the redirect is the one kept.
        result.setAccessToken(authCode);
        return result;
    }

    @Override
    public R refreshAccessToken(C configuration, String refreshToken) {
        // The refresh token argument is not sent; the provider gets an empty map and the
        // authorization URL.
        return tokenProvider.refreshAccessToken(new EmptyRequestAuthentication(), new LinkedHashMap<>(),
                configuration.getAuthorizationUrl(), getTokenContentType(configuration));
    }

    @Override
    public void validateConfiguration(C configuration, boolean values) {
        Validate.notBlank(configuration.getClientId(), "Missing Client ID for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getAuthorizationUrl(), "Missing Authorization URL for OAuth 2 Authentication.");
    }
}
