/*
 * Exposes an HTTP client to guest JavaScript as a proxy object whose members are a config map and
 * the fetch and fetchSync functions. Script arguments, either a URL string with an optional init
 * object or a request-like object, are validated and mapped into a FetchApiRequest. That request
 * goes to the subclass's execute or executeAsync, and the returned FetchApiResponse is rebuilt as
 * an instance of the fetch-api library's Response. The async path wraps the work in a JS promise
 * that settles through context-locking consumers. The context and scriptLibrary setters must be
 * called before any fetch, since both paths read them.
 */
package com.pelvaro.microapps.script.execution.api.helpers.httpclient;

import com.pelvaro.microapps.script.api.ScriptLibrary;
import com.pelvaro.microapps.script.api.httpclient.ScriptFetchApiClient;
import com.pelvaro.microapps.script.api.httpclient.ScriptFetchApiClientConfigAttributes;
import com.pelvaro.microapps.script.api.httpclient.ScriptFetchApiClientProxyObjectMember;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.ScriptExecutionException;
import com.pelvaro.microapps.script.execution.spi.definition.File;
import com.pelvaro.microapps.script.execution.util.JsPolyglotValue;
import com.pelvaro.microapps.script.execution.util.JsPromiseExecutor;
import com.pelvaro.microapps.script.execution.util.PolyglotValue;
import com.pelvaro.microapps.script.execution.util.ProxyMapObject;
import com.pelvaro.microapps.script.execution.util.convert.polyglot.FormData;
import com.pelvaro.microapps.script.execution.validation.NotSupportedValidator;
import com.pelvaro.microapps.script.execution.validation.ScriptValidationContext;
import com.pelvaro.microapps.script.execution.validation.ScriptValidationContextException;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.graalvm.polyglot.TypeLiteral;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyExecutable;

@Slf4j
@Accessors(chain = true)
public abstract class AbstractScriptFetchApiClient implements ScriptFetchApiClient, AutoCloseable {

    /**
     * Type tokens that let parseBody ask the polyglot layer for a FormData or a File; they are
     * created once per client and reused for every body.
     */
    private final TypeLiteral<FormData> formDataType = new TypeLiteral<FormData>() {};
    private final TypeLiteral<File> fileType = new TypeLiteral<File>() {};

    public static final String FETCH_API_LIBRARY_NAME = "fetch-api";

    /**
     * Used for members that are only checked as unsupported, so nothing is copied onto the
     * request.
     */
    private static final BiConsumer<PolyglotValue, FetchApiRequest> NOOP = (value, request) -> {};

    @Setter
    protected ScriptContext context;

    @Setter
    protected ScriptLibrary scriptLibrary;

    /**
     * Performs the request on the calling thread; fetchSync waits on its result.
     */
    protected abstract FetchApiResponse execute(FetchApiRequest apiRequest);

    /**
     * fetchAsync settles its promise only through these two callbacks, so an implementation that
     * calls neither leaves the promise pending.
     */
    protected abstract void executeAsync(FetchApiRequest apiRequest,
            Consumer<FetchApiResponse> onResolve,
            Consumer<Throwable> onReject);

    /**
     * Supplies the base URL that scripts read through the config member.
     */
    protected abstract ScriptFetchApiClientConfig getClientConfig();

    @Override
    public Value fetchSync(Value resource, Value init) {
        try {
            return fetchSync(PolyglotValue.asValue(resource), PolyglotValue.asValue(init));
        } catch (Exception e) {
            log.warn("The fetchSync(resource [, init]) javascript function execution failed.", e);
            throw e;
        }
    }

    /**
     * A ScriptExecutionException passes through as is; any other exception is wrapped into one,
     * with its message appended.
     */
    protected Value fetchSync(PolyglotValue resourceValue, PolyglotValue initValue) {
        try {
            FetchApiRequest<?> request = mapApiRequest(resourceValue, initValue);
            FetchApiResponse response = execute(request);
            // Limits are reset only after the response has arrived and before it is mapped.
            resetStatementLimits();
            return mapToPolyglotFetchApiResponse(response);
        } catch (ScriptExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new ScriptExecutionException("The fetchSync execution failed: " + e.getMessage(), e);
        }
    }

    @Override
    public Value fetch(Value resource, Value init) {
        try {
            // Unlike fetchSync, the arguments are converted against the context's polyglot
            // context.
            return fetchAsync(
                PolyglotValue.asValue(resource, context.getPolyglotContext()),
                PolyglotValue.asValue(init, context.getPolyglotContext())
            );
        } catch (Exception e) {
            log.warn("The fetch(resource [, init]) javascript function execution failed.", e);
            throw e;
        }
    }

