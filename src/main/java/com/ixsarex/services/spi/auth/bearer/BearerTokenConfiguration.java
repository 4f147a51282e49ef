package com.ixsarex.services.spi.auth.bearer;

/**
 * Common configuration for BEARER Authentication.
 * @see com.ixsarex.services.spi.auth.SecurityConfiguration
 */
public interface BearerTokenConfiguration {
    /**
     * Sent unchanged after the Bearer prefix and must not be blank.
     */
    String getToken();
}
