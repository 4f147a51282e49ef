/*
 * Thread pool whose constructor passes all six arguments unchanged to ThreadPoolExecutor; the
 * shown code adds no behaviour of its own.
 */
package com.ixsarex.services.common.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor created by {@link ThreadPoolUtil}.
 */
public class ThreadLocalAwareThreadPoolExecutor extends ThreadPoolExecutor {

    public ThreadLocalAwareThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                              BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
