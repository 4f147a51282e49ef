/*
 * Receives each piece of an integration's definition from script code as a raw guest value.
 */
package com.pelvaro.microapps.script.api;

import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

/**
 * Interface used to register the integration definition.
 */
public interface IntegrationRegistrar {
    /**
     * The export annotation lets guest code call these methods under an annotation-based host
     * access policy.
     */
    @HostAccess.Export
    void define(Value params);

    @HostAccess.Export
    void setModelDefinition(Value modelDefinition);

    @HostAccess.Export
    void addSynchronizationDefinition(Value jsSynchronization);

    @HostAccess.Export
    void addActionDefinition(Value jsAction);

    @HostAccess.Export
    void addWebhookListenerDefinition(Value jsWebhookListener);

    @HostAccess.Export
    void addIntegrationParameterDefinition(Value jsIntegrationParameter);
}