    protected Value fetchAsync(PolyglotValue resourceValue, PolyglotValue initValue) {
        // Request mapping runs inside the promise executor, and the network call is handed to
        // executeAsync; the promise settles from its callbacks.
        return JsPolyglotValue.newPromise(context, (resolve, reject) -> {
            FetchApiRequest<?> request = mapApiRequest(resourceValue, initValue);
            Consumer<FetchApiResponse> onSuccess = response -> {
                resetStatementLimits();
                resolve.accept(mapToPolyglotFetchApiResponse(response));
            };
            Consumer<Throwable> onReject = error -> {
                resetStatementLimits();
                reject.accept(error);
            };

            // Both callbacks are wrapped by JsPromiseExecutor.lockingConsumer with the script
            // context before the subclass receives them.
            executeAsync(
                request,
                JsPromiseExecutor.lockingConsumer(onSuccess, context),
                JsPromiseExecutor.lockingConsumer(onReject, context)
            );
        });
    }

    /**
     * A string resource is taken as the URL, with init applied first; any other resource is read
     * as a request-like object and init is ignored. For example, fetch("/items", {method: "POST"})
     * gives method POST and url "/items", while fetch(requestObj, init) drops init.
     */
    private FetchApiRequest<?> mapApiRequest(PolyglotValue resourceValue, PolyglotValue initValue) {
        FetchApiRequest<?> request;
        if (resourceValue.isString()) {
            request = new FetchApiRequest<>();
            if (initValue != null && initValue.isNotNull()) {
                mapInit(initValue, request);
            }

            request.setUrl(resourceValue.asString());
        } else {
            request = mapRequest(resourceValue);
        }

        return request;
    }

    protected FetchApiRequest<?> mapRequest(PolyglotValue value) {
        // Members are read through the validation context, and validity is checked once after all
        // of them, so a single exception carries the context.
        var validationContext = new ScriptValidationContext<FetchApiRequest>(value, "request", new FetchApiRequest<>());
        mapCommonProperties(validationContext);

        // Copied only while the body is still null, so a body that is already set is kept.
        validationContext.doWithMemberString("_bodyText", (body, req) -> {
            if (req.getBody() == null) {
                req.setBody(body);
            }
        });

        // The url falls back to "" when the member is absent.
        validationContext.doWithMemberString("url", "", (url, req) -> req.setUrl(url));

        if (!validationContext.isValid()) {
            throw new ScriptValidationContextException("Client 'request' argument is not valid.", validationContext);
        }

        return validationContext.getValidationSubject();
    }

    protected void mapInit(PolyglotValue initValue, FetchApiRequest request) {
        var validationContext = new ScriptValidationContext<>(initValue, "init", request);
        mapCommonProperties(validationContext);

        // The body is converted by parseBody; init objects have no _bodyText fallback.
        validationContext.doWithMember("body", (body, req) -> {
            req.setBody(parseBody(body));
        });

        if (!validationContext.isValid()) {
            throw new ScriptValidationContextException("Client 'init' argument is not valid.", validationContext);
        }
    }

    /**
     * Tries a string, then FormData, then File in that order; only the FormData attempt swallows a
     * ClassCastException, so a failure of the final File conversion propagates to the caller.
     */
    private Object parseBody(PolyglotValue body) {
        if (body == null) {
            return null;
        }

        if (body.isString()) {
            return body.asString();
        }

        FormData formData = parseBodySilently(body, formDataType);
        if (formData != null) {
            return formData;
        }

        return body.as(fileType);
    }

    /**
     * Returns null when the conversion throws ClassCastException, which lets the caller try the
     * next type.
     */
    private static <T> T parseBodySilently(PolyglotValue body, TypeLiteral<T> type) {
        try {
            return body.as(type);
        } catch (ClassCastException e) {
            return null;
        }
    }

    protected void mapCommonProperties(ScriptValidationContext<FetchApiRequest> context) {
        // The method defaults to GET when the member is absent.
        context.doWithMemberString("method", "GET", (method, req) -> req.setMethod(method));
        context.doWithMemberString("mode", (mode, req) -> req.setMode(mode));

        // credentials, keepalive and signal are not supported
        context.doWithMember("credentials", NotSupportedValidator.NOT_SUPPORTED_VALIDATOR, NOOP);
        context.doWithMemberString("referrer", (referrer, req) -> req.setReferrer(referrer));
        context.doWithMemberString("referrerPolicy", (referrerPolicy, req) -> req.setReferrerPolicy(referrerPolicy));
        context.doWithMember("keepalive", NotSupportedValidator.NOT_SUPPORTED_VALIDATOR, NOOP);
        context.doWithMember("signal", NotSupportedValidator.NOT_SUPPORTED_VALIDATOR, NOOP);

        // Upper-casing with Locale.ROOT maps "follow" to FOLLOW whatever the default locale is; a
        // name that matches no constant makes valueOf throw IllegalArgumentException.
        context.doWithMemberString("redirect", (redirectName, req) -> {
            if (redirectName != null) {
                req.setRedirect(RequestRedirect.valueOf(redirectName.toUpperCase(Locale.ROOT)));
            }
        });

        // Headers may be a Headers object, read through its map member, or a plain object. Each
        // value is split on commas with the whitespace around them, so "text/html ,
        // application/json" becomes two entries. Blank names or values fail Validate.notBlank, and
        // a null headers value gives an empty map.
        context.doWithMember("headers", (headersValue, req) -> {
            Map<String, List<Object>> requestHeaders = new HashMap<>();
            if (headersValue != null) {
                PolyglotValue clientHeaders;
                if (headersValue.hasMember("map")) {
                    clientHeaders = headersValue.getMember("map");
                } else {
                    clientHeaders = headersValue;
                }

                for (Map.Entry<String, String> header : clientHeaders.getAsStringMap().entrySet()) {
                    Validate.notBlank(header.getKey(), "Header name is empty");
                    Validate.notBlank(header.getValue(), "Header value is empty");

                    requestHeaders.put(header.getKey(), List.of(header.getValue().split("\\s*,\\s*")));
                }
            }

            req.setHeaders(requestHeaders);
        });
    }

