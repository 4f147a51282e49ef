/*
 * Sends HTTP requests to one base URL through a JAX-RS Client and returns each result as a Reactor
 * Mono. The verb methods wrap a child of the shared WebTarget in an HttpOperationBuilder, which is
 * then passed to execute or executeAndReturnStream. Each request gets default headers, then the
 * global and per-operation customizers, and is sent through the reactive invoker. For execute, the
 * response then goes through the request limiter and the chosen error handler, is mapped and
 * closed, and is retried by the handler's policy. The stream path skips the limiter and retries
 * and leaves the response open.
 */
package com.ixsarex.services.common.client.http;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.ixsarex.services.common.client.http.error.DefaultHttpErrorHandler;
import com.ixsarex.services.common.client.http.error.HttpErrorHandler;
import com.ixsarex.services.common.client.jersey.HttpRequestIdFilter;
import com.ixsarex.services.common.client.jersey.MonitoringFilter;
import com.ixsarex.services.common.client.jersey.RequestMonitor;
import com.ixsarex.services.common.client.jersey.RxReactorInvoker;
import com.ixsarex.services.common.client.ratelimit.AllowAllRequestLimiter;
import com.ixsarex.services.common.client.ratelimit.RequestLimiter;
import com.ixsarex.services.common.client.retry.FluxRetryPolicyAdapter;
import com.ixsarex.services.common.client.retry.RetryPolicy;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.spi.auth.RequestAuthentication;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import reactor.core.publisher.Mono;

/**
 * Rest Client
 */
public final class RestClient implements AutoCloseable {

    public static final String DEFAULT_USER_AGENT = "Citrix Workspace Microapps";

    /**
     * Root target shared by every operation; the monitoring filter and authentication are applied
     * to it once in the constructor, and each verb method derives a child from it with path().
     */
    private final WebTarget webTarget;

    /**
     * Used as defaults only when an operation has not set the matching header itself; see
     * setDefaultHeaders.
     */
    private final MediaType contentType;
    private final MediaType accept;
    private final String userAgent;

    /**
     * Fallback used when an operation has no error handler of its own; it also supplies the retry
     * policy in that case.
     */
    private final HttpErrorHandler globalErrorHandler;

    @Nullable
    private final HttpRequestCustomizer globalRequestCustomizer;

    private final Client httpClient;
    private final RequestLimiter requestLimiter;
    /**
     * Null when the builder had no ServiceMonitor; invocation errors are then reported nowhere.
     */
    @Nullable
    private final MonitoringFilter monitoringFilter;
    private final RequestMonitor requestMonitor;
    private final RequestAuthentication<?> requestAuthentication;

    /**
     * The target must exist before the filter is registered on it and authentication is applied,
     * so operations created later inherit both.
     */
    private RestClient(Builder builder) {
        this.httpClient = builder.httpClient;
        this.requestLimiter = builder.requestLimiter;
        this.webTarget = httpClient
                .target(builder.baseUrl);
        this.contentType = builder.contentType;
        this.accept = builder.accept;
        this.userAgent = builder.userAgent;
        this.globalErrorHandler = builder.errorResponseHandler;
        this.globalRequestCustomizer = builder.requestCustomizer;
        this.requestMonitor = builder.requestMonitor;

        if (builder.serviceMonitor != null) {
            // The filter is given the loggable header names with any authentication header names
            // removed; see getAllLoggableHeaders.
            this.monitoringFilter = new MonitoringFilter(builder.serviceMonitor, getAllLoggableHeaders(builder));
            webTarget.register(this.monitoringFilter);
        } else {

            this.monitoringFilter = null;
        }

        this.requestAuthentication = builder.authentication;
        if (builder.authentication != null) {
            builder.authentication.apply(webTarget);
        }
    }

    /**
     * Body-less verbs build the operation without an Entity; invokeRequest also sends none for
     * them.
     */
    public HttpOperationBuilder get(String path) {
        return new HttpOperationBuilder(this, HttpMethod.GET, webTarget.path(path));
    }

    /**
     * The entity is sent only if HttpMethod.POST reports hasRequestBody; invokeRequest decides
     * this.
     */
    public HttpOperationBuilder post(String path, Entity requestBody) {
        return new HttpOperationBuilder(this, HttpMethod.POST, webTarget.path(path), requestBody);
    }

    public HttpOperationBuilder put(String path, Entity requestBody) {
        return new HttpOperationBuilder(this, HttpMethod.PUT, webTarget.path(path), requestBody);
    }

