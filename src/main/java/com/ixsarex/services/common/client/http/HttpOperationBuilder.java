package com.ixsarex.services.common.client.http;

import com.ixsarex.services.common.client.http.error.HttpErrorHandler;

import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Facilitates the build and details of a single HTTP operation.
 */
public class HttpOperationBuilder {
    /**
     * Holds the state for one operation. Nothing is sent until a returnAs, returnAsList,
     * returnAsMany, returnAsStream or returnEmpty method hands this builder to the client.
     */
    private final RestClient client;
    private final Map<String, Object> headers;
    private final HttpMethod httpMethod;
    @Nullable
    private final Entity requestBody;
    /**
     * Reassigned rather than mutated, because queryParam, path and resolveTemplate return new
     * WebTarget instances.
     */
    private WebTarget target;
    private HttpErrorHandler errorHandler;
    private HttpRequestCustomizer requestCustomizer;

    HttpOperationBuilder(RestClient client, HttpMethod method, WebTarget target) {
        this(client, method, target, null);
    }

    HttpOperationBuilder(RestClient client, HttpMethod method, WebTarget target, @Nullable Entity requestBody) {
        this.client = client;
        this.httpMethod = method;
        this.target = target;
        this.requestBody = requestBody;
        headers = new HashMap<>();
    }

    public RestClient getClient() {
        return client;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    /**
     * Adds an error handler to this builder.
     *
     * @see HttpErrorHandler
     */
    public HttpOperationBuilder withErrorHandler(HttpErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    /**
     * Adds a request customizer to this builder.
     *
     * @see HttpRequestCustomizer
     */
    public HttpOperationBuilder withRequestCustomizer(HttpRequestCustomizer requestCustomizer) {
        this.requestCustomizer = requestCustomizer;
        return this;
    }

    /**
     * Adds a query parameter value.
     */
    public HttpOperationBuilder queryParameter(String parameter, @Nullable Object value) {
        // Matches text containing a {{...}} block, optionally with a third brace on each side.
        // Such values are encoded so the braces are not read as a URI template. For example,
        // "{{id}}" becomes "%7B%7Bid%7D%7D", and spaces become %20 instead of the form-style +.
        final Pattern templatePattern = Pattern.compile("\\{\\{\\{?.+\\}?\\}\\}");
        // Values that look like templates are URL-encoded with the default charset before being set.
        Object sanitizedValue;
        if (value == null || !templatePattern.matcher(value.toString()).find()) {
            sanitizedValue = value;
        } else {
            sanitizedValue = URLEncoder.encode(value.toString(), Charset.defaultCharset())
                    .replace("+", "%20");
        }
        target = target.queryParam(parameter, sanitizedValue);
        return this;
    }

    /**
     * Adds query parameters value.
     */
    public HttpOperationBuilder queryParameters(Map<String, Object> params) {
        // Parameters are added in the map's iteration order.
        params.forEach((k, v) -> queryParameter(k, v));
        return this;
    }

    /**
     * Adds a path element.
     */
    public HttpOperationBuilder path(String path) {
        target = target.path(path);
        return this;
    }

    /**
     * Include a template replacement value to the target web resource.
     */
    public HttpOperationBuilder resolveTemplate(String name, Object value) {
        target = target.resolveTemplate(name, value);
        return this;
    }

    /**
     * Adds a input HTTP header.
     */
    public HttpOperationBuilder header(String header, Object value) {
        // One value per name: repeating a name replaces the earlier value.
        headers.put(header, value);
        return this;
    }

    /**
     * Sets a timeout for establishing the connection.
     */
    public HttpOperationBuilder withConnectTimeoutMillis(int timeout) {
        target.property(ClientProperties.CONNECT_TIMEOUT, timeout);
        return this;
    }

    /**
     * Sets a timeout per-operation of reading from the connection.
     */
    public HttpOperationBuilder withReadTimeoutMillis(int timeout) {
        target.property(ClientProperties.READ_TIMEOUT, timeout);
        return this;
    }

    /**
     * Access the final target web resource to be invoked.
     */
    public WebTarget getTarget() {
        return target;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    @Nullable
    public Entity getRequestBody() {
        return requestBody;
    }

    HttpErrorHandler getErrorHandler() {
        return errorHandler;
    }

    HttpRequestCustomizer getRequestCustomizer() {
        // With no stored headers, the customizer is returned as is and may be null. Otherwise a
        // wrapper is returned that reads the headers when it is applied, so headers added after
        // this call still take effect.
        if (headers.isEmpty()) {
            return requestCustomizer;
        }
        return this::applyHeaders;
    }

    /**
     * Parses the response with the given response mapper.
     */
    public <T> Mono<T> returnAs(Function<Response, T> responseMapper) {
        return client.execute(this, responseMapper);
    }

    /**
     * Parses the response using the provided class.
     * Returns an object.
     */
    public <T> Mono<T> returnAs(GenericType<T> entityType) {
        return client.execute(this, response -> response.readEntity(entityType));
    }

    /**
     * Parses the response using the provided class.
     * Returns an object.
     */
    public <T> Mono<T> returnAs(Class<T> entityType) {
        return client.execute(this, response -> response.readEntity(entityType));
    }

    /**
     * Parses the response using the provided class.
     * Returns a reactive list.
     */
    public <T> Flux<T> returnAsMany(Class<T> responseEntityType) {
        // The whole list is read and parsed before any element is emitted.
        return returnAsList(responseEntityType).flatMapMany(Flux::fromIterable);
    }

    /**
     * Parses the response using the provided class.
     * Returns a List of {@code T}.
     */
    public <T> Mono<List<T>> returnAsList(Class<T> responseEntityType) {
        return client.execute(this, response -> response.readEntity(createListType(responseEntityType)));
    }

    /**
     * Gets a stream of bytes with the service response body.
     */
    public Mono<InputStream> returnAsStream() {
        return client.executeAndReturnStream(this);
    }

    /**
     * Returns nothing except errors.
     */
    public Mono<Void> returnEmpty() {
        // The identity mapper yields the Response itself, which then() discards. Only completion
        // or an error reaches the subscriber.
        return client.execute(this, Function.identity())
                .then();
    }

    /**
     * The stored headers go on first. The customizer, if any, then runs on the result.
     */
    private Invocation.Builder applyHeaders(Invocation.Builder request) {
        Invocation.Builder modified = request;
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            modified = request.header(header.getKey(), header.getValue());
        }
        if (requestCustomizer != null) {
            return requestCustomizer.apply(modified);
        }
        return modified;
    }

    /**
     * Necessary for generics that are known only at a runtime.
     */
    private <T> GenericType<List<T>> createListType(Class<T> clazz) {
        // A Class cannot express List<T>, so the parameterized type is built by hand. For
        // Foo.class this gives List<Foo> for readEntity.
        ParameterizedType parameterizedType = new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return new Type[] {clazz};
            }

            @Override
            public Type getRawType() {
                return List.class;
            }

            @Override
            public Type getOwnerType() {
                return List.class;
            }
        };
        return new GenericType<>(parameterizedType);
    }
}
