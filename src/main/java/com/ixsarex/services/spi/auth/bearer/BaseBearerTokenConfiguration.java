/*
 * Holds a bearer token. Lombok generates chained setters, and equality over the token.
 */
package com.ixsarex.services.spi.auth.bearer;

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
public class BaseBearerTokenConfiguration implements BearerTokenConfiguration, SecurityConfiguration {
    private String token;

    @Override
    public RequestAuthentication createAuthentication(ServiceMonitor serviceMonitor) {
        return new BearerRequestAuthentication(this);
    }
}
