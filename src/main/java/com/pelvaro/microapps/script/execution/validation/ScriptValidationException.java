/*
 * Exception for a failed script parse that wraps the root validation context, so callers can read
 * both what was built and what failed. Its message and stack trace come from a
 * ScriptValidationContextException built once at construction, so they reflect the causes present
 * then, while the getters query the context on each call. The per-section getters group the root's
 * children by identifier and subject type.
 */
package com.pelvaro.microapps.script.execution.validation;

import com.pelvaro.microapps.script.execution.AbstractScriptException;
import com.pelvaro.microapps.script.execution.spi.ScriptedIntegration;
import com.pelvaro.microapps.script.execution.spi.definition.ActionDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.IntegrationParameterDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.ScriptedIntegrationDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.SynchronizationDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.WebhookListenerDefinition;
import com.pelvaro.microapps.script.execution.spi.definition.model.ModelDefinition;
import com.pelvaro.microapps.script.execution.spi.model.ScriptedModel;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class ScriptValidationException extends AbstractScriptException {

  private final ScriptValidationContextException validationContextException;
  /**
   * Transient, so Java serialization does not carry it.
   */
  private final transient ScriptValidationContext<ScriptedIntegration> context;

  public ScriptValidationException(ScriptValidationContext<ScriptedIntegration> context) {
    super("Fail in parsing script.");
    this.context = context;
    // super.getMessage() is needed here because the overridden getMessage reads
    // validationContextException, which is still null at this point.
    this.validationContextException = new ScriptValidationContextException(super.getMessage(), context);
  }

  public ScriptedIntegrationDefinition getSuccessfullyEvaluated() {
    return this.context.getSuccessfullyValidated();
  }

  public Map<String, List<Exception>> getValidationFailCauses() {
    return this.context.getValidationFailCauses();
  }

  public Map<String, List<Exception>> getFullValidationFailCauses() {
    return this.context.getFullValidationFailCauses();
  }

  public ValidationExceptionCause<List<ActionDefinition>> getActionValidationExceptionCause() {
    return context.mergeSubContextsToValidationFailures("actions", ActionDefinition.class);
  }

  public ValidationExceptionCause<List<WebhookListenerDefinition>> getWebhookListenerValidationExceptionCause() {
    return context.mergeSubContextsToValidationFailures("webhookListeners",
        WebhookListenerDefinition.class);
  }

  public ValidationExceptionCause<List<SynchronizationDefinition>> getSynchronizationValidationExceptionCause() {
    return context.mergeSubContextsToValidationFailures("synchronizations",
        SynchronizationDefinition.class);
  }

  public ValidationExceptionCause<List<IntegrationParameterDefinition>> getIntegrationParameterValidationExceptionCause() {
    return context.mergeSubContextsToValidationFailures("integrationParameters",
        IntegrationParameterDefinition.class);
  }

  /**
   * When no "model" child exists, a context wrapping a plain new Object() with a new ScriptedModel
   * and no causes is returned, so callers always get a result, one that reports no failures.
   */
  public ValidationExceptionCause<ModelDefinition> getModelValidationExceptionCause() {
    //noinspection unchecked
    return (ValidationExceptionCause) context.getSubContext("model", ModelDefinition.class)
        .orElseGet(
            () -> new ScriptValidationContext<>(context.value.asValue(new Object()), "model",
                new ScriptedModel()));
  }

  @Override
  public String getMessage() {
    // Replaces the fixed text with the summary that includes each cause's message.
    return this.validationContextException.getMessage();
  }

  @Override
  public void printStackTrace(PrintStream stream) {
    this.validationContextException.printStackTrace(stream);
  }

  @Override
  public void printStackTrace(PrintWriter writer) {
    this.validationContextException.printStackTrace(writer);
  }

}
