/*
 * Holds a user name and password for basic authentication. Lombok generates chained setters that
 * return this, and equality over both fields.
 */
package com.ixsarex.services.spi.auth.basic;

import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.auth.RequestAuthentication;
import com.ixsarex.services.spi.auth.SecurityConfiguration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@EqualsAndHashCode
@Accessors(chain = true)
public class BaseBasicConfiguration implements BasicSecurityConfiguration, SecurityConfiguration {
    private String username;
    private String password;

    @Override
    public RequestAuthentication createAuthentication(ServiceMonitor serviceMonitor) {
        return new BasicRequestAuthentication(this);
    }
}
