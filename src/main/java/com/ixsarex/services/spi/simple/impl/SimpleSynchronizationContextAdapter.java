/*
 * Gives a SimpleService what it needs for one synchronization run. It holds a data store tied to
 * the run's Flux sink, the configuration parsed once into type C, and security bound to the run's
 * configuration and secrets. The timestamp and type id come straight from the execution context.
 * All of these are built in the constructor, so parsing and security setup happen once, before
 * synchronize is called.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.spi.SynchronizationExecutionContext;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurity;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurityFactory;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.simple.DataStore;
import com.ixsarex.services.spi.simple.SimpleSynchronizationContext;

import java.time.Instant;

import javax.annotation.Nullable;

import reactor.core.publisher.FluxSink;

public class SimpleSynchronizationContextAdapter<C> implements SimpleSynchronizationContext<C> {

	private final SimpleServiceAdapter<C> serviceAdapter;
	private final SimpleSynchronizationAdapter<C> synchronizationAdapter;
	private final SynchronizationExecutionContext executionContext;
	private final FluxSink<StateMutator> sink;
	private final FluxDataStore<C> fluxDataStore;
	private final C configuration;
	private final ServiceSecurity security;

	public SimpleSynchronizationContextAdapter(SimpleServiceAdapter<C> serviceAdapter, SimpleSynchronizationAdapter<C> synchronizationAdapter, SynchronizationExecutionContext executionContext, FluxSink<StateMutator> sink) {
		this.serviceAdapter = serviceAdapter;
		this.synchronizationAdapter = synchronizationAdapter;
		this.executionContext = executionContext;
		this.sink = sink;

		// The store gets the same sink that SimpleSynchronizationAdapter.execute completes or
		// errors, which ties store writes to this run's flux.
		this.fluxDataStore = new FluxDataStore<>(serviceAdapter, executionContext.dataAccessor(), sink);
		this.configuration = serviceAdapter.configurationHandler.parse(executionContext.configuration());
		// Security is looked up for the service instance and bound to the raw configuration and
		// secrets, not to the parsed configuration value.
		this.security = ServiceSecurityFactory.getServiceInstance(serviceAdapter.getSimpleService())
				.withContext(executionContext.configuration(), executionContext.secrets());
	}

	@Override
	public DataStore store() {
		return fluxDataStore;
	}

	@Override
	public C configuration() {
		return configuration;
	}

	@Override
	@Nullable
	public Instant getLatestSynchronizationTime() {
		// Passed through unchanged from the execution context, and the annotation allows null.
		return executionContext.getLatestSynchronizationTime();
	}

	@Override
	public String getSynchronizationTypeId() {
		return executionContext.getSynchronizationTypeId();
	}

	@Override
	public ServiceSecurity security() {
		return security;
	}

}