    @SuppressWarnings("unused")
    public HttpOperationBuilder patch(String path, Entity requestBody) {
        return new HttpOperationBuilder(this, HttpMethod.PATCH, webTarget.path(path), requestBody);
    }

    public HttpOperationBuilder delete(String path) {
        return new HttpOperationBuilder(this, HttpMethod.DELETE, webTarget.path(path));
    }

    @SuppressWarnings("unused")
    public HttpOperationBuilder options(String path) {
        return new HttpOperationBuilder(this, HttpMethod.OPTIONS, webTarget.path(path));
    }

    @SuppressWarnings("unused")
    public HttpOperationBuilder head(String path) {
        return new HttpOperationBuilder(this, HttpMethod.HEAD, webTarget.path(path));
    }

    public Client getHttpClient() {
        return httpClient;
    }

    public RequestAuthentication<?> getRequestAuthentication() {
        return requestAuthentication;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public RequestMonitor getRequestMonitor() {
        return requestMonitor;
    }

    <T> Mono<T> execute(HttpOperationBuilder operation, Function<Response, T> responseMapper) {
        // fromSupplier defers all the work until subscription, and retry wraps this whole chain.
        // Each retry therefore rebuilds the headers, reapplies the customizers and sends a new
        // request.
        Mono<Response> responseMono = Mono.fromSupplier(() -> operation)
                .map(this::setDefaultHeaders)
                .map(invocationBuilder -> applyRequestCustomizers(operation.getRequestCustomizer(), invocationBuilder))
                .flatMap(invocationBuilder -> invokeRequest(operation.getHttpMethod(), operation.getRequestBody(), invocationBuilder))
                .doOnError(error -> handleInvocationError(operation, error));
        return handleResponse(responseMono, operation, responseMapper);
    }

    /**
     * Same request pipeline as execute, but the result goes to the stream handler. That handler
     * neither limits, retries nor closes the response.
     */
    Mono<InputStream> executeAndReturnStream(HttpOperationBuilder operation) {
        Mono<Response> responseMono = Mono.fromSupplier(() -> operation)
                .map(this::setDefaultHeaders)
                .map(invocationBuilder -> applyRequestCustomizers(operation.getRequestCustomizer(), invocationBuilder))
                .flatMap(invocationBuilder -> invokeRequest(operation.getHttpMethod(), operation.getRequestBody(), invocationBuilder))
                .doOnError(error -> handleInvocationError(operation, error));
        return handleStreamResponseWithoutRetryAndClose(responseMono, operation);
    }

    private void handleInvocationError(HttpOperationBuilder operation, Throwable throwable) {
        // Runs through doOnError for each failed invocation attempt, but only when monitoring was
        // configured.
        if (monitoringFilter != null) {
            monitoringFilter.handleInvocationError(operation, throwable);
        }
    }

    /**
     * Starts a fresh Invocation.Builder from the operation's target on each call. The three
     * defaults are added only when the operation's own headers lack that name, compared
     * case-insensitively. For example, an operation header "accept: text/plain" suppresses the
     * default Accept. Content-Type is added for GET and DELETE too.
     */
    private Invocation.Builder setDefaultHeaders(HttpOperationBuilder operation) {
        Invocation.Builder rxInvocationBuilder = operation.getTarget().request();
        Map<String, Object> currentHeaders = operation.getHeaders();
        if (currentHeaders.entrySet().stream().noneMatch(h -> "Accept".equalsIgnoreCase(h.getKey()))) {
            rxInvocationBuilder.header("Accept", Objects.toString(accept));
        }
        if (currentHeaders.entrySet().stream().noneMatch(h -> "Content-Type".equalsIgnoreCase(h.getKey()))) {
            rxInvocationBuilder.header("Content-Type", Objects.toString(contentType));
        }
        if (currentHeaders.entrySet().stream().noneMatch(h -> "User-Agent".equalsIgnoreCase(h.getKey()))) {
            rxInvocationBuilder.header("User-Agent", Objects.toString(userAgent));
        }
        return rxInvocationBuilder;
    }

    /**
     * Joins the builder's loggable headers with six fixed header names; ImmutableSet removes
     * duplicates.
     */
    private Set<String> getAllLoggableHeaders(Builder builder) {
        Set<String> authenticationHeaders = builder.authentication != null ?
                builder.authentication.getAuthenticationHeaders() : Collections.emptySet();
        Set<String> loggableHeaders = ImmutableSet.<String>builder().addAll(builder.loggableHeaders)
                .add("Accept").add("Accept-Encoding").add("User-Agent")
                .add("Content-Type").add("Content-Encoding").add(HttpRequestIdFilter.REQUEST_ID_HEADER).build();
        // Authentication header names are removed even if the caller listed them. For example,
        // loggable {"Authorization", "X-Trace"} with auth headers {"Authorization"} keeps X-Trace
        // plus the fixed names.
        return Sets.difference(loggableHeaders, authenticationHeaders);
    }

    /**
     * The global customizer runs first, so the per-operation customizer sees its changes and can
     * override them. Either one may be null, and it is then skipped.
     */
    private Invocation.Builder applyRequestCustomizers(@Nullable HttpRequestCustomizer customizer, Invocation.Builder rxInvocationBuilder) {
        Invocation.Builder customizedInvocationBuilder = rxInvocationBuilder;
        if (globalRequestCustomizer != null) {
            customizedInvocationBuilder = globalRequestCustomizer.apply(customizedInvocationBuilder);
        }
        if (customizer != null) {
            customizedInvocationBuilder = customizer.apply(customizedInvocationBuilder);
        }
        return customizedInvocationBuilder;
    }

    /**
     * The request goes through the reactive RxReactorInvoker, so the call yields a Mono instead of
     * blocking.
     */
    private Mono<Response> invokeRequest(HttpMethod method, @Nullable Entity requestBody, Invocation.Builder rxInvocationBuilder) {
        if (method.hasRequestBody()) {
            return rxInvocationBuilder.rx(RxReactorInvoker.class).method(method.name(), requestBody);
        } else {
            return rxInvocationBuilder.rx(RxReactorInvoker.class).method(method.name());
        }
    }

    /**
     * The error handler is read at assembly time. A null handler falls back to the global one in
     * getHttpErrorHandler.
     */
    private <T> Mono<T> handleResponse(Mono<Response> response, HttpOperationBuilder operation, Function<Response, T> responseBodyParser) {
        HttpErrorHandler errorResponseHandler = operation.getErrorHandler();
        return getResponse(response, responseBodyParser, errorResponseHandler)
                .transform(mono -> retry(mono, operation));
    }

    private Mono<InputStream> handleStreamResponseWithoutRetryAndClose(Mono<Response> response, HttpOperationBuilder operation) {
        HttpErrorHandler errorResponseHandler = operation.getErrorHandler();
        return getStreamResponseWithoutClose(response, errorResponseHandler);
    }

    /**
     * The limiter wraps the raw response Mono before error handling, so each attempt, retries
     * included, passes through it.
     */
    private <T> Mono<T> getResponse(Mono<Response> response, Function<Response, T> responseBodyParser, HttpErrorHandler errorResponseHandler) {
        return response
                .transform(this::limitRequest)
                .flatMap(getHttpErrorHandler(errorResponseHandler)::handleResponse)
                .map(successResponse -> {
                    try {
                        return responseBodyParser.apply(successResponse);
                    } finally {
                        // The response is closed after parsing even when the parser throws. The
                        // mapped value must therefore not depend on the open entity stream.
                        successResponse.close();
                    }
                });
    }

    // The response is left open; the caller owns the returned stream.
    private Mono<InputStream> getStreamResponseWithoutClose(Mono<Response> response, HttpErrorHandler errorResponseHandler) {
        return response
                .flatMap(getHttpErrorHandler(errorResponseHandler)::handleResponse)
                .map(successResponse -> {
                    // Responses that fail either check are closed before throwing, so the
                    // connection is released when no stream reaches the caller.
                    if (!successResponse.hasEntity()) {
                        successResponse.close();
                        throw new IllegalStateException("Entity is not present in response");
                    }
                    if (successResponse.getEntity() instanceof InputStream) {
                        return (InputStream) successResponse.getEntity();
                    } else {
                        successResponse.close();
                        throw new IllegalStateException("Unexpected entity in response");
                    }
                });
    }

    /**
     * The method name and URI are computed once and passed to the retry adapter. A new adapter is
     * built from the effective handler's policy each time retryWhen subscribes.
     */
    private <T> Mono<T> retry(Mono<T> response, HttpOperationBuilder operation) {
        String httpMethod = operation.getHttpMethod().name();
        String requestURL = operation.getTarget().getUri().toString();
        return response
                .retryWhen(companion -> new FluxRetryPolicyAdapter(getRetryPolicy(operation.getErrorHandler()))
                        .retryWhen(companion, httpMethod, requestURL));
    }

    private RetryPolicy getRetryPolicy(HttpErrorHandler errorResponseHandler) {
        return getHttpErrorHandler(errorResponseHandler).getRetryPolicy();
    }

    /**
     * Prefers the operation's handler. Guava's firstNonNull throws NullPointerException if both
     * this handler and the global one are null.
     */
    private HttpErrorHandler getHttpErrorHandler(HttpErrorHandler errorResponseHandler) {
        return MoreObjects.firstNonNull(errorResponseHandler, globalErrorHandler);
    }

    /**
     * With the builder's default AllowAllRequestLimiter, this adds no limiting.
     */
    private <T> Mono<T> limitRequest(Mono<T> request) {
        return requestLimiter.limitRequest(request);
    }

    public static Builder builder(Client httpClient, String baseUrl, MediaType contentType) {
        return new Builder(httpClient, baseUrl, contentType);
    }

    /**
     * Uses JSON as the Content-Type, and the Builder defaults Accept to JSON as well.
     */
    public static Builder builder(Client httpClient, String baseUrl) {
        return new Builder(httpClient, baseUrl, MediaType.APPLICATION_JSON_TYPE);
    }

    /**
     * Closes the Client passed to the builder, so a Client shared with other code is closed for
     * them too. The limiter is closed as well.
     */
    @Override
    public void close() {
        if (httpClient != null) {
            httpClient.close();
        }
        if (requestLimiter != null) {
            requestLimiter.close();
        }
    }

    /**
     * Content type, base URL and client are fixed at construction; the setters change only
     * optional settings and return this for chaining.
     */
    public static class Builder {
        private final Client httpClient;
        private final String baseUrl;
        private final MediaType contentType;
        private MediaType accept = MediaType.APPLICATION_JSON_TYPE;
        private String userAgent = DEFAULT_USER_AGENT;
        private HttpErrorHandler errorResponseHandler;
        private HttpRequestCustomizer requestCustomizer;
        private RequestAuthentication<?> authentication;
        /**
         * Default limiter; replacing it with setRequestLimiter also hands that limiter's closing
         * to RestClient.close.
         */
        private RequestLimiter requestLimiter = new AllowAllRequestLimiter();
        /**
         * Empty by default, so only the six fixed names, minus authentication headers, are logged.
         */
        private Set<String> loggableHeaders = Collections.emptySet();

        @Nullable
        private ServiceMonitor serviceMonitor;

        private RequestMonitor requestMonitor = new RequestMonitor();

        public Builder(Client httpClient, String baseUrl, MediaType contentType) {
            this.httpClient = httpClient;
            this.baseUrl = baseUrl;
            this.contentType = contentType;
            // A default error handler is created here, so the global fallback is non-null unless
            // setCustomErrorResponseHandler passes null.
            this.errorResponseHandler = DefaultHttpErrorHandler.builder().build();
        }

        public Builder setCustomErrorResponseHandler(HttpErrorHandler errorResponseHandler) {
            this.errorResponseHandler = errorResponseHandler;
            return this;
        }

        public Builder setRequestCustomizer(@Nullable HttpRequestCustomizer requestCustomizer) {
            this.requestCustomizer = requestCustomizer;
            return this;
        }

        public Builder withAuthentication(@Nullable RequestAuthentication<?> authentication) {
            this.authentication = authentication;
            return this;
        }

        public Builder setRequestLimiter(RequestLimiter requestLimiter) {
            this.requestLimiter = requestLimiter;
            return this;
        }

        public Builder setServiceMonitor(@Nullable ServiceMonitor serviceMonitor) {
            this.serviceMonitor = serviceMonitor;
            return this;
        }

        public Builder setAccept(MediaType accept) {
            this.accept = accept;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setLoggableHeaders(Set<String> loggableHeaders) {
            this.loggableHeaders = loggableHeaders;
            return this;
        }

        @Deprecated
        public Builder setRequestMonitor(RequestMonitor requestMonitor) {
            this.requestMonitor = requestMonitor;
            return this;
        }

        /**
         * Each call builds a new RestClient. All of them share this builder's Client, and the
         * constructor registers a filter and authentication on targets made from it.
         */
        public RestClient build() {
            return new RestClient(this);
        }
    }
}
