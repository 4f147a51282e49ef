/*
 * Values passed to a service for one run: parameters, configuration, entities, filters, secrets,
 * auth context, monitor and an optional on-premises proxy.
 */
package com.ixsarex.services.spi;

import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.model.Entity;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Values a service receives for one execution (synchronization, action, update).
 */
public interface ExecutionContext {

    Map<String, Object> parameters();

    Map<String, Object> context();

    Map<String, Object> configuration();

    Set<? extends Entity> entities();

    Map<String, String> entityFilters();

    Map<String, Object> secrets();

    AuthContext authContext();

    /**
     * May be null, so callers must check before connecting through a proxy.
     */
    @Nullable
    OnPremProxyConfiguration onPremProxyConfiguration();

    ServiceMonitor serviceMonitor();
}