    /**
     * Synchronized on this client, so responses are built one at a time. It builds an options
     * object with status, statusText and headers, then calls new Response(body, options) from the
     * fetch-api library.
     */
    protected synchronized Value mapToPolyglotFetchApiResponse(FetchApiResponse response) {
        Value fetchApiLib = scriptLibrary.bindLibraryMembers(FETCH_API_LIBRARY_NAME);
        Value responsePrototype = fetchApiLib.getMember("Response");

        Value optionsJs = context.eval("js", "({})");

        optionsJs.putMember("status", response.getStatus());
        optionsJs.putMember("statusText", response.getStatusText());

        Value headersPrototype = fetchApiLib.getMember("Headers");
        Value headersJs = headersPrototype.newInstance();
        // Each listed value is appended separately with toString, so a header with two values
        // becomes two append calls under the same name.
        for (Map.Entry<String, List<Object>> header : response.getHeaders().entrySet()) {
            for (Object val : header.getValue()) {
                headersJs.invokeMember("append", header.getKey(), val.toString());
            }
        }

        optionsJs.putMember("headers", headersJs);
        return responsePrototype.newInstance(response.getBody(), optionsJs);
    }

    /**
     * Turns a failure into a response with status 0, type "Error" and statusText
     * "SimpleName:message", for example "IOException:timeout".
     */
    protected FetchApiResponse mapThrowableToFetchApiResponse(Throwable throwable) {
        return new FetchApiResponse()
            .setStatus(0)
            .setType("Error")
            .setStatusText(throwable.getClass().getSimpleName() + ":" + throwable.getMessage());
    }

    @Override
    public Object getMember(String key) {
        switch (ScriptFetchApiClientProxyObjectMember.fromName(key)) {
            case CONFIG:
                // Exposes only the base URL, under the BASE_URL attribute name, read from
                // getClientConfig on each access.
                return ProxyMapObject.wrapMap(ImmutableMap.of(
                    ScriptFetchApiClientConfigAttributes.BASE_URL.getName(),
                    getClientConfig().getBaseUrl()
                ));
            case FETCH:
                // A missing init is replaced by context.asValue(null), which mapApiRequest skips
                // because it is not isNotNull; any arguments beyond the second are ignored.
                return (ProxyExecutable) arguments -> {
                    if (arguments == null || arguments.length == 0) {
                        throw new ScriptExecutionException("Required parameter 'resource' is missing in call fetch(resource [, init])");
                    }

                    if (arguments.length > 1) {
                        return fetch(arguments[0], arguments[1]);
                    }

                    return fetch(arguments[0], context.asValue(null));
                };
            case FETCH_SYNC:
                // Mirrors the fetch member but returns the Response directly instead of a promise.
                return (ProxyExecutable) arguments -> {
                    if (arguments == null || arguments.length == 0) {
                        throw new ScriptExecutionException("Required parameter 'resource' is missing in call fetchSync(resource [, init])");
                    }

                    if (arguments.length > 1) {
                        return fetchSync(arguments[0], arguments[1]);
                    }

                    return fetchSync(arguments[0], context.asValue(null));
                };
        }

        throw new ScriptExecutionException(String.format("Unknown member '%s'", key));
    }

    @Override
    public Object getMemberKeys() {
        // The member keys are the value names of ScriptFetchApiClientProxyObjectMember.
        return ProxyArray.fromArray((Object[]) ScriptFetchApiClientProxyObjectMember.getValueNames());
    }

    @Override
    public boolean hasMember(String key) {
        // A key counts as a member when fromName resolves it to a non-null constant.
        return ScriptFetchApiClientProxyObjectMember.fromName(key) != null;
    }

    @Override
    public void putMember(String key, Value value) {
        // Scripts cannot assign members on this proxy.
        throw new UnsupportedOperationException("putMember() not supported.");
    }

    /**
     * Resets the context's limits only when isResetLimitsOnClientResponse is true; both fetch
     * paths call it after each response, and the async path also calls it on rejection.
     */
    private void resetStatementLimits() {
        if (context.isResetLimitsOnClientResponse()) {
            context.resetLimits();
        }
    }
}
