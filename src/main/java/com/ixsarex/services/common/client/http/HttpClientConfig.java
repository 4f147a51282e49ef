package com.ixsarex.services.common.client.http;

import com.ixsarex.services.common.utils.ThreadPoolUtil;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;

/**
 * An HttpClient configuration.
 *
 * @see HttpClientProvider
 */
@Getter
@Setter
@Accessors(chain = true)
public class HttpClientConfig {
    /**
     * In milliseconds: 2 * 60 * 1000 = 120000, which is two minutes.
     */
    public static final int DEFAULT_TIMEOUT = 2 * 60 * 1000;
    public static final int DEFAULT_MAX_CONNECTIONS = 10;
    public static final long RESPONSE_SIZE_NO_LIMIT = -1L;

    private int timeout = DEFAULT_TIMEOUT;
    private int threadPoolSize = DEFAULT_MAX_CONNECTIONS;
    private int maxConnections = DEFAULT_MAX_CONNECTIONS;
    private int maxConnectionsPerRoute = DEFAULT_MAX_CONNECTIONS;
    private long responseSizeLimit = RESPONSE_SIZE_NO_LIMIT;
    /**
     * Null by default. With a supplied client, a null logger means no logging filter or body
     * interceptor is registered.
     */
    private Logger logger;
    private String threadNamePrefix = "http-client";

    /**
     * Sets the number of threads allocated to the HTTP pool.
     * The number of connections is controlled by {@link #setMaxConnections(int)} and {@link #maxConnectionsPerRoute}.
     *
     * @param threadPoolSize the number threads allocated to the pool. A positive number less than 50, exclusive.
     */
    public HttpClientConfig setThreadPoolSize(int threadPoolSize) {
        // Throws IllegalArgumentException unless 0 < threadPoolSize < MAXIMUM_THREAD_COUNT. Only
        // this setter validates; the field defaults and the other generated setters are unchecked.
        Validate.exclusiveBetween(0L, ThreadPoolUtil.MAXIMUM_THREAD_COUNT, threadPoolSize, "The maximum number of threads must be a positive number less than 50.");
        this.threadPoolSize = threadPoolSize;
        return this;
    }
}
