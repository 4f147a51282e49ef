/*
 * Describes a webhook listener, exposing only its name.
 */
package com.pelvaro.microapps.script.execution.spi.definition;

public interface WebhookListenerDefinition {
    String getName();
}
