/*
 * Supplies the shared token logic that each grant strategy builds on. Subclasses build a payload
 * map and call requestToken, which sends it to the configured token URL through the shared token
 * provider with no request authentication. The defaults assume no consent and no authorization
 * URL, and refreshing uses the standard refresh-token form. The static helpers keep payload and
 * query order stable and skip blank optional values.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.ixsarex.services.spi.InvalidAuthorizationException;
import com.ixsarex.services.spi.auth.EmptyRequestAuthentication;
import com.ixsarex.services.spi.auth.oauth2.provider.OAuth2TokenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Shared parts of the grant strategies: token requests go to {@link OAuth2Configuration#getTokenUrl()} with the
 * client credentials in the request body.
 */
abstract class AbstractOAuth2GrantStrategy<C extends OAuth2Configuration, R extends OAuth2Result>
        implements OAuth2GrantStrategy<C, R> {

    /**
     * Shared by all calls of this strategy; each subclass constructor passes in the provider type
     * it needs.
     */
    protected final OAuth2TokenProvider<R> tokenProvider;

    protected AbstractOAuth2GrantStrategy(OAuth2TokenProvider<R> tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    @Override
    public boolean requiresConsent() {
        return false;
    }

    @Override
    @Nullable
    public UriBuilder getAuthorizationUrl(C configuration, String redirectUri, String state) {
        return null;
    }

    /**
     * With the default requiresConsent this never throws. Consent-based subclasses that return
     * true make it throw on every call.
     */
    @Override
    public void validateConsentRequiredForAccessTokenRequest() {
        if (requiresConsent()) {
            throw new InvalidAuthorizationException(OAuth2Authentication.ERROR_MESSAGE_ACCESS_TOKEN_REQUIRED);
        }
    }

    @Override
    public boolean isAuthResultValid(@Nullable R result) {
        return result != null && result.isValid();
    }

    @Override
    public R refreshAccessToken(C configuration, String refreshToken) {
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("grant_type", "refresh_token");
        payload.put("refresh_token", refreshToken);
        putClientCredentials(payload, configuration);
        return tokenProvider.refreshAccessToken(new EmptyRequestAuthentication(), payload, configuration.getTokenUrl(),
                getTokenContentType(configuration));
    }

    protected R requestToken(C configuration, Map<String, String> payload) {
        return tokenProvider.getAccessToken(new EmptyRequestAuthentication(), payload, configuration.getTokenUrl(),
                getTokenContentType(configuration));
    }

    /**
     * Sends the credentials in the body, not as request authentication. A null, empty or
     * whitespace-only id or secret is left out.
     */
    protected static void putClientCredentials(Map<String, String> payload, OAuth2Configuration configuration) {
        putIfNotBlank(payload, "client_id", configuration.getClientId());
        putIfNotBlank(payload, "client_secret", configuration.getClientSecret());
    }

    protected static void putIfNotBlank(Map<String, String> payload, String name, @Nullable String value) {
        if (StringUtils.isNotBlank(value)) {
            payload.put(name, value);
        }
    }

    protected static UriBuilder authorizationUrl(OAuth2Configuration configuration, String responseType,
                                                 String redirectUri, String state) {
        UriBuilder builder = UriBuilder.fromUri(configuration.getAuthorizationUrl())
                .queryParam("response_type", responseType)
                .queryParam("client_id", configuration.getClientId())
                .queryParam("redirect_uri", redirectUri);
        if (StringUtils.isNotBlank(configuration.getScope())) {
            builder.queryParam("scope", configuration.getScope());
        }
        return builder.queryParam("state", state);
    }

    /**
     * A null content type on the configuration falls back to form URL encoded.
     */
    protected static OAuth2Configuration.TokenContentType getTokenContentType(OAuth2Configuration configuration) {
        return ObjectUtils.defaultIfNull(configuration.getTokenContentType(),
                OAuth2Configuration.TokenContentType.APPLICATION_FORM_URLENCODED);
    }
}
