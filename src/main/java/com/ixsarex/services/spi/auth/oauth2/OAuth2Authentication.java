/*
 * Keeps one token result per instance, and on each authorize() reuses it, refreshes it with its
 * refresh token or requests a new one, with the grant strategy making every token call. The filter
 * registered by apply holds this instance. Each valid result obtained here is saved through the
 * inherited persistAuthResult(). A failed refresh clears the refresh token and falls back to a new
 * request unless the strategy needs user consent, and consent flows use getAuthenticationUrl and
 * getAuthenticationResult to turn a redirect code into a token.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsarex.services.spi.InvalidAuthorizationException;
import com.ixsarex.services.spi.auth.AuthStore;
import com.ixsarex.services.spi.auth.RequestAuthentication;

import java.net.URI;
import java.time.Instant;
import java.util.Map;

import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link RequestAuthentication} which supports {@link OAuth2Configuration}
 * and {@link OAuth2Result} results. Throws {@link InvalidAuthorizationException} in
 * case of failure. Delegates obtaining access token to particular grant type strategy, e.g.
 * {@link OAuth2GrantStrategyAuthorizationCode}, {@link OAuth2GrantStrategyResourceOwnerPassword}.
 * Additionally, it registers an internal {@link OAuth2Filter} on the request target.
 *
 * @param <C> implementation of {@link OAuth2Configuration}
 * @param <R> implementation of {@link OAuth2Result}
 */
public class OAuth2Authentication<C extends OAuth2Configuration, R extends OAuth2Result> extends RequestAuthentication<R> {
    private static final Logger logger = LoggerFactory.getLogger(OAuth2Authentication.class);
    protected static final String ERROR_MESSAGE_ACCESS_TOKEN_REQUIRED = "OAuth2 Access Token required.";

    private final OAuth2GrantStrategy<C, R> strategy;
    private final C configuration;

    public OAuth2Authentication(OAuth2GrantStrategy<C, R> strategy, C configuration) {
        this.strategy = strategy;
        this.configuration = configuration;
    }

    /**
     * Seeds authResult with an earlier result so the first authorize() can reuse or refresh it.
     */
    public OAuth2Authentication(OAuth2GrantStrategy<C, R> strategy, C configuration, R predefinedResult) {
        this.strategy = strategy;
        this.configuration = configuration;
        this.authResult = predefinedResult;
    }

    public OAuth2Authentication(OAuth2GrantStrategy<C, R> strategy, C configuration, R predefinedResult, AuthStore authStore) {
        this.strategy = strategy;
        this.configuration = configuration;
        this.authResult = predefinedResult;
        this.authStore = authStore;
    }

    public C getConfiguration() {
        return configuration;
    }

    @Override
    public void apply(WebTarget target) {
        target.register(new OAuth2Filter(this));
    }

    /**
     * Synchronized so concurrent authorize() calls on one instance run one at a time, and the lock
     * is reentrant, which the retry in handleRefreshTokenFailure needs. A missing or invalid
     * result goes to authorizeMissingOrInvalid, a valid but expired one goes to authorizeExpired,
     * and a valid unexpired one is kept.
     */
    @Override
    public synchronized OAuth2Authentication<C, R> authorize() {
        try {
            if (authResult == null || !authResult.isValid()) {
                authorizeMissingOrInvalid();
            } else if (authResult.isExpired()) {
                authorizeExpired();
            }
            return this;
        } catch (RefreshAccessTokenException ex) {
            return handleRefreshTokenFailure(ex);
        } catch (InvalidAuthorizationException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidAuthorizationException("Authorization failed: " + ex.getMessage(), ex);
        }
    }

    private void authorizeMissingOrInvalid() {
        // With no result at all, a new token is always requested.
        if (authResult != null && authResult.canBeRefreshed()) {
            logger.info("Invalid access token, refreshing using refresh token: {}", logAuthResult());
            refreshAccessToken();
            logger.info("New access token refreshed: {} ", logAuthResult());
        } else {
            logger.info("Invalid access token, requesting a new one: {}", logAuthResult());
            requestAccessToken();
            logger.info("New access token issued: {} ", logAuthResult());
        }
    }

    private void authorizeExpired() {
        if (!authResult.canBeRefreshed()) {
            logger.info("Expired access token ({}), requesting a new one: {}", Instant.ofEpochMilli(authResult.getExpiresAt()), logAuthResult());
            requestAccessToken();
            logger.info("New access token issued: {} ", logAuthResult());
        } else {
            logger.info("Expired access token ({}), refreshing using refresh token: {}", Instant.ofEpochMilli(authResult.getExpiresAt()), logAuthResult());
            refreshAccessToken();
            logger.info("New access token refreshed: {} ", logAuthResult());
        }
    }

