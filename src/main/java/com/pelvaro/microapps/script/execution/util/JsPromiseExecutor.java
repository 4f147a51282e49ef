package com.pelvaro.microapps.script.execution.util;

import com.pelvaro.microapps.script.execution.ScriptContext;

import java.util.function.Consumer;

import org.graalvm.polyglot.Value;

/**
 * The host side of a JS {@code new Promise((resolve, reject) => ...)} executor, see
 * {@link JsPolyglotValue#newPromise(ScriptContext, JsPromiseExecutor)}.
 * <p>
 * {@code resolve} and {@code reject} use the JS context: when called from another thread, wrap them with
 * {@link #lockingConsumer(Consumer, ScriptContext)}.
 */
@FunctionalInterface
public interface JsPromiseExecutor {

    /**
     * resolve and reject may be kept and called after execute returns, for example from another
     * thread once work finishes.
     */
    void execute(Consumer<Value> resolve, Consumer<Throwable> reject);

    /**
     * @return a consumer that calls the given one while holding the lock of the script context.
     */
    static <T> Consumer<T> lockingConsumer(Consumer<T> consumer, ScriptContext context) {
        return value -> {
            context.lock();
            // unlock() sits in finally so a consumer that throws still releases the context;
            // otherwise the next caller of lock() would be blocked.
            try {
                consumer.accept(value);
            } finally {
                context.unlock();
            }
        };
    }
}
