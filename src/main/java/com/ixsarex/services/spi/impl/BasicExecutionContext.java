/*
 * Carries the inputs of one service execution, built from an ExecutionContextBuilder obtained
 * through builder() and then read through accessors. The constructor snapshots the builder's
 * collections. Parameters, configuration, entities and entity filters become immutable copies,
 * while context and secrets become fresh mutable HashMaps that callers may write to. The auth
 * context, on-premise proxy configuration and service monitor are kept as the same references the
 * builder held.
 */
package com.ixsarex.services.spi.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.AuthContext;
import com.ixsarex.services.spi.ExecutionContext;
import com.ixsarex.services.spi.OnPremProxyConfiguration;
import com.ixsarex.services.spi.model.Entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Lombok equality covers every field except serviceMonitor, so two contexts with the same data but
 * different monitors compare equal. Because context and secrets are mutable, writing to them
 * changes the hash code.
 */
@EqualsAndHashCode(exclude = "serviceMonitor")
public class BasicExecutionContext implements ExecutionContext {
    private final Map<String, Object> parameters;
    private final Map<String, Object> context;
    private final Map<String, Object> configuration;
    private final Set<? extends Entity> entities;
    private final Map<String, String> entityFilters;
    private final Map<String, Object> secrets;
    private final AuthContext authContext;
    private final OnPremProxyConfiguration onPremProxyConfiguration;
    private final ServiceMonitor serviceMonitor;

    protected BasicExecutionContext(ExecutionContextBuilder builder) {
        // Guava copies reject null keys and values with a NullPointerException, so these builder
        // collections must not hold nulls. Later changes to the builder's collections do not reach
        // this context.
        this.parameters = ImmutableMap.copyOf(builder.parameters);
        // Unlike the immutable copies, this HashMap lets code running with this context add
        // entries without touching the builder.
        this.context = new HashMap<>(builder.context);
        this.configuration = ImmutableMap.copyOf(builder.configuration);
        this.entities = ImmutableSet.copyOf(builder.entities);
        this.entityFilters = ImmutableMap.copyOf(builder.entityFilters);
        this.secrets = new HashMap<>(builder.secrets);
        this.authContext = builder.authContext;
        this.onPremProxyConfiguration = builder.onPremProxyConfiguration;
        this.serviceMonitor = builder.serviceMonitor;
    }

    @Override
    public Map<String, Object> parameters() {
        return parameters;
    }

    @Override
    public Map<String, Object> context() {
        return context;
    }

    @Override
    public Map<String, Object> configuration() {
        return configuration;
    }

    @Override
    public Set<? extends Entity> entities() {
        return entities;
    }

    @Override
    public Map<String, String> entityFilters() {
        return entityFilters;
    }

    @Override
    public Map<String, Object> secrets() {
        return secrets;
    }

    @Override
    public AuthContext authContext() {
        return authContext;
    }

    @Override
    public OnPremProxyConfiguration onPremProxyConfiguration() {
        return onPremProxyConfiguration;
    }

    @Override
    public ServiceMonitor serviceMonitor() {
        return serviceMonitor;
    }

    /**
     * Each call returns a new, independent builder.
     */
    public static ExecutionContextBuilder builder() {
        return new ExecutionContextBuilder();
    }

    // Secrets and auth data are shown by key only.
    @Override
    public String toString() {
        // serviceMonitor is left out of the printed form, matching its exclusion from equality.
        return new ToStringBuilder(this)
                .append("parameters", parameters)
                .append("context", context)
                .append("configuration", configuration)
                .append("entities", entities)
                .append("entityFilters", entityFilters)
                .append("secrets", secrets.keySet())
                .append("authContext", authContext.keySet())
                .append("onPremProxyConfiguration", onPremProxyConfiguration)
                .toString();
    }

}
