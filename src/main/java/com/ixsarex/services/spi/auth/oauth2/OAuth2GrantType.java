package com.ixsarex.services.spi.auth.oauth2;

import javax.annotation.Nullable;

/**
 * OAuth 2.0 grant types; {@link #getParameterValue()} is the {@code grant_type} sent to the token endpoint.
 */
public enum OAuth2GrantType {
    /**
     * The parameter value, not the constant name, is sent as grant_type; for example,
     * RESOURCE_OWNER_PASSWORD sends "password".
     */
    AUTHORIZATION_CODE("authorization_code"),
    CLIENT_CREDENTIALS("client_credentials"),
    RESOURCE_OWNER_PASSWORD("password"),
    /** The token comes with the redirect; no token request, so no {@code grant_type}. */
    IMPLICIT(null),
    SAML_2_SUCCESS_FACTORS("urn:ietf:params:oauth:grant-type:saml2-bearer");

    @Nullable
    private final String parameterValue;

    OAuth2GrantType(@Nullable String parameterValue) {
        this.parameterValue = parameterValue;
    }

    /**
     * Null only for IMPLICIT.
     */
    @Nullable
    public String getParameterValue() {
        return parameterValue;
    }
}
