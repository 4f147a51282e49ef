package com.ixsarex.services.spi.auth.basic;

/**
 * Common configuration for BASIC Authentication.
 * @see com.ixsarex.services.spi.auth.SecurityConfiguration
 */
public interface BasicSecurityConfiguration {
    /**
     * Must be non-blank, and with values set it is also checked for whitespace.
     */
    String getUsername();

    String getPassword();
}
