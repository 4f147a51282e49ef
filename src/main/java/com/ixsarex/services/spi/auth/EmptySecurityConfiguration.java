/*
 * Security configuration registered under the JSON type NONE; it ignores the monitor and returns a
 * new EmptyRequestAuthentication on every call.
 */
package com.ixsarex.services.spi.auth;

import com.ixsarex.services.common.monitor.ServiceMonitor;

public class EmptySecurityConfiguration implements SecurityConfiguration {

    @Override
    public EmptyRequestAuthentication createAuthentication(ServiceMonitor serviceMonitor) {
        return new EmptyRequestAuthentication();
    }
}
