/*
 * Executes HTTP requests made by scripts through a REST client and converts each outcome into a
 * FetchApiResponse. The blocking and callback paths both build the request with the inherited
 * prepareBuilder and map a successful response through mapResponse. They recover a
 * ConsoleHttpClientException by mapping the response it carries, so error statuses reach the
 * script as ordinary responses. Invalid authorization and token-refresh failures instead surface
 * as ScriptExecutionException. Other failures become a response built by the inherited
 * mapThrowableToFetchApiResponse, and the blocking path also logs them.
 */
package com.pelvaro.console.runner.common.client;

import com.pelvaro.microapps.script.commons.httpclient.RestScriptFetchApiClient;
import com.pelvaro.microapps.script.commons.httpclient.entitymapper.BlobPartMapper;
import com.pelvaro.microapps.script.commons.httpclient.entitymapper.FormDataEntityMapper;
import com.pelvaro.microapps.script.commons.httpclient.entitymapper.TextPartMapper;
import com.pelvaro.microapps.script.execution.ScriptExecutionException;
import com.pelvaro.microapps.script.execution.api.helpers.httpclient.FetchApiRequest;
import com.pelvaro.microapps.script.execution.api.helpers.httpclient.FetchApiResponse;
import com.pelvaro.microapps.script.execution.api.helpers.httpclient.ScriptFetchApiClientConfig;
import com.ixsarex.services.common.client.http.HttpClientProvider;
import com.ixsarex.services.common.client.http.HttpOperationBuilder;
import com.ixsarex.services.common.client.http.RestClient;
import com.ixsarex.services.spi.InvalidAuthorizationException;
import com.ixsarex.services.spi.auth.oauth2.RefreshAccessTokenException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import reactor.core.publisher.Mono;

@Slf4j
public class ConsoleScriptFetchApiClient extends RestScriptFetchApiClient {

    private final HttpClientProvider clientProvider;

    private final ScriptFetchApiClientConfig clientConfig;

    /**
     * Instantiates a new console script fetch api client.
     *
     * @param restClient     the rest client to invoke web APIs
     * @param clientProvider the provider of the underlying http client, closed with this client
     * @param clientConfig   the client configuration
     */
    public ConsoleScriptFetchApiClient(final RestClient restClient, final HttpClientProvider clientProvider, final ScriptFetchApiClientConfig clientConfig) {
        // Form data can hold blob, file and text parts; file parts and plain file bodies are both
        // read through the console's file mappers.
        super(new FormDataEntityMapper(Set.of(new BlobPartMapper(), new ConsoleFilePartMapper(), new TextPartMapper())),
                new ConsoleFileEntityMapper(), restClient);
        this.clientProvider = clientProvider;
        this.clientConfig = clientConfig;
    }

    @Override
    public void close() {
        // The builder creates this provider only for this client, so closing the fetch client
        // releases it along with the REST client.
        clientProvider.close();
        restClient.close();
    }

    @Override
    protected FetchApiResponse execute(FetchApiRequest request) {
        try {
            HttpOperationBuilder builder = prepareBuilder(request);

            // block() waits for the result; an error status wrapped in ConsoleHttpClientException
            // has already become a normal response, so only other failures reach the catch below.
            return builder.returnAs(this::mapResponse)
                    .onErrorResume(ConsoleHttpClientException.class, this::mapHttpClientExceptionToResponse)
                    .block();
        } catch (final Exception e) {
            // The meaningful failure is the cause of the caught exception; a missing cause fails
            // both instanceof checks and yields a mapped error response.
            final Throwable cause = e.getCause();

            if (isExceptionToBeThrown(cause)) {
                throw new ScriptExecutionException(cause.getMessage(), cause);
            }

            log.error("Execution of request from script failed: {}", e.getMessage(), e);
            return mapThrowableToFetchApiResponse(e);
        }
    }

    @Override
    protected void executeAsync(final FetchApiRequest request, final Consumer<FetchApiResponse> onSuccess,
                                final Consumer<Throwable> onError) {

        final HttpOperationBuilder builder = prepareBuilder(request);

        // Mirrors the catch in execute: auth failures go to onError, and any other failure is
        // delivered to onSuccess as an error response, without logging.
        final Consumer<Throwable> errorHandler = throwable -> {
            final Throwable cause = throwable.getCause();
            if (isExceptionToBeThrown(cause)) {
                onError.accept(new ScriptExecutionException(cause.getMessage(), cause));
            } else {
                onSuccess.accept(mapThrowableToFetchApiResponse(throwable));
            }
        };
        // Nothing here waits; subscribe starts the request, and the callbacks run when it
        // completes.
        builder.returnAs(this::mapResponse)
                .onErrorResume(ConsoleHttpClientException.class, this::mapHttpClientExceptionToResponse)
                .subscribe(onSuccess, errorHandler);
    }

    @Override
    protected ScriptFetchApiClientConfig getClientConfig() {
        return clientConfig;
    }

    /**
     * Only an invalid authorization or a failed OAuth2 token refresh stops the script; a null
     * cause gives false.
     */
    private boolean isExceptionToBeThrown(Throwable cause) {
        return cause instanceof InvalidAuthorizationException || cause instanceof RefreshAccessTokenException;
    }


    protected FetchApiResponse mapResponse(Response response) {
        // try-with-resources closes the response once the body has been read as a String, even
        // when mapping fails.
        try (final Response responseToClose = response) {
            final FetchApiResponse fetchApiResponse = new FetchApiResponse();
            // Headers are copied into the map the new response already holds and set back on it,
            // so that same map stays in place.
            Map<String, List<Object>> headers = fetchApiResponse.getHeaders();
            response.getHeaders().forEach(headers::put);
            // Redirected, final-URL and type are fixed values; the status text is the reason
            // phrase of the status, e.g. 404 gives Not Found.
            fetchApiResponse
                    .setBody(response.readEntity(String.class))
                    .setHeaders(headers)
                    .setStatus(response.getStatus())
                    .setRedirected(false)
                    .setUseFinalURL(true)
                    .setType("basic")
                    .setStatusText(response.getStatusInfo().getReasonPhrase());
            return fetchApiResponse;
        }
    }

    private Mono<? extends FetchApiResponse> mapHttpClientExceptionToResponse(final ConsoleHttpClientException e) {
        // The carried error response goes through the same mapping as a success and is closed
        // afterwards.
        return Mono.just(e.getResponse()).map(this::mapResponse);
    }
}
