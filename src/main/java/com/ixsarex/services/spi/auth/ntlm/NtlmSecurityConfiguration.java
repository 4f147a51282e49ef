package com.ixsarex.services.spi.auth.ntlm;

/**
 * Common configuration for NTLM Authentication.
 * @see com.ixsarex.services.spi.auth.SecurityConfiguration
 */
public interface NtlmSecurityConfiguration {
    /**
     * Only the user name and password must be non-blank.
     */
    String getUsername();

    String getPassword();

    String getWorkstation();

    String getDomain();
}
