/*
 * Wraps a JAX-WS port stub so that calls run on the given Scheduler and come back as Reactor Mono
 * or Flux. The main constructor resolves the WSDL URL, creates the Service, can swap its delegate,
 * builds the port, and then adds handlers, auth and timeouts to the port's BindingProvider. The
 * copy constructors reuse an already configured port, and only the monitor can differ. loadSingle
 * and loadPage wrap each port call with timing, debug logs and an optional monitor entry, and turn
 * any exception into WebServiceException; both loadAllPages variants build on loadPage.
 */
package com.ixsarex.services.common.ws;

import com.ixsarex.services.common.client.http.HttpMethod;
import com.ixsarex.services.common.monitor.HttpRequestEntry;
import com.ixsarex.services.common.monitor.MonitorEntry;
import com.ixsarex.services.common.monitor.ServiceMonitor;
import com.ixsarex.services.common.monitor.impl.OperationTelemetry;
import com.sun.xml.ws.client.WSServiceDelegate;
import com.sun.xml.ws.spi.ProviderImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.spi.Provider;
import javax.xml.ws.spi.ServiceDelegate;

import org.slf4j.Logger;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 *
 * @param <T> stub proxy instance
 */
public class WebServiceClient<T> {
    /**
     * Every loadSingle and loadPage subscribes on this scheduler, so the blocking SOAP call runs
     * there and not on the subscriber's thread.
     */
    private final Scheduler webServiceScheduler;
    /**
     * Holds the service path, not the full URL, and is only used in log messages.
     */
    private final String serviceUrl;
    private final Logger logger;
    /**
     * A copy made through the copy constructors shares this same port, with its handlers and
     * request context.
     */
    private final T port;
    private final Duration initializationDuration;
    protected final WsConfig config;

    /**
     * When null, no monitor entries are created for any call.
     */
    @Nullable
    private final ServiceMonitor serviceMonitor;

    /**
     *
     * @param logger - logger instance shared by all port instances
     * @param config - configuration parameters of the web service
     * @param servicePath - must be concatenated with URL from config
     * @param serviceName - name of a service used to create port
     * @param portClass - interface class of a service used to create port
     */
    public WebServiceClient(Logger logger, WsConfig config, Scheduler webServiceScheduler,
                            String servicePath, QName serviceName, Class<T> portClass) throws MalformedURLException {
        this(logger, config, webServiceScheduler, servicePath, serviceName, portClass, null);
    }

    public WebServiceClient(Logger logger, WsConfig config, Scheduler webServiceScheduler,
                            String servicePath, QName serviceName, Class<T> portClass, @Nullable ServiceMonitor serviceMonitor)
            throws MalformedURLException {
        this.logger = logger;
        this.webServiceScheduler = webServiceScheduler;
        this.serviceUrl = servicePath;
        this.config = config;
        this.serviceMonitor = serviceMonitor;

        // These are process-wide system properties, so each new client overwrites the value for
        // all clients, based on its own logger's trace level.
        logFullHttpRequests(logger.isTraceEnabled());

        // The measured time covers WSDL URL resolution, Service creation and port creation.
        Instant start = Instant.now();

        URL wsdlURL = getWsdlUrl(servicePath);
        Service service = Service.create(wsdlURL, serviceName);

        // The delegate must be replaced before getPort, because the port is created through the
        // service's delegate.
        if (config.forceStandardServiceProvider()) {
            forceStandardServiceProvider(service, wsdlURL, serviceName);
        }

        this.port = initializePort(portClass, service);

        this.initializationDuration = Duration.between(start, Instant.now());

        // JAX-WS ports implement BindingProvider, so this cast holds unless an initializePort
        // override returns some other object.
        var bindingProvider = (BindingProvider)port;

        // The logging handler is added before any credentials handler, so it comes first in the
        // handler chain.
        if (config.logRequests()) {
            addLoggingProvider(bindingProvider, config.getPassword());
        }

        // BASIC sets HTTP credentials in the request context, and both security-header types add a
        // SOAP handler instead; a null auth type adds no credentials.
        if (config.getAuthType() == WsConfig.AuthType.BASIC) {
            setHttpBasicAuth(bindingProvider, config);
        } else if (config.getAuthType() == WsConfig.AuthType.SECURITY_HEADER || config.getAuthType() == WsConfig.AuthType.SECURITY_HEADER_PASSWORD_DIGEST) {
            addCredentialsProvider(bindingProvider, config);
        }

        setConnectionAndRequestTimeouts(bindingProvider, config);

        logger.info("New port instance created in {} for URL: {}", initializationDuration, wsdlURL);
    }

