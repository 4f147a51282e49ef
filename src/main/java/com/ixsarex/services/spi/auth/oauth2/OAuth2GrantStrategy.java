package com.ixsarex.services.spi.auth.oauth2;

import com.ixsarex.services.spi.InvalidAuthorizationException;

import javax.annotation.Nullable;
import javax.ws.rs.core.UriBuilder;

/**
 * Obtains and refreshes access tokens for one OAuth 2.0 grant type, used by {@link OAuth2Authentication}.
 *
 * @param <C> implementation of {@link OAuth2Configuration}
 * @param <R> implementation of {@link OAuth2Result}
 */
public interface OAuth2GrantStrategy<C extends OAuth2Configuration, R extends OAuth2Result> {

    /**
     * @return true when the user must give consent (through the authorization URL) before a token can be issued
     */
    boolean requiresConsent();

    /**
     * @return the authorization (consent) URL, or null when the grant type has none
     */
    @Nullable
    UriBuilder getAuthorizationUrl(C configuration, String redirectUri, String state);

    /**
     * Requests a new access token.
     *
     * @param redirectUri the redirect URI used for the consent, null when requested without consent
     * @param authCode the value returned to the redirect URI, null when requested without consent
     */
    R getAccessToken(C configuration, @Nullable String redirectUri, @Nullable String authCode);

    /**
     * Throws {@link InvalidAuthorizationException} when a token cannot be requested without the user's consent.
     */
    void validateConsentRequiredForAccessTokenRequest();

    /**
     * In the shared implementation a null result is always invalid.
     */
    boolean isAuthResultValid(@Nullable R result);

    /**
     * Some grants ignore the refresh token: implicit sends an empty payload and
     * SAML_2_SUCCESS_FACTORS requests a new token.
     */
    R refreshAccessToken(C configuration, String refreshToken);

    /**
     * @param values true when the configured values are to be checked as well
     */
    void validateConfiguration(C configuration, boolean values);
}
