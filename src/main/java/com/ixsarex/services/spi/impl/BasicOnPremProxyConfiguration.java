package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.OnPremProxyConfiguration;

/**
 * Configuration needed to establish connection on-premise to a private resource.
 */
public class BasicOnPremProxyConfiguration implements OnPremProxyConfiguration {

    private final boolean useOnPremProxy;
    private final String host;
    private final int port;
    private final String customerId;
    private final String resourceLocation;
    private final boolean certificateValidationDisabled;

    /**
     * All six values are stored as given. The port range and a null host or customer id are not
     * checked. Host, port and the other fields are kept even when useOnPremProxy is false, so
     * callers decide from that flag whether to read them.
     */
    public BasicOnPremProxyConfiguration(boolean useOnPremProxy, String host, int port, String customerId, String resourceLocation, boolean certificateValidationDisabled) {
        this.useOnPremProxy = useOnPremProxy;
        this.host = host;
        this.port = port;
        this.customerId = customerId;
        this.resourceLocation = resourceLocation;
        this.certificateValidationDisabled = certificateValidationDisabled;
    }

    /**
     * @return true if the requests have to go through the on-premise proxy
     */
    public boolean useOnPremProxy() {
        return useOnPremProxy;
    }

    /**
     * @return host where the on-premise proxy can be reached.
     */
    public String getHost() {
        return host;
    }

    /**
     * @return port at which the on-premise proxy can be reached.
     */
    public int getPort() {
        return port;
    }

    /**
     * @return ID of the customer where on-premise resource exists.
     */
    public String getCustomerId() {
        return customerId;
    }

    /**
     * @return Identifier to a private network location resource, such as server, network or a shared directory, that is needed for a connection to be established.
     */
    public String getResourceLocation() {
        return resourceLocation;
    }

    /**
     * @return true if the on-premise certificates have to be trusted
     */
    public boolean isCertificateValidationDisabled() {
        return certificateValidationDisabled;
    }

}