    /**
     * Reuses the source's configured port and monitor without contacting the WSDL again.
     */
    public WebServiceClient(WebServiceClient<T> webServiceClient) {
        this(webServiceClient.logger, webServiceClient.config, webServiceClient.webServiceScheduler, webServiceClient.serviceUrl,
                webServiceClient.port, webServiceClient.serviceMonitor);
    }

    public WebServiceClient(WebServiceClient<T> webServiceClient, @Nullable ServiceMonitor serviceMonitor) {
        this(webServiceClient.logger, webServiceClient.config, webServiceClient.webServiceScheduler, webServiceClient.serviceUrl,
                webServiceClient.port, serviceMonitor);
    }

    /**
     * Skips all port setup, so the initialization duration reported for copies is zero.
     */
    private WebServiceClient(Logger logger, WsConfig config, Scheduler webServiceScheduler, String servicePath, T port,
                             @Nullable ServiceMonitor serviceMonitor) {
        this.logger = logger;
        this.config = config;
        this.webServiceScheduler = webServiceScheduler;
        this.serviceUrl = servicePath;
        this.port = port;
        this.serviceMonitor = serviceMonitor;
        this.initializationDuration = Duration.ZERO;
    }

    /**
     * An explicit WSDL URL wins. Otherwise, with url "base" and path "Orders", the string
     * "base/Orders?wsdl" is passed through the customizer; if the result is not a valid URL,
     * MalformedURLException is thrown.
     */
    private URL getWsdlUrl(String servicePath) throws MalformedURLException {
        if (config.getWsdlURL() != null) {
            return config.getWsdlURL();
        }

        return new URL(config.wsdlLocationCustomizer().apply(config.getUrl() + "/" + servicePath + "?wsdl"));
    }

    /**
     * Sets both the standalone and JDK-internal package names, for the client transport dump and
     * the HTTP adapter dump.
     */
    protected void logFullHttpRequests(boolean enabled) {
        String enabledStr = String.valueOf(enabled);
        System.setProperty("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump", enabledStr);
        System.setProperty("com.sun.xml.internal.ws.transport.http.client.HttpTransportPipe.dump", enabledStr);
        System.setProperty("com.sun.xml.ws.transport.http.HttpAdapter.dump", enabledStr);
        System.setProperty("com.sun.xml.internal.ws.transport.http.HttpAdapter.dump", enabledStr);
    }

    /**
     * Overridable hook; the result must be castable to BindingProvider for the constructor to
     * continue.
     */
    protected T initializePort(Class<T> serviceEndpointInterface, Service service) {
        return service.getPort(serviceEndpointInterface);
    }

    /**
     * Reads the private delegate field of Service by reflection and, unless its exact class is
     * WSServiceDelegate, replaces it with a delegate from a new ProviderImpl. Any failure is only
     * logged, and the service keeps its original delegate.
     */
    protected void forceStandardServiceProvider(final Service service, final URL wsdlURL, final QName serviceName) {
        try {
            Field serviceDelegateField = Service.class.getDeclaredField("delegate");
            serviceDelegateField.setAccessible(true);
            ServiceDelegate serviceDelegate = (ServiceDelegate) serviceDelegateField.get(service);
            if (!serviceDelegate.getClass().equals(WSServiceDelegate.class)) {
                logger.info("Enforcing standard JAX-WS provider instead of {}", serviceDelegate.getClass());
                Constructor<ProviderImpl> stdConstructor = ProviderImpl.class.getDeclaredConstructor();
                Provider stdProvider = stdConstructor.newInstance();
                ServiceDelegate stdDelegate = stdProvider.createServiceDelegate(wsdlURL, serviceName, service.getClass());
                serviceDelegateField.set(service, stdDelegate);
            }
        } catch (Exception e) {
            logger.warn("Failed to force standard service provider", e);
        }
    }

    /**
     * JAX-WS returns a copy of the handler chain, so the changed list must be set back for the new
     * handler to take effect.
     */
    protected void addCredentialsProvider(final BindingProvider bindingProvider, final WsConfig config) {
        @SuppressWarnings("rawtypes")
        List<Handler> handlerChain = bindingProvider.getBinding().getHandlerChain();
        WsCredentialsSoapHandler handler;
        if (config.getAuthType() == WsConfig.AuthType.SECURITY_HEADER_PASSWORD_DIGEST) {
            handler = new WsCredentialsSoapHandler(config.getUserName(), config.getPassword(), WsCredentialsSoapHandler.PasswordType.PASSWORD_DIGEST);
        } else {
            handler = new WsCredentialsSoapHandler(config.getUserName(), config.getPassword());
        }
        handlerChain.add(handler);
        bindingProvider.getBinding().setHandlerChain(handlerChain);
    }

