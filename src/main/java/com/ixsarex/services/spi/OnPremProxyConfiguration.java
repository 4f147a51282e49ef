package com.ixsarex.services.spi;

/**
 * Configuration needed to establish connection on-premise to a private resource.
 */
public interface OnPremProxyConfiguration {

    String getHost();

    int getPort();

    String getCustomerId();

    String getResourceLocation();

    boolean isCertificateValidationDisabled();
}
