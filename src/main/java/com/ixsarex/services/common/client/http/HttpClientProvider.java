package com.ixsarex.services.common.client.http;

import com.ixsarex.services.common.client.jersey.BodyLoggingInterceptor;
import com.ixsarex.services.common.client.jersey.LoggingFilter;
import com.ixsarex.services.common.client.jersey.RxReactorInvokerProvider;
import com.ixsarex.services.common.utils.ThreadPoolUtil;

import java.io.Closeable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nullable;
import javax.ws.rs.client.Client;

import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.message.GZipEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a thread safe Jersey HTTP client whose build could be expensive,
 * to be reused across multiple processing flow.
 *
 * @see HttpClientConfig
 */
public final class HttpClientProvider implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(HttpClientProvider.class);
    /**
     * Owned by this provider: close() shuts it down even when the caller passed it in.
     */
    private final ThreadPoolExecutor threadPoolExecutor;
    private final Client httpClient;

    /**
     * @deprecated Use {@link #HttpClientProvider(ThreadPoolExecutor, HttpClientConfig)} instead
     */
    @Deprecated
    public HttpClientProvider(
            ThreadPoolExecutor threadPoolExecutor,
            int maxConnections,
            @Nullable Logger logger,
            @Nullable Client fromClient,
            int timeout) {
        // maxConnections sets threads, total connections and per-route connections alike. A value
        // outside the thread-pool range throws IllegalArgumentException here, before any client is
        // built.
        this(threadPoolExecutor,
                new HttpClientConfig()
                .setLogger(logger)
                .setThreadPoolSize(maxConnections)
                .setMaxConnections(maxConnections)
                .setMaxConnectionsPerRoute(maxConnections)
                .setTimeout(timeout),
                fromClient);
    }

    public HttpClientProvider(ThreadPoolExecutor threadPoolExecutor, HttpClientConfig httpClientConfig) {
        this(threadPoolExecutor, httpClientConfig, null);
    }

    public HttpClientProvider(
            ThreadPoolExecutor threadPoolExecutor,
            HttpClientConfig httpClientConfig,
            @Nullable Client fromClient) {
        // Must be assigned before createBaseClient, which installs this field as the client's
        // executor service.
        this.threadPoolExecutor = threadPoolExecutor;
        httpClient = createBaseClient(httpClientConfig, fromClient);
    }

    private Client createBaseClient(HttpClientConfig httpClientConfig, @Nullable Client fromClient) {
        Client client;
        // Without a supplied client, a new Apache-based client is built from the config. Otherwise
        // the given client is registered on directly, so the caller's own instance gains gzip
        // encoding and logging.
        if (fromClient == null) {
            client = ApacheClientBuilder.standard(httpClientConfig).build();
        } else {
            client = fromClient
                    .register(GZipEncoder.class)
                    .register(EncodingFilter.class);
            registerLogging(client, httpClientConfig);
        }

        // this is reconfiguration and not a fluent builder
        if (client.getConfiguration() instanceof ClientConfig) {
            ((ClientConfig) client.getConfiguration()).executorService(threadPoolExecutor);
        }

        // Applied on both paths. The single timeout value is used for both connect and read, and
        // these properties replace any earlier values under the same keys.
        return client.register(RxReactorInvokerProvider.class)
                .property(ClientProperties.ASYNC_THREADPOOL_SIZE, httpClientConfig.getThreadPoolSize())
                .property(ClientProperties.CONNECT_TIMEOUT, httpClientConfig.getTimeout())
                .property(ClientProperties.READ_TIMEOUT, httpClientConfig.getTimeout());
    }

    private void registerLogging(Client client, HttpClientConfig httpClientConfig) {
        // No logger means neither the logging filter nor the body interceptor is added.
        if (httpClientConfig.getLogger() == null) {
            return;
        }
        client.register(new LoggingFilter(true, httpClientConfig.getLogger()))
                .register(new BodyLoggingInterceptor(httpClientConfig.getLogger()));
    }

    /**
     * Creates an {@link HttpClientProvider}.
     *
     * @deprecated Use {@link #withCacheBoundedThreadPool(HttpClientConfig)} instead
     */
    @Deprecated
    public static HttpClientProvider withCacheBoundedThreadPool(
            int maxConnections,
            String threadNamePrefix,
            Logger logger) {
        return new HttpClientProvider(
                ThreadPoolUtil.createCachedBoundedExecutor(maxConnections, threadNamePrefix),
                maxConnections, logger, null, HttpClientConfig.DEFAULT_TIMEOUT);
    }

    /**
     * Creates an {@link HttpClientProvider}.
     *
     * @deprecated Use {@link #withCacheBoundedThreadPool(HttpClientConfig)} instead
     */
    @Deprecated
    public static HttpClientProvider withCacheBoundedThreadPool(
            int maxConnections,
            String threadNamePrefix,
            Logger logger, int timeout) {
        return new HttpClientProvider(
                ThreadPoolUtil.createCachedBoundedExecutor(maxConnections, threadNamePrefix),
                maxConnections, logger, null, timeout);
    }

    /**
     * Creates an {@link HttpClientProvider}.
     *
     * @deprecated Use {@link #withCacheBoundedThreadPool(HttpClientConfig, Client)} instead
     */
    @Deprecated
    public static HttpClientProvider withCacheBoundedThreadPool(
            int maxConnections,
            String threadNamePrefix,
            Logger logger,
            @Nullable Client fromClient) {
        return new HttpClientProvider(
                ThreadPoolUtil.createCachedBoundedExecutor(maxConnections, threadNamePrefix),
                maxConnections, logger, fromClient, HttpClientConfig.DEFAULT_TIMEOUT);
    }

    /**
     * Creates an {@link HttpClientProvider}.
     *
     * @deprecated Use {@link #withCacheBoundedThreadPool(HttpClientConfig, Client)} instead
     */
    @Deprecated
    public static HttpClientProvider withCacheBoundedThreadPool(
            int maxConnections,
            String threadNamePrefix,
            Logger logger,
            @Nullable Client fromClient, int timeout) {
        return new HttpClientProvider(
                ThreadPoolUtil.createCachedBoundedExecutor(maxConnections, threadNamePrefix),
                maxConnections, logger, fromClient, timeout);
    }

    /**
     * Creates an {@link HttpClientProvider}.
     */
    public static HttpClientProvider withCacheBoundedThreadPool(HttpClientConfig config, Client fromClient) {
        // A null fromClient builds a new Apache-based client from the config.
        return new HttpClientProvider(
                ThreadPoolUtil.createCachedBoundedExecutor(config.getThreadPoolSize(), config.getThreadNamePrefix()), config,
                fromClient);
    }

    /**
     * Creates an {@link HttpClientProvider}.
     */
    public static HttpClientProvider withCacheBoundedThreadPool(HttpClientConfig config) {
        return new HttpClientProvider(
                ThreadPoolUtil.createCachedBoundedExecutor(config.getThreadPoolSize(), config.getThreadNamePrefix()), config);
    }

    /**
     * @return an HTTP client whose build could be expensive. The client is reused by multiple processing flow.
     * Remember that it could issue multiple requests in parallel.
     */
    public Client getHttpClient() {
        return httpClient;
    }

    /**
     * Closes the Jersey client, its Apache connection manager and the thread pool.
     */
    @Override
    public void close() {
        // Read before the client is closed, since its configuration may no longer be readable
        // afterwards. The executor goes last; shutdown() lets queued tasks finish but accepts no
        // new ones.
        Object connectionManager = getConnectionManager();
        httpClient.close();
        closeConnectionManager(connectionManager);
        threadPoolExecutor.shutdown();
    }

    /**
     * Returns the Apache connection manager utilized by the Jersey client.
     * It is read from the client configuration properties,
     * so we might fail and return a null value.
     */
    @Nullable
    private Object getConnectionManager() {
        // Any failure is logged and turned into null, so close() still closes the client and shuts
        // down the pool.
        try {
            return httpClient.getConfiguration()
                    .getProperty(ApacheClientProperties.CONNECTION_MANAGER);
        } catch (Exception e) {
            logger.warn("Failed to retrieve Apache connection manager", e);
            return null;
        }
    }

    /**
     * Closes the given connection manager if it is {@link Closeable}.
     *
     * @see #getConnectionManager()
     */
    private void closeConnectionManager(@Nullable Object connectionManager) {
        // A null or non-Closeable manager falls through to the debug log. A close failure is only
        // logged and never rethrown.
        if (connectionManager instanceof Closeable) {
            try {
                ((Closeable) connectionManager).close();
            } catch (Exception e) {
                logger.warn("Closing of Apache connection manager failed", e);
            }
        } else {
            logger.debug("Couldn't close Apache connection manager: {}", connectionManager);
        }
    }
}
