/*
 * Thread-local whose close removes the current thread's value, which suits try-with-resources.
 */
package com.ixsarex.services.common.utils;

public class AutoCloseableThreadLocal<T> extends ThreadLocal<T> implements AutoCloseable {

    @Override
    public void close() throws Exception {
        remove();
    }
}
