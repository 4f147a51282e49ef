package com.pelvaro.microapps.script.execution.util;

import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.graalvm.polyglot.Context;

/**
 * Serialises the use of one polyglot context across the script thread and the threads of host callbacks
 * (e.g. HTTP responses): GraalJS forbids using a context from two threads at the same time.
 * <p>
 * Re-entrant: a callback may run synchronously on the thread that already holds the lock.
 */
@Slf4j
public class ContextLock {

    private final ReentrantLock lock = new ReentrantLock();
    private final Context context;

    public ContextLock(Context context) {
        this.context = context;
    }

    /**
     * Blocks until the lock is free. Every lock must be matched by exactly one unlock on the same
     * thread.
     */
    public void lock() {
        lock.lock();
        log.trace("Locked context {} on {}", context.hashCode(), Thread.currentThread().getName());
    }

    public void unlock() {
        log.trace("Unlocking context {} on {}", context.hashCode(), Thread.currentThread().getName());
        // Throws IllegalMonitorStateException when the current thread does not hold the lock.
        lock.unlock();
    }

    /**
     * @return how many times the current thread holds this lock (0 when it does not hold it).
     */
    public int getHoldCount() {
        // Used to release the lock fully before waiting, then to take it back the same number of
        // times.
        return lock.getHoldCount();
    }
}
