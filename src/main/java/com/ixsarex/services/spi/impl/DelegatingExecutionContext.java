/*
 * Forwards each of its methods to a wrapped context without caching, so each call reflects the
 * delegate's state at that moment. Subclasses can override single methods to change one value
 * while inheriting the rest.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.AuthContext;
import com.ixsarex.services.spi.ExecutionContext;
import com.ixsarex.services.spi.OnPremProxyConfiguration;
import com.ixsarex.services.spi.model.Entity;

import java.util.Map;
import java.util.Set;

public class DelegatingExecutionContext implements ExecutionContext {

    /**
     * Protected and not final, so subclasses may read or replace it. A null delegate is accepted
     * here and fails with NullPointerException on the first forwarded call.
     */
    protected ExecutionContext delegate;

    public DelegatingExecutionContext(ExecutionContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public Map<String, Object> configuration() {
        return delegate.configuration();
    }

    @Override
    public Map<String, Object> parameters() {
        return delegate.parameters();
    }

    @Override
    public Map<String, Object> context() {
        return delegate.context();
    }

    @Override
    public Set<? extends Entity> entities() {
        return delegate.entities();
    }

    @Override
    public Map<String, String> entityFilters() {
        return delegate.entityFilters();
    }

    @Override
    public Map<String, Object> secrets() {
        return delegate.secrets();
    }

    @Override
    public AuthContext authContext() {
        return delegate.authContext();
    }

	@Override
	public OnPremProxyConfiguration onPremProxyConfiguration() {
		return delegate.onPremProxyConfiguration();
	}

	@Override
	public ServiceMonitor serviceMonitor() {
		return delegate.serviceMonitor();
	}
}
