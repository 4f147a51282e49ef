/*
 * Builds an HTTP server on the given port, but does not start it. It has one handler, registered
 * for the "/webhook" pattern: a WebhookHandler that shares the evaluator and base function
 * parameters across all requests. Server exceptions are printed to standard error.
 */
package com.pelvaro.cdi.script.runner.webhook;

import com.pelvaro.cdi.script.runner.ExecutionScriptEvaluator;

import java.util.Map;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.http.ExceptionLogger;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpServerFactory {

    public static HttpServer newServer(int port, ExecutionScriptEvaluator evaluator, Map<String, Object> functionParams) {
        return ServerBootstrap.bootstrap()
            .setListenerPort(port)
            .setServerInfo("Example console-runner")
            .setSocketConfig(SocketConfig.DEFAULT)
            .registerHandler("/webhook", new WebhookHandler(evaluator, functionParams))
            .setExceptionLogger(ExceptionLogger.STD_ERR)
            .create();
    }
}
