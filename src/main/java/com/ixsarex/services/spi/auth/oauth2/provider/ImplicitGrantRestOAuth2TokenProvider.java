/*
 * Token provider for the implicit grant. It sends the payload as query parameters of a GET to the
 * authorization URL and ignores the response body. Each call opens a fresh single-connection HTTP
 * client and closes it when the request finishes. refreshAccessToken always throws
 * ServiceException.
 */
package com.ixsarex.services.spi.auth.oauth2.provider;

import com.ixsarex.services.common.client.http.HttpClientProvider;
import com.ixsarex.services.common.client.http.RestClient;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.InvalidAuthorizationException;
import com.ixsarex.services.spi.ServiceException;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Configuration;
import com.ixsarex.services.spi.auth.oauth2.OAuth2Result;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImplicitGrantRestOAuth2TokenProvider<R extends OAuth2Result> extends OAuth2TokenProvider<R> {

    private static final Logger logger = LoggerFactory.getLogger(ImplicitGrantRestOAuth2TokenProvider.class);

    /**
     * Name prefix for the worker thread of the per-call HTTP client.
     */
    protected static final String HTTP_CLIENT_EXECUTOR_THREADS_PREFIX = "http-client-oauth-rest-implicit";

    public ImplicitGrantRestOAuth2TokenProvider(final Class<R> resultClass) {
        this(resultClass, null);
    }

    public ImplicitGrantRestOAuth2TokenProvider(final Class<R> resultClass, @Nullable final ServiceMonitor serviceMonitor) {
        super(resultClass, serviceMonitor);
    }

    @Override
    public R getAccessToken(final RequestAuthentication authentication, final Map<String, String> payload, final String authorizationURL, final OAuth2Configuration.TokenContentType contentType) {
        // contentType is ignored because the values go into the query string, not a body. The map
        // is wrapped read-only and typed as Map<String, Object> to suit queryParameters.
        return requestImplicitAccessToken(authentication, Collections.unmodifiableMap(payload), authorizationURL);
    }

    @Override
    public R refreshAccessToken(final RequestAuthentication authentication, final Map<String, String> payload, final String authorizationURL, final OAuth2Configuration.TokenContentType contentType) {
        throw new ServiceException("Access token cannot be refreshed for OAuth 2.0 Implicit grant type. This functionality is not supported.");
    }

    private R requestImplicitAccessToken(final RequestAuthentication authentication, final Map<String, Object> queryParams, final String tokenURL) {
        // try-with-resources closes the client provider and its thread pool once the blocking call
        // returns or throws.
        try (HttpClientProvider clientProvider = getHttpClientProvider(HTTP_CLIENT_EXECUTOR_THREADS_PREFIX, logger)) {
            final RestClient client = RestClient.builder(clientProvider.getHttpClient(), tokenURL, MediaType.APPLICATION_FORM_URLENCODED_TYPE)
                    .withAuthentication(authentication)
                    .setServiceMonitor(serviceMonitor)
                    .build();
            // newResult() runs when the chain is built, before the request is sent. After the GET
            // completes, the caller gets that new R with only its constructor defaults. The wait
            // is bounded by REQUEST_TIMEOUT_IN_MINUTES.
            return client.get("")
                    .queryParameters(queryParams)
                    .returnEmpty()
                    .thenReturn(newResult())
                    .blockOptional(Duration.ofMinutes(REQUEST_TIMEOUT_IN_MINUTES))
                    .orElseThrow(() -> new InvalidAuthorizationException("OAuth2 Access token request timeout."));
        }

    }
}
