/*
 * Token provider for a two-step SAML 2.0 bearer flow against an OAuth base URL. First it posts
 * client, user and private-key data to the /idp path and reads back an assertion as plain text.
 * Then it posts that assertion, with company, client, grant type and scope, to /token and converts
 * the JSON reply into a new R. Both steps share one single-connection HTTP client, which is closed
 * when requestToken returns. Getting and refreshing a token follow the same path.
 */
package com.ixsarex.services.spi.auth.oauth2.provider;

import com.google.common.base.Preconditions;
import com.ixsarex.services.common.client.http.HttpClientProvider;
import com.ixsarex.services.common.client.http.RestClient;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.InvalidAuthorizationException;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Configuration;
import com.ixsarex.services.spi.auth.oauth2.OAuth2GrantType;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Result;
import com.ixsarex.services.spi.auth.oauth2.RestOAuth2TokenResponse;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Saml2SuccessFactorsOAuth2TokenProvider<R extends OAuth2Result> extends OAuth2TokenProvider<R> {

    private static final Logger logger = LoggerFactory.getLogger(Saml2SuccessFactorsOAuth2TokenProvider.class);

    /**
     * Thread name prefix for the per-call HTTP client.
     */
    private static final String HTTP_CLIENT_EXECUTOR_THREADS_PREFIX = "http-client-oauth-saml";
    /**
     * Used both as the request path of the second step and inside the token_url value sent in the
     * first step.
     */
    private static final String TOKEN_PATH = "/token";

    public Saml2SuccessFactorsOAuth2TokenProvider(final Class<R> resultClass) {
        this(resultClass, null);
    }

    public Saml2SuccessFactorsOAuth2TokenProvider(final Class<R> resultClass, @Nullable final ServiceMonitor serviceMonitor) {
        super(resultClass, serviceMonitor);
    }

    @Override
    public R getAccessToken(final RequestAuthentication authentication, final Map<String, String> payload, final String oauthURL, final OAuth2Configuration.TokenContentType contentType) {
        return requestToken(authentication, payload, oauthURL, contentType);
    }

    @Override
    public R refreshAccessToken(final RequestAuthentication authentication, final Map<String, String> payload, final String oauthURL, final OAuth2Configuration.TokenContentType contentType) {
        return requestToken(authentication, payload, oauthURL, contentType);
    }

    public R requestToken(final RequestAuthentication<?> authentication, final Map<String, String> payload, final String oauthURL, final OAuth2Configuration.TokenContentType contentType) {
        try (HttpClientProvider clientProvider = getHttpClientProvider(HTTP_CLIENT_EXECUTOR_THREADS_PREFIX, logger)) {
            final Client client = clientProvider.getHttpClient();

            // Only logs a warning when grant_type is missing or different; the request goes ahead
            // either way.
            validateParamGrantType(payload);
            // The assertion must be fetched first, because the second request embeds it.
            final String assertion = requestAssertion(client, authentication, payload, oauthURL, contentType);
            return requestAccessToken(client, authentication, payload, oauthURL, assertion, contentType);
        }

    }

    private String requestAssertion(final Client client, final RequestAuthentication<?> authentication, final Map<String, String> data, final String oauthURL, final OAuth2Configuration.TokenContentType contentType) {
        // Accepts any response type, because the assertion body is read as a raw string rather
        // than as JSON.
        return RestClient.builder(client, oauthURL, MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                .setAccept(MediaType.WILDCARD_TYPE)
                .withAuthentication(authentication)
                .setServiceMonitor(serviceMonitor)
                .build()
                .post("/idp", buildEntity(preparePayloadForAssertion(data, oauthURL), contentType))
                .returnAs(String.class)
                .blockOptional(Duration.ofMinutes(REQUEST_TIMEOUT_IN_MINUTES))
                .orElseThrow(() -> new InvalidAuthorizationException("OAuth2 SAML 2.0 assertion request timeout."));

    }

    /**
     * Uses the same client as the assertion step and posts to TOKEN_PATH under the base URL.
     */
    private R requestAccessToken(final Client client, final RequestAuthentication authentication, final Map<String, String> data, final String oauthURL, final String assertion, final OAuth2Configuration.TokenContentType contentType) {
        return RestClient.builder(client, oauthURL, MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                .withAuthentication(authentication)
                .setServiceMonitor(serviceMonitor)
                .build()
                .post(TOKEN_PATH, buildEntity(preparePayloadForTokenRequest(data, assertion), contentType))
                .returnAs(RestOAuth2TokenResponse.class)
                .map(this::convertToResult)
                .blockOptional(Duration.ofMinutes(REQUEST_TIMEOUT_IN_MINUTES))
                .orElseThrow(() -> new InvalidAuthorizationException("OAuth2 Access token request timeout."));
    }

    private Map<String, String> preparePayloadForAssertion(final Map<String, String> data, final String oauthURL) {
        // A trailing slash is removed first, so "api/oauth/" and "api/oauth" both give
        // "api/oauth/token".
        final String tokenURL = StringUtils.removeEnd(oauthURL, "/") + TOKEN_PATH;
        final Map<String, String> payload = new HashMap<>();
        // Keys missing from data are stored with null values.
        payload.put("client_id", data.get("client_id"));
        payload.put("user_id", data.get("user_id"));
        payload.put("token_url", tokenURL);
        payload.put("private_key", data.get("private_key"));
        return payload;
    }

    private Map<String, String> preparePayloadForTokenRequest(final Map<String, String> data, final String assertion) {
        final Map<String, String> payload = new HashMap<>();
        payload.put("company_id", data.get("company_id"));
        payload.put("client_id", data.get("client_id"));
        payload.put("grant_type", data.get("grant_type"));
        payload.put("scope", data.get("scope"));
        // The raw assertion text from the first step is sent unchanged.
        payload.put("assertion", assertion);
        return payload;
    }

    private R convertToResult(final RestOAuth2TokenResponse response) {
        // Rejects a blank access_token with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(response.getAccessToken()), "Access token must be present in the OAuth2 token request response!");
        final R result = newResult();
        // Only the access token, expiry and token type are copied, so refresh token and scope stay
        // at R's constructor defaults. canBeRefreshed therefore returns false unless that
        // constructor sets a refresh token.
        result.setAccessToken(response.getAccessToken());
        result.setExpiresIn(response.getExpiresIn());
        result.setTokenType(response.getTokenType());
        return result;
    }

    private void validateParamGrantType(final Map<String, String> formData) {
        final String grantTypeValue = formData.get("grant_type");
        final String successFactorsGrantTypeValue = OAuth2GrantType.SAML_2_SUCCESS_FACTORS.getParameterValue();
        // A blank value and a mismatched value get different warnings; neither one throws.
        if (StringUtils.isBlank(grantTypeValue)) {
            logger.warn("Token request is missing required parameter {}", "grant_type");
        } else if (!successFactorsGrantTypeValue.equals(grantTypeValue)) {
            logger.warn("SuccessFactors OAuth grant type requires '{}' but '{}' is used.", successFactorsGrantTypeValue, grantTypeValue);
        }
    }
}
