/*
 * Implements the SuccessFactors SAML 2 bearer grant. Both a new token and a refresh send the same
 * payload, built from client id, user id, private key and company id, to the configured token URL.
 * The refresh token argument plays no part, so each refresh is a fresh token request. Consent and
 * the authorization URL keep the no-consent defaults.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.ixsarex.services.spi.auth.EmptyRequestAuthentication;
import com.ixsarex.services.spi.auth.oauth2.provider.Saml2SuccessFactorsOAuth2TokenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.Validate;

/**
 * SAP SuccessFactors SAML 2.0 bearer assertion grant: an assertion is requested from {@code <tokenUrl>/idp} and
 * exchanged at {@code <tokenUrl>/token}, no consent. No refresh token is issued, a refresh requests a new token.
 */
public class OAuth2GrantStrategySaml2SuccessFactors<C extends OAuth2Configuration, R extends OAuth2Result>
        extends AbstractOAuth2GrantStrategy<C, R> {

    public OAuth2GrantStrategySaml2SuccessFactors(Saml2SuccessFactorsOAuth2TokenProvider<R> tokenProvider) {
        super(tokenProvider);
    }

    @Override
    public R getAccessToken(C configuration, @Nullable String redirectUri, @Nullable String authCode) {
        return requestToken(configuration, payload(configuration));
    }

    @Override
    public R refreshAccessToken(C configuration, String refreshToken) {
        return tokenProvider.refreshAccessToken(new EmptyRequestAuthentication(),
                payload(configuration), configuration.getTokenUrl(), getTokenContentType(configuration));
    }

    /**
     * Payload order: client_id, user_id, private_key, company_id, grant_type, then scope only if
     * non-blank. The first four are put even if null, and no client_secret is included.
     */
    private Map<String, String> payload(C configuration) {
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("client_id", configuration.getClientId());
        payload.put("user_id", configuration.getUserId());
        payload.put("private_key", configuration.getPrivateKey());
        payload.put("company_id", configuration.getCompanyId());
        payload.put("grant_type", OAuth2GrantType.SAML_2_SUCCESS_FACTORS.getParameterValue());
        putIfNotBlank(payload, "scope", configuration.getScope());
        return payload;
    }

    @Override
    public void validateConfiguration(C configuration, boolean values) {
        Validate.notBlank(configuration.getClientId(), "Missing Client ID for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getTokenUrl(), "Missing OAuth URL for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getUserId(), "Missing User ID for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getCompanyId(), "Missing Company ID for OAuth 2 Authentication.");
        Validate.notBlank(configuration.getPrivateKey(), "Missing Private Key for OAuth 2 Authentication.");
    }
}
