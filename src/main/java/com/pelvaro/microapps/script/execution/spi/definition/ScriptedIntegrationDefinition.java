/*
 * Top-level view of a scripted integration: its model plus lists of synchronizations, actions,
 * webhook listeners and integration parameters.
 */
package com.pelvaro.microapps.script.execution.spi.definition;

import com.pelvaro.microapps.script.execution.spi.definition.model.ModelDefinition;

import java.util.List;

public interface ScriptedIntegrationDefinition {

    ModelDefinition getModel();

    List<SynchronizationDefinition> getSynchronizations();
    List<ActionDefinition> getActions();
    List<WebhookListenerDefinition> getWebhookListeners();
    List<IntegrationParameterDefinition> getIntegrationParameters();
}
