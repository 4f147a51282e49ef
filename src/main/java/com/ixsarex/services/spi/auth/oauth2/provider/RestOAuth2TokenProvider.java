/*
 * Token provider for a standard token endpoint. Getting and refreshing a token both make the same
 * single POST and differ only in the payload the caller supplies. Each call opens its own
 * one-connection client and posts the payload encoded by buildEntity. It then maps the JSON reply
 * to RestOAuth2TokenResponse and copies the fields into a new R. A reply without an access token
 * is rejected before any result is returned.
 */
package com.ixsarex.services.spi.auth.oauth2.provider;

import com.google.common.base.Preconditions;
import com.ixsarex.services.common.client.http.HttpClientProvider;
import com.ixsarex.services.common.client.http.RestClient;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.InvalidAuthorizationException;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Configuration;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Result;
import com.ixsarex.services.spi.auth.oauth2.RestOAuth2TokenResponse;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestOAuth2TokenProvider<R extends OAuth2Result> extends OAuth2TokenProvider<R> {

    private static final Logger logger = LoggerFactory.getLogger(RestOAuth2TokenProvider.class);

    protected static final String HTTP_CLIENT_EXECUTOR_THREADS_PREFIX = "http-client-oauth-rest";

    public RestOAuth2TokenProvider(final Class<R> resultClass) {
        this(resultClass, null);
    }

    public RestOAuth2TokenProvider(final Class<R> resultClass, @Nullable final ServiceMonitor serviceMonitor) {
        super(resultClass, serviceMonitor);
    }

    @Override
    public R getAccessToken(final RequestAuthentication authentication, final Map<String, String> payload, final String tokenURL, final OAuth2Configuration.TokenContentType contentType) {
        return requestToken(authentication, payload, tokenURL, contentType);
    }

    @Override
    public R refreshAccessToken(final RequestAuthentication authentication, final Map<String, String> payload, final String tokenURL, final OAuth2Configuration.TokenContentType contentType) {
        return requestToken(authentication, payload, tokenURL, contentType);
    }

    protected R requestToken(final RequestAuthentication authentication, final Map<String, String> payload, final String tokenURL, final OAuth2Configuration.TokenContentType contentType) {
        try (HttpClientProvider clientProvider = getHttpClientProvider(HTTP_CLIENT_EXECUTOR_THREADS_PREFIX, logger)) {
            // The builder is always given form-urlencoded as its media type; the posted entity is
            // built separately according to contentType.
            final RestClient client = RestClient.builder(clientProvider.getHttpClient(), tokenURL, MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                    .withAuthentication(authentication)
                    .setServiceMonitor(serviceMonitor)
                    .build();
            // Posts to the token URL itself through the empty path and waits up to
            // REQUEST_TIMEOUT_IN_MINUTES. Throws InvalidAuthorizationException if the reply
            // completes with no value.
            return client.post("", buildEntity(payload, contentType))
                    .returnAs(RestOAuth2TokenResponse.class)
                    .map(this::convertToResult)
                    .blockOptional(Duration.ofMinutes(REQUEST_TIMEOUT_IN_MINUTES))
                    .orElseThrow(() -> new InvalidAuthorizationException("OAuth2 Access token request timeout."));
        }
    }

    private R convertToResult(final RestOAuth2TokenResponse response) {
        // A null, empty or whitespace-only access_token fails here with IllegalArgumentException
        // inside the reactive map. The failure reaches the caller from the blocking call.
        Preconditions.checkArgument(StringUtils.isNotBlank(response.getAccessToken()), "Access token must be present in the OAuth2 token request response!");
        final R result = newResult();
        result.setAccessToken(response.getAccessToken());
        result.setRefreshToken(response.getRefreshToken());
        // setExpiresIn stamps expiresAt from the local clock at conversion time, not from when the
        // server issued the token.
        result.setExpiresIn(response.getExpiresIn());
        result.setScope(response.getScope());
        // Copies the reply's token type, which is "bearer" when the reply omitted token_type.
        result.setTokenType(response.getTokenType());
        return result;
    }
}
