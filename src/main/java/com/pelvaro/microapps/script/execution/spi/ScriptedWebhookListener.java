/*
 * Invokes the inherited script function for a webhook call and ignores any return value. The
 * single argument object holds the data store, the fetch client, the request and the response.
 */
package com.pelvaro.microapps.script.execution.spi;

import com.pelvaro.microapps.script.api.ScriptDataStore;
import com.pelvaro.microapps.script.api.httpclient.ScriptFetchApiClient;
import com.pelvaro.microapps.script.execution.spi.definition.WebhookListenerDefinition;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.graalvm.polyglot.proxy.ProxyObject;

@RequiredArgsConstructor
public class ScriptedWebhookListener extends AbstractScriptedFunction implements WebhookListenerDefinition {

    private final ScriptFetchApiClient client;
    private final ScriptDataStore dataStore;

    public void executeWebhookListener(Object request, Object response) {
        // Map.of throws NullPointerException if any of the four values is null, so request and
        // response must be non-null.
        function.executeVoid(ProxyObject.fromMap(Map.of(
                "dataStore", dataStore,
                "client", client,
                "request", request,
                "response", response
        )));
    }
}
