/*
 * Builds daemon-thread pools whose size is fixed at a validated maximum but whose threads all
 * expire when idle, so an unused pool holds no threads. The three-argument factory does the work,
 * and the two-argument one passes the 30-second default keep-alive.
 */
package com.ixsarex.services.common.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

public final class ThreadPoolUtil {
    public static final int MAXIMUM_THREAD_COUNT = 50;
    public static final long DEFAULT_THREAD_KEEP_ALIVE_TIME_SEC = 30L;

    private ThreadPoolUtil() {}

    public static ThreadPoolExecutor createCachedBoundedExecutor(int maxThreadPoolSize, String threadsNamePrefix,
                                                                 long keepAliveSeconds) {
        // Both bounds are exclusive, so only 1 to 49 pass; 0 or 50 throws IllegalArgumentException
        // before any pool is built.
        Validate.exclusiveBetween(0, MAXIMUM_THREAD_COUNT, maxThreadPoolSize,
                "The maximum thread pool size must be a positive number less than " + MAXIMUM_THREAD_COUNT);

        var executor = new ThreadLocalAwareThreadPoolExecutor(
                maxThreadPoolSize,
                maxThreadPoolSize,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat(threadsNamePrefix + "-%d").setDaemon(true).build()
        );
        // Core size equals maximum size, so every thread is a core thread and would never expire
        // without this; the unbounded queue makes extra tasks wait instead of adding threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static ThreadPoolExecutor createCachedBoundedExecutor(int maxThreadPoolSize, String threadsNamePrefix) {
        return createCachedBoundedExecutor(maxThreadPoolSize, threadsNamePrefix, DEFAULT_THREAD_KEEP_ALIVE_TIME_SEC);
    }
}
