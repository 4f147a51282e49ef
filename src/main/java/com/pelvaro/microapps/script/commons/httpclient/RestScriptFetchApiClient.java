/*
 * Turns a script's fetch request into a RestClient operation. prepareBuilder picks the HTTP verb,
 * splits the query string off the URL into separate query parameters, builds a body entity for
 * POST, PUT and PATCH, then copies the request headers onto the builder. FormData and File bodies
 * go through the injected mappers, and any other body is sent as text. Subclasses call
 * prepareBuilder and run the builder it returns.
 */
package com.pelvaro.microapps.script.commons.httpclient;

import com.pelvaro.microapps.script.commons.httpclient.entitymapper.FileEntityMapper;
import com.pelvaro.microapps.script.commons.httpclient.entitymapper.FormDataEntityMapper;
import com.pelvaro.microapps.script.execution.ScriptExecutionException;
import com.pelvaro.microapps.script.execution.api.helpers.httpclient.AbstractScriptFetchApiClient;
import com.pelvaro.microapps.script.execution.api.helpers.httpclient.FetchApiRequest;
import com.pelvaro.microapps.script.execution.spi.definition.File;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.FormData;
import com.ixsarex.services.common.client.http.HttpOperationBuilder;
import com.ixsarex.services.common.client.http.RestClient;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Base script fetch API client that turns fetch requests into REST operations of the {@link RestClient}.
 */
@RequiredArgsConstructor
public abstract class RestScriptFetchApiClient extends AbstractScriptFetchApiClient {

    protected final FormDataEntityMapper formDataEntityMapper;

    protected final FileEntityMapper fileEntityMapper;

    protected final RestClient restClient;

    protected HttpOperationBuilder prepareBuilder(FetchApiRequest<?> fetchApiRequest) {
        HttpOperationBuilder builder = getHttpOperationBuilderByMethod(fetchApiRequest);
        for (Map.Entry<String, List<Object>> header : fetchApiRequest.getHeaders().entrySet()) {
            List<Object> values = header.getValue();

            // A header with exactly one value passes that value unchanged. Other lists are joined
            // with ", ", so ["a", "b"] becomes "a, b" and an empty list becomes "".
            if (values != null && values.size() == 1) {
                builder.header(header.getKey(), values.get(0));
            } else {
                builder.header(header.getKey(), StringUtils.join(values, ", "));
            }
        }
        return builder;
    }

    private HttpOperationBuilder getHttpOperationBuilderByMethod(FetchApiRequest<?> fetchApiRequest) {
        String url = fetchApiRequest.getUrl();

        String uri;
        List<NameValuePair> queryParams;

        int qParamSep = url.indexOf('?');
        if (qParamSep < 0) {
            uri = url;
            queryParams = List.of();
        } else {
            uri = url.substring(0, qParamSep);
            queryParams = URLEncodedUtils.parse(url.substring(qParamSep + 1), StandardCharsets.UTF_8);
        }

        HttpOperationBuilder builder;
        // Method names match case-sensitively, so "get" reaches the default branch and throws. A
        // body given with GET, DELETE, HEAD or OPTIONS is never read.
        switch (fetchApiRequest.getMethod()) {
            case "GET":
                builder = this.restClient.get(uri);
                break;
            case "POST":
                builder = this.restClient.post(uri, createBodyEntity(fetchApiRequest));
                break;
            case "PUT":
                builder = this.restClient.put(uri, createBodyEntity(fetchApiRequest));
                break;
            case "PATCH":
                builder = this.restClient.patch(uri, createBodyEntity(fetchApiRequest));
                break;
            case "DELETE":
                builder = this.restClient.delete(uri);
                break;
            case "HEAD":
                builder = this.restClient.head(uri);
                break;
            case "OPTIONS":
                builder = this.restClient.options(uri);
                break;
            default:
                throw new ScriptExecutionException("Unknown operation " + fetchApiRequest.getMethod());

        }

        // Query parameters are added once the verb-specific builder exists, because the factory
        // methods take only the bare URI. The final copy lets the lambda capture the builder.
        // Parameters are passed in order, so a=1&a=2 makes two calls.
        final HttpOperationBuilder operation = builder;
        queryParams.forEach(queryParam -> operation.queryParameter(queryParam.getName(), queryParam.getValue()));

        return builder;
    }

    /**
     * The mapper is chosen by the body's runtime type, checking FormData before File. Any other
     * body, null included, goes through Objects.toString, so a null body becomes the text "null".
     * It is sent with the request's content type, or as JSON when there is none.
     */
    private Entity<?> createBodyEntity(FetchApiRequest<?> fetchApiRequest) {
        Object fetchApiRequestBody = fetchApiRequest.getBody();
        if (fetchApiRequestBody instanceof FormData) {
            return this.formDataEntityMapper.map((FormData) fetchApiRequestBody);
        }

        if (fetchApiRequestBody instanceof File) {
            return this.fileEntityMapper.map((File) fetchApiRequestBody);
        }

        String contentType = getContentTypeHeaderValue(fetchApiRequest);
        String text = Objects.toString(fetchApiRequestBody);

        return contentType != null ? Entity.entity(text, contentType) : Entity.json(text);
    }

    /**
     * Header names compare ignoring case, so "content-type" matches. The first value of the first
     * matching header with values wins. A null result makes createBodyEntity fall back to JSON.
     */
    private String getContentTypeHeaderValue(FetchApiRequest<?> fetchApiRequest) {
        for (Map.Entry<String, List<Object>> header : fetchApiRequest.getHeaders().entrySet()) {
            List<Object> values = header.getValue();

            if (header.getKey().compareToIgnoreCase(HttpHeaders.CONTENT_TYPE) == 0 &&
                    CollectionUtils.isNotEmpty(values)) {
                return values.get(0).toString();
            }
        }

        return null;
    }
}
