/*
 * Runs a script function from the command line. Options win over the configuration file, and an
 * empty configuration is used when none is given. In one try-with-resources it builds a
 * rate-limited HTTP client, an evaluator that uses that client, and a data store on the
 * evaluator's polyglot context. It then passes a shared argument map either to a single run or to
 * a webhook server. ScriptRunningException and ParameterParsingException pass through unchanged,
 * an interruption restores the thread's interrupt flag, and any other exception is wrapped with
 * its message.
 */
package com.pelvaro.cdi.script.runner;

import com.pelvaro.cdi.script.runner.cmdparameters.config.ConsoleScriptConfiguration;
import com.pelvaro.cdi.script.runner.cmdparameters.execution.ScriptExecutionOptions;
import com.pelvaro.cdi.script.runner.cmdparameters.execution.ScriptExecutionParameters;
import com.pelvaro.cdi.script.runner.datastore.ScriptDataSource;
import com.pelvaro.cdi.script.runner.events.Platform;
import com.pelvaro.cdi.script.runner.webhook.HttpServerFactory;
import com.pelvaro.console.runner.common.ScriptRunningException;
import com.pelvaro.console.runner.common.client.ConsoleScriptFetchApiClient;
import com.pelvaro.console.runner.common.client.ConsoleScriptHttpClientBuilder;
import com.pelvaro.console.runner.common.cmdparams.ParameterParsingException;
import com.pelvaro.console.runner.common.cmdparams.ratelimit.RateLimitingParameters;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.http.impl.bootstrap.HttpServer;

