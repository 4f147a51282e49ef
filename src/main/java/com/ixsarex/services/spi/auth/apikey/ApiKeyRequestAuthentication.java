/*
 * Attaches configured API keys to outgoing JAX-RS client requests as named headers, an
 * Authorization header or URL query parameters. apply registers this object as a request filter on
 * the target, so filter runs for every request sent through it. The keys are applied in list
 * order, and then a CustomAuthState naming the added header and query parameter keys is stored on
 * the request.
 */
package com.ixsarex.services.spi.auth.apikey;

import com.google.common.collect.ImmutableSet;
import com.ixsarex.services.common.client.jersey.CustomAuthState;
import com.ixsarex.services.spi.auth.EmptyResult;
import com.ixsarex.services.spi.auth.RequestAuthentication;

import java.net.URI;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class ApiKeyRequestAuthentication extends RequestAuthentication<EmptyResult> implements ClientRequestFilter {
    private final ApiKeyConfiguration configuration;

    public ApiKeyRequestAuthentication(ApiKeyConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public RequestAuthentication<EmptyResult> validateConfiguration(boolean values) {
        // The values flag is unused, so all three checks always run, and a failing one throws
        // IllegalArgumentException with its message. Two AUTHORIZATION_HEADER keys give a count of
        // 2 and fail the last check.
        Validate.isTrue(!configuration.getApiKeys().isEmpty(), "No Api Key defined.");
        Validate.isTrue(configuration.getApiKeys().stream().noneMatch(apiKey -> StringUtils.isBlank(apiKey.getValue())),
                "Missing Api Key value.");
        Validate.isTrue(configuration.getApiKeys().stream()
                        .filter(apiKey -> apiKey.getAuthenticationMethod().equals(ApiKeyAuthenticationMethod.AUTHORIZATION_HEADER))
                        .count() <= 1,
                "Authorization Header Authentication type supports just one Api Key.");
        return this;
    }

    @Override
    public void apply(WebTarget target) {
        target.register(this);
    }

    @Override
    public void filter(ClientRequestContext request) {
        configuration.getApiKeys().forEach(apiKey -> applyApiKey(apiKey, request));
        saveAuthState(request);
    }

    /**
     * Only key names are recorded, never values, and AUTHORIZATION_HEADER keys are left out: keys
     * X-Key (HEADER) and token (QUERY_PARAMETER) give headers [X-Key] and queryParams [token].
     */
    private void saveAuthState(ClientRequestContext request) {
        CustomAuthState authState = new CustomAuthState();
        configuration.getApiKeys().forEach(apiKey -> {
            if (apiKey.getAuthenticationMethod() == ApiKeyAuthenticationMethod.HEADER) {
                authState.getHeaders().add(apiKey.getKey());
            } else if (apiKey.getAuthenticationMethod() == ApiKeyAuthenticationMethod.QUERY_PARAMETER) {
                authState.getQueryParams().add(apiKey.getKey());
            }
        });
        request.setProperty(CustomAuthState.CUSTOM_AUTH_STATE_KEY, authState);
    }

    @Override
    public Set<String> getAuthenticationHeaders() {
        // Authorization is always listed, plus the name of each HEADER key, and the set holds each
        // name once.
        return ImmutableSet.<String>builder()
                .add(HttpHeaders.AUTHORIZATION)
                .addAll(configuration.getApiKeys().stream()
                        .filter(apiKey -> apiKey.getAuthenticationMethod() == ApiKeyAuthenticationMethod.HEADER)
                        .map(ApiKey::getKey)
                        .collect(Collectors.toSet()))
                .build();
    }

    private void applyApiKey(ApiKey apiKey, ClientRequestContext request) {
        switch (apiKey.getAuthenticationMethod()) {
            case HEADER:
                // add appends, so two HEADER keys with the same name send two values.
                request.getHeaders().add(apiKey.getKey(), apiKey.getValue());
                break;
            case AUTHORIZATION_HEADER:
                // Key Token and value abc give Authorization: Token abc.
                request.getHeaders().add(HttpHeaders.AUTHORIZATION, apiKey.getKey() + " " + apiKey.getValue());
                break;
            case QUERY_PARAMETER:
                // The URI is built from the current one, so parameters already present or added by
                // earlier keys stay.
                URI newUri = UriBuilder.fromUri(request.getUri()).queryParam(apiKey.getKey(), apiKey.getValue()).build();
                request.setUri(newUri);
                break;
            default:
                throw new IllegalStateException("Not implemented Api Key Authentication type: " + apiKey);
        }
    }
}