    /**
     * Uses the standard request-context keys, so every call on this port sends these HTTP
     * credentials.
     */
    protected void setHttpBasicAuth(final BindingProvider port, final WsConfig config) {
        port.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, config.getUserName());
        port.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, config.getPassword());

    }

    /**
     * The handler gets the shared logger and the configured password along with the message.
     */
    protected void addLoggingProvider(final BindingProvider bindingProvider, final String password) {
        @SuppressWarnings("rawtypes")
        List<Handler> handlerChain = bindingProvider.getBinding().getHandlerChain();
        handlerChain.add(new WsLoggingHandler(logger, password));
        bindingProvider.getBinding().setHandlerChain(handlerChain);
    }

    /**
     * Both the standard keys and the RI-specific keys are set. With the WsConfig defaults, the
     * read timeout is 300000 ms and the connect timeout is 60000 ms.
     */
    protected void setConnectionAndRequestTimeouts(final BindingProvider bindingProvider, final WsConfig config) {
        Map<String, Object> requestContext = bindingProvider.getRequestContext();
        requestContext.put("javax.xml.ws.client.receiveTimeout", config.getReadTimeoutMs());
        requestContext.put("javax.xml.ws.client.connectionTimeout", config.getConnectTimeoutMs());
        requestContext.put("com.sun.xml.ws.request.timeout", config.getReadTimeoutMs());
        requestContext.put("com.sun.xml.ws.connect.timeout", config.getConnectTimeoutMs());
    }

    public Duration getInitializationDuration() {
        return initializationDuration;
    }

    /**
     * Returns null for a null calendar; otherwise goes through GregorianCalendar, so the
     * calendar's zone offset decides the instant.
     */
    @Nullable
    public static Date calendarToDate(@Nullable XMLGregorianCalendar cal) {
        if (cal != null) {
            return cal.toGregorianCalendar().getTime();
        }
        return null;
    }

    /**
     * Mono.create is lazy, so the port is called only on subscription, and each new subscription
     * sends a new request.
     */
    protected <R> Mono<R> loadSingle(WsSingleLoader<R, T> loader, String methodName) {
        return Mono.<R>create(monoSink -> {
            logger.debug("Requesting single result for service {}, method {}", serviceUrl, methodName);
            Instant start = Instant.now();
            Optional<HttpRequestEntry> monitorEntry = initMonitorEntry(start);
            try {
                // The loader gets the shared port and may throw any checked exception, which the
                // catch below handles.
                R value = loader.executeRequest(port);
                long durationMillis = Duration.between(start, Instant.now()).toMillis();
                monitorEntry.ifPresent(entry -> operationSuccess(entry, durationMillis));
                logger.debug("Single result loaded for service {}, method {}, ms: {}", serviceUrl, methodName, durationMillis);
                monoSink.success(value);
            } catch (Exception ex) {
                monitorEntry.ifPresent(entry -> operationError(entry, ex, start));
                // Every exception is wrapped, including a WebServiceException thrown by the
                // loader, for example from checkResult.
                monoSink.error(new WebServiceException(ex));
            }
        }).subscribeOn(webServiceScheduler);
    }

    /**
     * Empty when no monitor is set. The entry records the configured base URL, not the service
     * path, and is always tagged POST and SOAP.
     */
    private Optional<HttpRequestEntry> initMonitorEntry(Instant startTime) {
        return Optional.ofNullable(serviceMonitor)
                .map(monitor -> new HttpRequestEntry()
                        .setUrl(config.getUrl())
                        .setMethod(HttpMethod.POST)
                        .setProtocol(OperationTelemetry.Protocol.SOAP)
                        .setStartTime(startTime)
                );
    }

    /**
     * Status 200 is fixed here and is not read from the actual response.
     */
    void operationSuccess(HttpRequestEntry monitorEntry, long durationMillis) {
        monitorEntry.setDurationMillis(durationMillis);
        monitorEntry.setStatus(200);
        submitMonitorEntry(monitorEntry);
    }

    /**
     * The duration is computed again at failure time; the error text is the exception message,
     * which may be null.
     */
    void operationError(HttpRequestEntry monitorEntry, Exception ex, Instant startTime) {
        monitorEntry.setDurationMillis(Duration.between(startTime, Instant.now()).toMillis());
        monitorEntry.setStatus(500);
        monitorEntry.setError(ex.getMessage());
        submitMonitorEntry(monitorEntry);
    }

    private void submitMonitorEntry(MonitorEntry monitorEntry) {
        if (serviceMonitor != null) {
            serviceMonitor.addEntry(monitorEntry);
        }
    }

    /**
     * @param pageLoader - implement an overriding method which will call a method on a port instance and return a page with results
     * @param methodName - target method name used for a log
     * @param pageSize - requested page size
     * @param maxPageCount - preset maximum number of pages to be loaded
     * @param <R> - result type
     * @return all requested pages as one flux, at most maxPageCount pages will be loaded
     */
    protected <R> Flux<R> loadAllPages(WsPageLoader<R, T> pageLoader, String methodName, int pageSize, int maxPageCount) {
        // Page 1 is loaded alone to learn the total. Pages 2 to min(total, maxPageCount) are then
        // requested concurrently through flatMap, so results may arrive out of page order. For
        // example, total 10 and max 4 gives range(2, 3), which loads pages 2, 3 and 4.
        return loadPage(pageLoader, methodName, 1, pageSize)
                .flatMapMany(pageResult -> {
                    logger.debug("Total results to load: {} for service {} method {}", pageResult.getTotalResultCount(), serviceUrl, methodName);
                    Flux<R> resultFlux = pageResult.getResultsAsFlux();
                    // With max 1, the range count is 0 and only page 1 is returned; a max below 1
                    // gives a negative count, which Flux.range rejects as an error.
                    if (pageResult.getTotalPageCount() > 1) {
                        return resultFlux.mergeWith(
                                Flux.range(2, Math.min(pageResult.getTotalPageCount() - 1, maxPageCount - 1))
                                        .flatMap(pageNum -> loadPage(pageLoader, methodName, pageNum, pageSize))
                                        .flatMap(WsPageResult::getResultsAsFlux));
                    } else {
                        return resultFlux;
                    }
                });
    }


    /**
     * @param pageLoader - implement an overriding method which will call a method on a port instance and return a page with results
     * @param methodName - target method name used for a log
     * @param pageSize - requested page size
     * @param <R> - result type
     * @return all requested pages as one flux till a loaded page reports no positive next page
     */
    protected <R> Flux<R> loadAllPages(WsPageLoader<R, T> pageLoader, String methodName, int pageSize) {
        // expand requests each next page only after the previous one arrives, so pages load one at
        // a time. A nextPage of 0 or below stops, and the four-argument-less WsPageResult
        // constructor always sets 0.
        logger.debug("Unknown result count to load: for service {} method {}", serviceUrl, methodName);
        return loadPage(pageLoader, methodName, 1, pageSize).expand(pageResult -> {
            if (pageResult.getNextPage() > 0) {
                return loadPage(pageLoader, methodName, pageResult.getNextPage(), pageSize);
            }
            return Flux.empty();
        }).flatMap(WsPageResult::getResultsAsFlux);
    }

    /**
     * Works like loadSingle, but passes the page number and page size to the loader and logs how
     * many results the page holds.
     */
    private <R> Mono<WsPageResult<R>> loadPage(WsPageLoader<R, T> pageLoader, String methodName, int pageNum, int resultsPerPage) {
        return Mono.<WsPageResult<R>>create(monoSink -> {
            logger.debug("Requesting page {} for service {}, method {}", pageNum, serviceUrl, methodName);
            Instant start = Instant.now();
            Optional<HttpRequestEntry> monitorEntry = initMonitorEntry(start);
            try {
                WsPageResult<R> value = pageLoader.executeRequest(port, pageNum, resultsPerPage);
                long durationMillis = Duration.between(start, Instant.now()).toMillis();
                monitorEntry.ifPresent(entry -> operationSuccess(entry, durationMillis));
                logger.debug("Page {} loaded for service {}, method {}, results: {}, ms: {}", pageNum, serviceUrl, methodName,
                        value.getResults().size(), Duration.between(start, Instant.now()));
                monoSink.success(value);
            } catch (Exception ex) {
                monitorEntry.ifPresent(entry -> operationError(entry, ex, start));
                monoSink.error(new WebServiceException(ex));
            }
        }).subscribeOn(webServiceScheduler);
    }

    protected void checkSingleResult(List<?> resultList, String msg, String id) {
        // For example, msg "Order" and id "42" gives "Order iD 42 was not found." for an empty
        // list.
        checkResult(resultList, msg + " iD " + id, 1);
    }

    /**
     * An empty list always throws the not-found message, whatever expectedCount is. Three results
     * with one expected gives "msg: expected 1 result(s), actual: 3.".
     */
    protected void checkResult(List<?> resultList, String msg, int expectedCount) {
        if (resultList.isEmpty()) {
            throw new WebServiceException(String.format("%s was not found.", msg));
        }
        if (resultList.size() != expectedCount) {
            throw new WebServiceException(String.format("%s: expected %d result(s), actual: %d.", msg, expectedCount, resultList.size()));
        }
    }

}