/**
 * Runs the function of a script once, or for every request to a webhook server with {@code --port}.
 * Every failure is reported as {@link ScriptRunningException} or {@link ParameterParsingException}.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ScriptExecutionRunner {

    /**
     * Name of the auth context store handed to the HTTP client; the four constants below are the
     * member names of the argument object the script function receives.
     */
    static final String AUTH_STORE_NAME = "security";
    static final String PARAMETERS = "parameters";
    static final String DATA_STORE = "dataStore";
    static final String CLIENT = "client";
    static final String PLATFORM = "platform";

    /**
     * Time the webhook server gets to finish requests in progress when the process stops.
     */
    private static final long SHUTDOWN_GRACE_PERIOD_SECONDS = 5;

    public static void runExecution(ScriptExecutionParameters parameters) {
        try {
            final ScriptExecutionOptions options = parameters.getCommandOptions();
            // A missing configuration file becomes a default configuration, so the getters below
            // never run on null.
            final ConsoleScriptConfiguration configuration = Optional.ofNullable(parameters.getConsoleScriptConfiguration())
                    .orElseGet(ConsoleScriptConfiguration::new);
            // The command-line URL wins; if both sources are null, the run stops before any
            // resource is created.
            final String baseUrl = ObjectUtils.firstNonNull(options.getBaseUrl(), configuration.getBaseUrl());
            if (baseUrl == null) {
                throw new ParameterParsingException("Base URL is missing: set it with --url or 'baseUrl' in the configuration file.");
            }

            // Declaration order matters: the evaluator needs the client, and the data store needs
            // the evaluator's context. They close in reverse order: data store, evaluator, client.
            try (ConsoleScriptFetchApiClient client = new ConsoleScriptHttpClientBuilder()
                    .setBaseUrl(baseUrl)
                    .setSecurityConfiguration(configuration.getSecurity())
                    .setAuthStore(parameters.getAuthContextStore(AUTH_STORE_NAME))
                    .setRequestsPerSecond(toRequestsPerSecond(
                            ObjectUtils.firstNonNull(parameters.getRateLimitingParameters(), configuration.getRateLimiting())))
                    .build();
                 ExecutionScriptEvaluator evaluator = new ExecutionScriptEvaluator(parameters.getScript(), options.getFunctionName(),
                         parameters.getStatementLimit(), options.isDebug(), options.isDap(), client);
                 ScriptDataSource dataStore = parameters.toScriptDataSource(evaluator.getContext().getPolyglotContext())) {

                // The same map is passed to every call; ScriptExecutor copies it and wraps the
                // parameters map in a proxy before each execution.
                final Map<String, Object> functionParams = new HashMap<>();
                functionParams.put(PARAMETERS, options.getExecutionParameters());
                functionParams.put(DATA_STORE, dataStore);
                functionParams.put(CLIENT, client);
                functionParams.put(PLATFORM, new Platform().setContext(evaluator.getContext()));

                // With a port, serve() blocks in a latch, so this block does not end normally and
                // the shutdown hook does the closing.
                if (parameters.getPort() != null) {
                    serve(parameters.getPort(), evaluator, dataStore, functionParams);
                } else {
                    runOnce(evaluator, functionParams);
                }
            }
        } catch (ScriptRunningException | ParameterParsingException e) {
            // Rethrown as is, so the generic catch below does not wrap them a second time.
            throw e;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting the exception, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new ScriptRunningException("Script execution was interrupted.", e);
        } catch (Exception e) {
            // Any other failure, checked ones included, becomes a ScriptRunningException whose
            // message carries the original one.
            throw new ScriptRunningException("Script execution failed: " + e.getMessage(), e);
        }
    }

    /**
     * The result is logged while holding the context lock, because formatting it reads the
     * polyglot value from this thread.
     */
    private static void runOnce(ExecutionScriptEvaluator evaluator, Map<String, Object> functionParams) {
        final ScriptContext context = evaluator.getContext();
        final JsPolyglotValue result = new ScriptExecutor().executeFunction(
                evaluator.getExecutableFunction(), context, evaluator.getLibrary(), functionParams);
        context.lock();
        try {
            log.info("Script execution result: {}", result);
        } finally {
            context.unlock();
        }
    }

    /**
     * Serves the webhook until the process is stopped; the shutdown hook then stops the server and
     * closes the data store (a file data store is written on close) and the evaluator.
     */
    private static void serve(int port, ExecutionScriptEvaluator evaluator, ScriptDataSource dataStore,
                              Map<String, Object> functionParams) throws Exception {
        // The server gets the evaluator and the shared argument map, which it uses for each
        // request.
        final HttpServer server = HttpServerFactory.newServer(port, evaluator, functionParams);
        server.start();
        // The hook stops the server first, so no request uses the data store or context while they
        // close; then it closes the data store and then the evaluator.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("Stopping the webhook server.");
            server.shutdown(SHUTDOWN_GRACE_PERIOD_SECONDS, TimeUnit.SECONDS);
            closeQuietly(dataStore);
            closeQuietly(evaluator);
        }, "webhook-shutdown"));
        // The server is already started when this is logged.
        log.info("Webhook server is listening on port {}, path /webhook.", port);

        // the process ends after the shutdown hook, which closes the resources, so this does not return
        new CountDownLatch(1).await();
    }

    /**
     * Logs a failed close and carries on, so a failure in the data store still lets the evaluator
     * close.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            log.error("Failed to close {}: {}", closeable.getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * @return requests per second, or 0 for no rate limiting
     */
    static double toRequestsPerSecond(RateLimitingParameters rateLimiting) {
        // A null parameter object, a null limit, or a limit of zero or below all mean no rate
        // limiting.
        if (rateLimiting == null || rateLimiting.getRateLimit() == null || rateLimiting.getRateLimit() <= 0) {
            return 0;
        }
        // With no unit given, the limit counts per second.
        final com.pelvaro.console.runner.common.cmdparams.ratelimit.TimeUnit unit = ObjectUtils.defaultIfNull(
                rateLimiting.getRateLimitTimeUnit(), com.pelvaro.console.runner.common.cmdparams.ratelimit.TimeUnit.SECOND);
        // The count is divided by the unit's length in seconds; for example, 120 with a 60-second
        // unit gives 2.0 requests per second.
        return rateLimiting.getRateLimit() / (double) unit.getSeconds();
    }
}
