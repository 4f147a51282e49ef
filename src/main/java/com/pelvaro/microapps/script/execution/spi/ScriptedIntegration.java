/*
 * Holds everything one integration script defines (synchronizations, actions, webhook listeners,
 * integration parameters and a model) and owns the ScriptContext, which close shuts down. Each
 * collection is filled through an add method that rejects a second entry with the same name. It is
 * read either through read-only definition views or through lookup methods. Lookups and the
 * getScripted lists for synchronizations and actions attach this integration's shared parameter
 * list to each element they return. ScriptedAction.executeAction requires that list. Parameter
 * value maps can be validated against all declared parameters or against the secret ones only.
 */
package com.pelvaro.microapps.script.execution.spi;

import com.pelvaro.microapps.script.execution.ResourceLimitsSourceFilter;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.spi.definition.ActionDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.IntegrationParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.ScriptedIntegrationDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.SynchronizationDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.WebhookListenerDefinition;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedModel;
import com.pelvaro.microapps.script.execution.util.ParameterDefinitionUtil;
import com.pelvaro.microapps.script.execution.validation.IntegrationParameterValidator;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ScriptedIntegration implements ScriptedIntegrationDefinition, AutoCloseable {

  public static final String SOURCE_NAME = "ScriptedIntegrationSource";
  /**
   * A single filter, shared by all instances, that includes sources named SOURCE_NAME.
   */
  public static final ResourceLimitsSourceFilter RESOURCE_LIMITS_SOURCE_FILTER = new ResourceLimitsSourceFilter().include(SOURCE_NAME);

  public static final String MODEL_FIELD_NAME = "model";

  public static final String SYNCS_FIELD_NAME = "synchronizations";
  public static final String ACTIONS_FIELD_NAME = "actions";
  public static final String WEBHOOK_LISTENERS_FIELD_NAME = "webhookListeners";
  public static final String INTEGRATION_PARAMETERS_FIELD_NAME = "integrationParameters";

  private final List<ScriptedSynchronization> synchronizations = new ArrayList<>();
  private final List<ScriptedAction> actions = new ArrayList<>();
  private final List<ScriptedWebhookListener> webhookListeners = new ArrayList<>();
  /**
   * Passed by reference to actions through a Lombok setter, so an action holds this same list and
   * sees parameters added later.
   */
  private final List<IntegrationParameterDefinition> integrationParameters = new ArrayList<>();
  private ScriptedModel model;
  private final ScriptContext context;

  public ScriptedIntegration(final ScriptContext context) {
    this.context = context;
  }

  public Optional<ScriptedSynchronization> getSynchronization(final String name) {
    // The map relies on the chained setter returning the synchronization itself, so the Optional
    // still holds the matching element.
    return this.synchronizations.stream()
        .filter(synchronization -> synchronization.getName().equals(name))
        .findFirst()
        .map(sync -> sync.setIntegrationParameterDefinitions(this.integrationParameters));
  }

  public ScriptedIntegration addSynchronization(final ScriptedSynchronization scriptedSynchronization) {
    // Names are compared with String.equals, so the match is exact and case-sensitive: "Sync" and
    // "sync" can both be added.
    this.getSynchronization(scriptedSynchronization.getName())
        .ifPresent(ignored -> {
          throw new IllegalArgumentException(
              String.format("The synchronization '%s' has been defined multiple times.", scriptedSynchronization.getName()));
        });
    this.synchronizations.add(scriptedSynchronization);
    return this;
  }

  public Optional<ScriptedAction> getAction(final String name) {
    // Streams are lazy, so the setter in map runs only on the first matching action, giving the
    // same result as the filter, findFirst, map order used for synchronizations.
    return this.actions.stream()
        .filter(action -> action.getName().equals(name))
        .map(action -> action.setIntegrationParameterDefinitions(this.integrationParameters))
        .findFirst();
  }

  public ScriptedIntegration addAction(final ScriptedAction scriptedAction) {
    this.getAction(scriptedAction.getName())
        .ifPresent(ignored -> {
          throw new IllegalArgumentException(String.format("The action '%s' has been defined multiple times.", scriptedAction.getName()));
        });
    this.actions.add(scriptedAction);
    return this;
  }

  public Optional<ScriptedWebhookListener> getWebhookListener(final String name) {
    // Unlike the other lookups, this attaches no integration parameter definitions to the
    // listener.
    return this.webhookListeners.stream().filter(webhookListener -> webhookListener.getName().equals(name)).findFirst();
  }

  public ScriptedIntegration addWebhookListener(final ScriptedWebhookListener scriptedWebhookListener) {
    this.getWebhookListener(scriptedWebhookListener.getName())
        .ifPresent(ignored -> {
          throw new IllegalArgumentException(
              String.format("The webhookListener '%s' has been defined multiple times.", scriptedWebhookListener.getName()));
        });
    this.webhookListeners.add(scriptedWebhookListener);
    return this;
  }

  @Override
  public ScriptedModel getModel() {
    return this.model;
  }

  public ScriptedIntegration setModel(final ScriptedModel model) {
    this.model = model;
    return this;
  }

  @Override
  public List<SynchronizationDefinition> getSynchronizations() {
    // An unmodifiable live view: later additions show up in it, but callers cannot add through it.
    return Collections.unmodifiableList(this.synchronizations);
  }

  public List<ScriptedSynchronization> getScriptedSynchronizations() {
    // Attaches the shared parameter list to every synchronization, then returns an unmodifiable
    // snapshot rather than a live view.
    return this.synchronizations.stream()
        .map(synchronization -> synchronization.setIntegrationParameterDefinitions(this.integrationParameters))
        .collect(Collectors.toUnmodifiableList());
  }

  @Override
  public List<ActionDefinition> getActions() {
    return Collections.unmodifiableList(this.actions);
  }

  public List<ScriptedAction> getScriptedActions() {
    return this.actions.stream()
        .map(action -> action.setIntegrationParameterDefinitions(this.integrationParameters))
        .collect(Collectors.toUnmodifiableList());
  }

  @Override
  public List<WebhookListenerDefinition> getWebhookListeners() {
    return Collections.unmodifiableList(this.webhookListeners);
  }

  public List<ScriptedWebhookListener> getScriptedWebhookListeners() {
    // Returns the listeners as they are, with no parameter definitions attached.
    return Collections.unmodifiableList(this.webhookListeners);
  }

  @Override
  public void close() {
    this.context.close();
  }

  @Override
  public List<IntegrationParameterDefinition> getIntegrationParameters() {
    return Collections.unmodifiableList(integrationParameters);
  }

  @VisibleForTesting
  public ScriptedIntegration addIntegrationParameter(final IntegrationParameterDefinition integrationParameter) {
    // The new parameter is validated against those already declared before it is added, under the
    // label "name".
    var parameterValidator = new IntegrationParameterValidator(this.integrationParameters);
    parameterValidator.validateOrThrow("name", integrationParameter);
    this.integrationParameters.add(integrationParameter);
    return this;
  }

  public void validateIntegrationParameterValues(final Map<String, Object> values) {
    // The converted map is discarded, so this method matters only for how validateAndConvert
    // handles invalid values.
    ParameterDefinitionUtil.validateAndConvert(getIntegrationParameters(), context, values);
  }

  public void validateSecretIntegrationParameterValues(final Map<String, Object> values) {
    // Only secret definitions are kept, so non-secret parameters take no part in this check.
    final var secretParams = getIntegrationParameters()
        .stream()
        .filter(IntegrationParameterDefinition::isSecret)
        .collect(Collectors.toList());
    ParameterDefinitionUtil.validateAndConvert(secretParams, context, values);
  }
}
