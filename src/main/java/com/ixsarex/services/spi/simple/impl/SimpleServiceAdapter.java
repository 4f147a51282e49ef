/*
 * Adapts a SimpleService to the platform's ReactiveService. The constructor builds, once, the
 * entity model, the configuration parser, a synchronization adapter, one action adapter per
 * declared action, and service and user authentication adapters. The parts it builds receive the
 * adapter itself and read its package-private entityHandler and configurationHandler, and those
 * two are assigned first. Metadata, parameters and configuration checks are derived from the
 * wrapped service and its security definitions on each call.
 */
package com.ixsarex.services.spi.simple.impl;

import com.ixsarex.services.common.model.EntityModelHandler;
import com.ixsarex.services.common.service.ConfigurationParameterHandler;
import com.ixsarex.services.spi.Authentication;
import com.ixsarex.services.spi.ConfigurationParameter;
import com.ixsarex.services.spi.ConfigurationParameterGroup;
import com.ixsarex.services.spi.ConnectorCategory;
import com.ixsarex.services.spi.ReactiveService;
import com.ixsarex.services.spi.ReactiveServiceAction;
import com.ixsarex.services.spi.ReactiveServiceSynchronization;
import com.ixsarex.services.spi.ServiceMetadata;
import com.ixsarex.services.spi.ServiceResources;
import com.ixsarex.services.spi.ValidateConfigurationContext;
import com.ixsarex.services.spi.auth.annotations.ServiceSecurityFactory;
import com.ixsarex.services.spi.impl.BasicServiceMetadata;
import com.ixsarex.services.spi.impl.BasicServiceResources;
import com.ixsarex.services.spi.impl.BasicValidateConfigurationContext;
import com.ixsarex.services.spi.model.Entity;
import com.ixsarex.services.spi.simple.SimpleService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import reactor.core.publisher.Mono;

public class SimpleServiceAdapter<C> implements ReactiveService {
    private final SimpleService<C> simpleService;                           // The SimpleService that is being adapted
    EntityModelHandler entityHandler;                                       // For handling of entities in service
    ConfigurationParameterHandler<C> configurationHandler;                  // For handling of service configuration
    private final Authentication authentication;                   // The Authentication instance for the service
    private final Authentication userAuthentication;        // The Authentication instance for the user
    private final ReactiveServiceSynchronization synchronization;           // The synchronization instance for the service
    private final Collection<ReactiveServiceAction> actions;                // Actions on the service

    public SimpleServiceAdapter(SimpleService<C> simpleService) {
        this.simpleService = simpleService;
        // Shared by every data store and query created for this service, which convert objects to
        // and from records through it.
        this.entityHandler = new EntityModelHandler(this.simpleService.getEntities());
        // Parses the raw configuration map into the service's configuration class, both for
        // validation and for each action context.
        this.configurationHandler = new ConfigurationParameterHandler<>(this.simpleService.getConfiguration(),false, true);
        this.synchronization = new SimpleSynchronizationAdapter<>(this, simpleService);
        // Actions are wrapped once, and getActions returns these same adapters on every call. A
        // service with no actions gives an empty list.
        this.actions = this.simpleService.getActions().stream()
                .map(simpleAction -> new SimpleActionAdapter<>(this, simpleAction))
                .collect(Collectors.toList());
        this.authentication = SimpleAuthenticationAdapter.forService(simpleService);
        this.userAuthentication = SimpleAuthenticationAdapter.forUser(simpleService);
    }

    public SimpleService<C> getSimpleService() {
        return simpleService;
    }

    @Override
    public ServiceMetadata getMetadata() {
        // The description repeats the name, and the only category is web services.
        return BasicServiceMetadata.builder(simpleService.getName(),simpleService.getVersion())
                .setDescription(simpleService.getName())
                .setCategories(Collections.singletonList(ConnectorCategory.WEB_SERVICES))
                .build();
    }

    @Override
    public ServiceResources getResources() {
        // Passes the adapter's own class, not the wrapped service's class, to the resources
        // builder.
        return BasicServiceResources.builder(this.getClass()).build();
    }

    @Override
    public List<ConfigurationParameter> getParameters() {
        // The order is service security parameters, then user security parameters, then the
        // configuration class's parameters. A new list is built on every call.
        List<ConfigurationParameter> params = new ArrayList<>();
        params.addAll(ServiceSecurityFactory.getServiceInstance(simpleService).getParameters());
        params.addAll(ServiceSecurityFactory.getUserInstance(simpleService).getParameters());
        params.addAll(configurationHandler.getParameters());
        return params;
    }

    @Override
    public List<ConfigurationParameterGroup> getParameterGroups() {
        // Groups come only from the configuration class, not from the security definitions.
        return configurationHandler.getParameterGroups();
    }

    @Override
    public List<Entity> getDefaultEntities() {
        return entityHandler.getAllEntities();
    }

    @Override
    public ReactiveServiceSynchronization getSynchronization() {
        return synchronization;
    }

    @Override
    public Collection<ReactiveServiceAction> getActions() {
        return actions;
    }

    @Override
    public Mono<Void> validateConfiguration(Map<String, Object> configuration) {
        // As in the map-based authentication overloads, the second context argument is null.
        return validateConfiguration(new BasicValidateConfigurationContext(configuration, null));
    }

    @Override
    public Mono<Void> validateConfiguration(ValidateConfigurationContext context) {
        // fromRunnable defers every check until subscription. An exception from any check becomes
        // the Mono's error, and the checks after it are skipped.
        return Mono.fromRunnable(() -> {
            Map<String, Object> configuration = context.configuration();
            ServiceSecurityFactory.getServiceInstance(simpleService).validateConfiguration(configuration);
            ServiceSecurityFactory.getUserInstance(simpleService).validateConfiguration(configuration);
            // The service's own check receives the parsed configuration object, and it runs only
            // after both security checks pass.
            simpleService.validateConfiguration(configurationHandler.parse(configuration));
        });
    }

    @Override
    public Authentication getAuthentication() {
        return authentication;
    }

    @Override
    public Authentication getUserAuthentication() {
        return userAuthentication;
    }
}
