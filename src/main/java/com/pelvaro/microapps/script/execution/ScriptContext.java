/*
 * Pairs a GraalVM Context with the ContextLock that guards it and with a stack of pending async
 * operations. @Delegate exposes the Context's methods directly on this class. createAsyncOperation
 * pushes an operation. completeAsyncOperation and failAsyncOperation pop the most recent one and
 * release its waiter, and asyncOperation peeks at it. lock and unlock only forward to the
 * ContextLock, and close cancels the context.
 */
package com.pelvaro.microapps.script.execution;

import com.pelvaro.microapps.script.execution.util.ContextLock;

import java.util.Stack;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

import org.graalvm.polyglot.Context;

/**
 * Wraps a polyglot {@link Context} together with its lock and pending async operations.
 */
@Slf4j
public class ScriptContext implements AutoCloseable {

    @Getter
    @Delegate
    private final Context polyglotContext;

    @Getter
    private final ContextLock contextLock;

    /**
     * Operations are last-in first-out, so complete or fail always applies to the newest pending
     * operation. With nothing pending, pop and peek throw EmptyStackException.
     */
    private final Stack<ScriptAsyncOperation> asyncOperations = new Stack<>();

    @Accessors(chain = true)
    @Setter
    @Getter
    private boolean resetLimitsOnClientResponse;

    /**
     * Creates a new ContextLock bound to this context when no shared lock is given.
     */
    public ScriptContext(Context polyglotContext) {
        this(polyglotContext, new ContextLock(polyglotContext));
    }

    public ScriptContext(Context polyglotContext, ContextLock contextLock) {
        this.polyglotContext = polyglotContext;
        this.contextLock = contextLock;

        log.debug("Created script context {}", polyglotContext.hashCode());
    }

    @Override
    public void close() {
        log.debug("Closing script context {}", polyglotContext.hashCode());

        // Passing true cancels any code still executing in the context instead of waiting for it
        // to finish.
        polyglotContext.close(true);
    }

    public void lock() {
        this.contextLock.lock();
    }

    public void unlock() {
        this.contextLock.unlock();
    }

    public ScriptAsyncOperation createAsyncOperation(ScriptAsyncOperation op) {
        return this.asyncOperations.push(op);
    }

    public ScriptAsyncOperation completeAsyncOperation() {
        return this.asyncOperations.pop().complete();
    }

    public ScriptAsyncOperation failAsyncOperation(Throwable operationError) {
        return this.asyncOperations.pop().fail(operationError);
    }

    public ScriptAsyncOperation asyncOperation() {
        return this.asyncOperations.peek();
    }
}
