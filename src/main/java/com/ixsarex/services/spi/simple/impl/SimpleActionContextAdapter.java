/*
 * Builds, at construction, everything an action sees from one ActionExecutionContext. Parameters
 * and configuration are parsed into typed objects by the adapters' handlers. A new in-memory data
 * store is created, and service and user security are bound to the raw configuration and their own
 * secrets. Writes through store() are only buffered, and getStoredMutators hands that buffer back.
 * The principal is read from the execution context on each call.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.spi.ActionExecutionContext;
import com.ixsarex.services.spi.ClientPrincipal;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurity;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurityFactory;
import com.ixsarex.services.spi.data.StateMutator;
import com.ixsarex.services.spi.simple.DataStore;
import com.ixsarex.services.spi.simple.SimpleActionContext;

import java.util.List;

public class SimpleActionContextAdapter<C, P> implements SimpleActionContext<C, P> {
    private final P parameters;
    private final C configuration;
    private final SimpleServiceAdapter<C> serviceAdapter;
    private final ActionExecutionContext executionContext;
    private final MemoryDataStore<C> memoryDataStore;
    private final ServiceSecurity security;
    private final ServiceSecurity userSecurity;

    public SimpleActionContextAdapter(SimpleServiceAdapter<C> serviceAdapter,
                                      SimpleActionAdapter<C, P> actionAdapter, ActionExecutionContext executionContext) {
        this.serviceAdapter = serviceAdapter;
        this.executionContext = executionContext;
        // Parsing happens here, so bad parameters fail while the context is built, before the
        // action's code runs.
        this.parameters = actionAdapter.parameterHandler.parse(executionContext.parameters());
        this.configuration = serviceAdapter.configurationHandler.parse(executionContext.configuration());
        // One store per context, so writes from one execution never mix with another's.
        this.memoryDataStore = new MemoryDataStore<>(serviceAdapter, executionContext.dataAccessor());
        // Service-level security gets the execution's secrets, while the user-level instance below
        // gets the user's secrets. Both see the same raw configuration map.
        this.security = ServiceSecurityFactory.getServiceInstance(serviceAdapter.getSimpleService())
                .withContext(executionContext.configuration(), executionContext.secrets());
        this.userSecurity = ServiceSecurityFactory.getUserInstance(serviceAdapter.getSimpleService())
                .withContext(executionContext.configuration(), executionContext.userSecrets());
    }

    @Override
    public DataStore store() {
        return memoryDataStore;
    }

    @Override
    public List<StateMutator> getStoredMutators() {
        // Mutators recorded so far through store(), as kept by the store's list handler.
        return memoryDataStore.getListMutatorHandler().getMutators();
    }

    @Override
    public C configuration() {
        return configuration;
    }

    @Override
    public P parameters() {
        return parameters;
    }

    @Override
    public ClientPrincipal principal() {
        return executionContext.clientPrincipal();
    }

    @Override
    public ServiceSecurity security() {
        return security;
    }

    @Override
    public ServiceSecurity userSecurity() {
        return userSecurity;
    }

}
