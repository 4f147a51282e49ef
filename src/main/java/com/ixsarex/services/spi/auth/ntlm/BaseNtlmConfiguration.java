/*
 * Holds NTLM credentials: user name, password, workstation and domain. Lombok generates chained
 * setters and equality over all four fields.
 */
package com.ixsarex.services.spi.auth.ntlm;

import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.SecurityConfiguration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * NTLM itself is negotiated by the Apache connector ({@code ApacheClientBuilder.withNtlmAuthentication}).
 */
@Getter
@Setter
@EqualsAndHashCode
@Accessors(chain = true)
public class BaseNtlmConfiguration implements NtlmSecurityConfiguration, SecurityConfiguration {
    private String username;
    private String password;
    private String workstation;
    private String domain;

    @Override
    public RequestAuthentication createAuthentication(ServiceMonitor serviceMonitor) {
        return new NtlmRequestAuthentication(this);
    }
}