    private OAuth2Authentication<C, R> handleRefreshTokenFailure(RefreshAccessTokenException ex) {
        // The cleared refresh token is saved before deciding, and when consent is required no new
        // token can be fetched without the user, so the failure is raised.
        invalidateRefreshToken();
        persistAuthResult();
        if (!requiresConsent()) {
            logger.error("Failed to refresh access token, attempting to request a new one...", ex);
            return authorize();
        } else {
            throw new InvalidAuthorizationException("Authorization failed: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void invalidateAuthContext() {
        // Clears only the access token, and the refresh token and scope stay for a later refresh.
        if (authResult != null && authResult.getAccessToken() != null) {
            logger.info("Locally invalidating currently issued access token: {}", logAuthResult());
            authResult.setAccessToken(null);
        }
    }

    private void invalidateRefreshToken() {
        if (authResult != null && authResult.getRefreshToken() != null) {
            logger.info("Locally invalidating currently issued refresh token: {}", logAuthResult());
            authResult.setRefreshToken(null);
        }
    }

    @Override
    public boolean requiresConsent() {
        return strategy.requiresConsent();
    }

    @Override
    public URI getAuthenticationUrl(String redirectUri, String state) {
        UriBuilder uriBuilder = strategy.getAuthorizationUrl(configuration, redirectUri, state);
        // Null when the strategy gives no authorization URL.
        return uriBuilder != null ? uriBuilder.build() : null;
    }

    @Override
    public Map<String, Object> getAuthenticationResult(String redirectUri, String authCode) {
        logger.info("Getting new access token, redirectUri={}", redirectUri);
        // The token is converted to a plain map with Jackson and is neither stored in authResult
        // nor persisted here, because persistAuthResult(R) does that.
        R accessToken = strategy.getAccessToken(configuration, redirectUri, authCode);
        logger.info("New access token issued: {}", logAccessToken(accessToken));

        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.convertValue(accessToken, new TypeReference<Map<String, Object>>() {});
    }

    OAuth2Result requestAccessToken() {
        strategy.validateConsentRequiredForAccessTokenRequest();
        // authResult is replaced even when the strategy deems the result invalid, but only a valid
        // one is persisted.
        authResult = strategy.getAccessToken(configuration, null, null);
        if (strategy.isAuthResultValid(authResult)) {
            persistAuthResult();
        }
        return authResult;
    }

    OAuth2Result refreshAccessToken() {
        Validate.notNull(authResult.getRefreshToken(), "No refresh token set");
        R refreshResult;

        try {
            // Wrapping every failure lets authorize() recognise refresh errors and fall back to a
            // new token request.
            refreshResult = strategy.refreshAccessToken(configuration, authResult.getRefreshToken());
        } catch (Exception e) {
            throw new RefreshAccessTokenException("Refreshing access token error", e);
        }

        if (refreshResult.isValid()) {
            // The old refresh token and scope are carried over when the refresh response lacks
            // them: old values r1 and read, with a new result that has neither, give a stored
            // result with r1 and read.
            if (refreshResult.getRefreshToken() == null) {
                refreshResult.setRefreshToken(authResult.getRefreshToken());
            }
            if (refreshResult.getScope() == null) {
                refreshResult.setScope(authResult.getScope());
            }
            authResult = refreshResult;
            persistAuthResult();

            return authResult;
        } else {
            // This is not a RefreshAccessTokenException, so authorize() rethrows it without the
            // fallback.
            throw new InvalidAuthorizationException(ERROR_MESSAGE_ACCESS_TOKEN_REQUIRED);
        }
    }

    public void persistAuthResult(R oAuth2Result) {
        this.authResult = oAuth2Result;
        persistAuthResult();
        logger.info("New access token was persisted: {}", logAuthResult());
    }

    @Override
    public RequestAuthentication<R> validateConfiguration(boolean values) {
        // Strategy-specific checks run before the inherited ones.
        strategy.validateConfiguration(configuration, values);
        return super.validateConfiguration(values);
    }

    private String logAuthResult() {
        if (authResult == null) {
            return "No existing access token";
        }
        return logAccessToken(authResult);
    }

    private String logAccessToken(R authResult) {
        // Tokens are masked: a non-blank token prints ***, a blank or null one prints EMPTY, and a
        // null expiresAt prints null.
        return String.format("[tokenType=%s, accessToken=%s, refreshToken=%s, expiresAt=%s, scope=%s]",
                authResult.getTokenType(),
                StringUtils.isNotBlank(authResult.getAccessToken()) ? "***" : "EMPTY",
                StringUtils.isNotBlank(authResult.getRefreshToken()) ? "***" : "EMPTY",
                authResult.getExpiresAt() != null ? Instant.ofEpochMilli(authResult.getExpiresAt()) : null,
                authResult.getScope());
    }
}
