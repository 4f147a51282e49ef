/*
 * Serves each webhook request by running the configured script function. It copies the shared
 * function parameters, puts the request's query, headers and body into a fresh copy of their
 * nested "parameters" map, and runs the function through a new ScriptExecutor. The returned
 * status, headers and body are then written into the HTTP response. Copying both levels leaves the
 * shared base map untouched, so one request's data never carries into the next.
 */
package com.pelvaro.cdi.script.runner.webhook;

import com.pelvaro.cdi.script.runner.ExecutionScriptEvaluator;
import com.pelvaro.cdi.script.runner.ScriptExecutor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

@Slf4j
@RequiredArgsConstructor
public class WebhookHandler implements HttpRequestHandler {

    private final ExecutionScriptEvaluator evaluator;
    @Nonnull
    private final Map<String, Object> functionParams;

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) {
        // This is a shallow copy: only the "parameters" entry is replaced below, and every other
        // value is still shared across requests.
        final Map<String, Object> functionParams = new HashMap<>(this.functionParams);
        try {
            log.info("Request is received: {}.", request.getRequestLine());
            // functionParams must hold a "parameters" map. If the entry is missing, the HashMap
            // copy constructor throws NullPointerException.
            final Map<String, Object> parameters = new HashMap<>((Map<String, Object>) functionParams.get("parameters"));
            functionParams.put("parameters", parameters);

            RequestMapper.fillQueryParameters(request, parameters);
            RequestMapper.fillHeaders(request, parameters);
            if (request instanceof HttpEntityEnclosingRequest) {
                RequestMapper.fillBody((HttpEntityEnclosingRequest) request, parameters);
            }
            log.info("Request parameters: {}", parameters);
        } catch (IOException e) {
            // Only reading the body throws IOException here. It is wrapped in an unchecked
            // exception because handle declares none.
            throw new IllegalArgumentException("HTTP request cannot be passed to the script.", e);
        }
        final WebhookResponse executionResult = executeScript(evaluator, functionParams);
        fillResponse(response, executionResult);
    }

    private void fillResponse(HttpResponse response, WebhookResponse result) {
        response.setStatusCode(result.getStatusCode());
        result.getHeaders().forEach(response::addHeader);
        // When the script returns no body, no entity is set and the response is sent empty.
        result.getBody().ifPresent(body -> response.setEntity(new StringEntity(body, StandardCharsets.UTF_8)));
    }

    private static WebhookResponse executeScript(ExecutionScriptEvaluator executionScriptEvaluator, Map<String, Object> functionParams) {
        return new ScriptExecutor().executeWebhookFunction(
                executionScriptEvaluator.getExecutableFunction(),
                executionScriptEvaluator.getContext(),
                executionScriptEvaluator.getLibrary(),
                functionParams);
    }
}
