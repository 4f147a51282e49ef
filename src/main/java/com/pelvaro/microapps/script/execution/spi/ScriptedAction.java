/*
 * Represents one script-defined integration action and runs it. Parameters are added one at a
 * time, and their names are checked for uniqueness. The owning integration must attach its shared
 * integration parameter definitions before executeAction is called. executeAction resets the
 * context limits, validates and converts both value maps, and calls the script function with a
 * single argument object. That object holds the data store, the HTTP clients, both parameter maps
 * and the user.
 */
package com.pelvaro.microapps.script.execution.spi;

import com.pelvaro.microapps.script.api.ScriptDataStore;
import com.pelvaro.microapps.script.api.action.User;
import com.pelvaro.microapps.script.api.httpclient.ScriptFetchApiClient;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.spi.definition.ActionDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.ActionParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.IntegrationParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.ParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.ScriptSourceFunctionLocation;
import com.pelvaro.microapps.script.execution.util.ParameterDefinitionUtil;
import com.pelvaro.microapps.script.execution.validation.UniqueValueValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.Validate;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * The generated constructor takes serviceClient, actionClient, dataStore and context in that
 * order, because these are the only final fields without an initializer.
 */
@RequiredArgsConstructor
@Accessors(chain = true)
public class ScriptedAction extends AbstractScriptedFunction implements ActionDefinition {

  /**
   * Backing list for the action parameters; outside code sees it only as the read-only view from
   * getParameters, so new entries must go through addParameter.
   */
  private final List<ScriptedActionParameter> actionParameterDefinitions = new ArrayList<>();

  @Setter
  private ScriptSourceFunctionLocation scriptSourceFunctionLocation;

  /**
   * Package-private setter: the owning integration assigns its shared integration parameter definitions before use.
   */
  @Setter(AccessLevel.PACKAGE)
  private List<IntegrationParameterDefinition> integrationParameterDefinitions;

  private final ScriptFetchApiClient serviceClient;
  private final ScriptFetchApiClient actionClient;
  private final ScriptDataStore dataStore;
  private final ScriptContext context;

  @Override
  public List<ActionParameterDefinition> getParameters() {
    return Collections.unmodifiableList(actionParameterDefinitions);
  }

  @Override
  public ScriptSourceFunctionLocation getScriptSourceFunctionLocation() {
    return scriptSourceFunctionLocation;
  }

  public ScriptedAction addParameter(final ScriptedActionParameter scriptedParameter) {
    // The new name is validated against the names of the parameters already added, before the list
    // is changed.
    new UniqueValueValidator<>(getParameters(), ParameterDefinition::getName)
        .validateOrThrow("action parameter", scriptedParameter.getName());
    this.actionParameterDefinitions.add(scriptedParameter);
    return this;
  }

  /**
   * Execute integration action.
   *
   * @param actionParams action parameter values
   * @param integrationParams integration parameter values
   * @param user the executing user
   */
  public void executeAction(final Map<String, Object> actionParams, final Map<String, Object> integrationParams, final User user) {
    // This fails fast when the action was not obtained through the integration's getAction or
    // getScriptedActions, which set the definitions.
    Validate.notNull(integrationParameterDefinitions, "integrationParameterDefinitions not initialized");
    // Limits are reset before any validation or script work, so each execution starts from fresh
    // limits.
    context.resetLimits();
    // Only the converted maps returned here reach the script; the raw input maps are not passed
    // on.
    Map<String, Object> validActionParams = ParameterDefinitionUtil.validateAndConvert(actionParameterDefinitions, context, actionParams);
    Map<String, Object> validIntegrationParams = ParameterDefinitionUtil.validateAndConvert(integrationParameterDefinitions, context,
        integrationParams);
    Map<String, Object> arguments = prepareActionFunctionArguments(validActionParams, validIntegrationParams, user);
    // The whole argument map is wrapped as one proxy object, so the script function receives a
    // single parameter with members such as client and user.
    function.execute(ProxyObject.fromMap(arguments));
  }

  private Map<String, Object> prepareActionFunctionArguments(Map<String, Object> actionParameters, Map<String, Object> integrationParameters,
      User user) {
    // Map.of rejects null values with a NullPointerException, so dataStore, serviceClient and user
    // must be non-null. A null actionClient is allowed: client then falls back to serviceClient,
    // and both entries hold the same object.
    return Map.of("dataStore", dataStore,
        "client",
        Optional.ofNullable(actionClient).orElse(serviceClient),
        "serviceClient",
        serviceClient,
        "actionParameters",
        ProxyObject.fromMap(actionParameters),
        "integrationParameters",
        ProxyObject.fromMap(integrationParameters),
        "user",
        user);
  }
}
