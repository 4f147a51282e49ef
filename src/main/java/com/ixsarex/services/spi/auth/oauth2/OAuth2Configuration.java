package com.ixsarex.services.spi.auth.oauth2;

import javax.annotation.Nullable;

/**
 * Common configuration for OAUTH2 Authentication; which properties are needed depends on the {@link OAuth2GrantType}.
 * @see com.ixsarex.services.spi.auth.SecurityConfiguration
 */
public interface OAuth2Configuration {

    enum TokenContentType {
        APPLICATION_FORM_URLENCODED,
        APPLICATION_JSON
    }

    /**
     * Selects the grant strategy, which decides which of the properties below are sent and
     * checked.
     */
    OAuth2GrantType getGrantType();

    /**
     * Required by every grant strategy's validateConfiguration; in token requests it is left out
     * when blank, except for SAML_2_SUCCESS_FACTORS, which always puts it.
     */
    String getClientId();

    /**
     * Sent as {@code client_secret} in token requests (optional for RESOURCE_OWNER_PASSWORD).
     */
    @Nullable
    String getClientSecret();

    /**
     * The authorization (consent) endpoint: AUTHORIZATION_CODE and IMPLICIT.
     */
    @Nullable
    String getAuthorizationUrl();

    /**
     * The token endpoint; for SAML_2_SUCCESS_FACTORS the base OAuth URL, to which {@code /idp} and {@code /token}
     * are appended.
     */
    @Nullable
    String getTokenUrl();

    /**
     * Optional; sent as scope only when not blank.
     */
    @Nullable
    String getScope();

    /**
     * Resource owner's user name: RESOURCE_OWNER_PASSWORD.
     */
    @Nullable
    String getUsername();

    /**
     * Resource owner's password: RESOURCE_OWNER_PASSWORD.
     */
    @Nullable
    String getPassword();

    /**
     * Content type of the token request body, form URL encoded when not set.
     */
    @Nullable
    TokenContentType getTokenContentType();

    /**
     * SuccessFactors {@code user_id}: SAML_2_SUCCESS_FACTORS.
     */
    @Nullable
    String getUserId();

    /**
     * SuccessFactors {@code company_id}: SAML_2_SUCCESS_FACTORS.
     */
    @Nullable
    String getCompanyId();

    /**
     * SuccessFactors {@code private_key} (Base64 encoded X.509 private key): SAML_2_SUCCESS_FACTORS.
     */
    @Nullable
    String getPrivateKey();
}
