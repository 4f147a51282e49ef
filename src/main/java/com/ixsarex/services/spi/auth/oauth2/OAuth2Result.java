/*
 * Holds one OAuth 2.0 token grant: access and refresh tokens, token type, scope and expiry, with
 * fluent setters that return this so calls can chain. Setting expiresIn, in seconds, also stamps
 * expiresAt as absolute epoch milliseconds taken from the current clock. isExpired compares the
 * clock against that stamp with a one-minute margin. The status checks isValid and isExpired are
 * marked @JsonIgnore, so they are left out of JSON.
 */
package com.ixsarex.services.spi.auth.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.annotation.Nullable;

public class OAuth2Result {

    /**
     * Minutes subtracted from expiresAt in isExpired, so a token counts as expired one minute
     * early.
     */
    private static final int EXPIRATION_TOLERANCE = 1;

    private String tokenType = "bearer";
    private String accessToken;
    private String refreshToken;
    private Long expiresIn;
    private Long expiresAt;
    private String scope;

    @Nullable
    public String getTokenType() {
        return tokenType;
    }

    public OAuth2Result setTokenType(final String tokenType) {
        this.tokenType = tokenType;
        return this;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public OAuth2Result setExpiresIn(final Long expiresIn) {
        this.expiresIn = expiresIn;
        // expiresAt comes from the wall clock at this call and overwrites any value set earlier
        // through setExpiresAt. A null expiresIn leaves expiresAt unchanged.
        this.calculateExpiresAt();
        return this;
    }

    @Nullable
    public String getScope() {
        return scope;
    }

    public OAuth2Result setScope(@Nullable final String scope) {
        this.scope = scope;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public OAuth2Result setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    @Nullable
    public String getRefreshToken() {
        return refreshToken;
    }

    public OAuth2Result setRefreshToken(@Nullable final String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    @Nullable
    public Long getExpiresAt() {
        return expiresAt;
    }

    public OAuth2Result setExpiresAt(@Nullable final Long expiresAt) {
        this.expiresAt = expiresAt;
        return this;
    }

    @JsonIgnore
    public boolean isValid() {
        return accessToken != null;
    }

    private void calculateExpiresAt() {
        if (this.expiresIn != null) {
            this.expiresAt = Instant.now().plus(this.expiresIn, ChronoUnit.SECONDS).toEpochMilli();
        }
    }

    @JsonIgnore
    public boolean isExpired() {
        // Without a known expiry the token is treated as never expiring.
        if (this.expiresAt == null) {
            return false;
        }
        // Example: if expiresIn is set to 3600 at time T, expiresAt becomes T+60 min, and this
        // returns true from just after T+59 min.
        return Instant.now().isAfter(Instant.ofEpochMilli(this.expiresAt).minus(EXPIRATION_TOLERANCE, ChronoUnit.MINUTES));
    }

    public boolean canBeRefreshed() {
        return refreshToken != null;
    }
}
