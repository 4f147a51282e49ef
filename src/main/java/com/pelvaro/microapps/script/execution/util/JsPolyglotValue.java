package com.pelvaro.microapps.script.execution.util;

import com.pelvaro.microapps.script.execution.ScriptAsyncOperation;
import com.pelvaro.microapps.script.execution.ScriptContext;
import com.pelvaro.microapps.script.execution.ScriptExecutionException;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

/**
 * A {@link PolyglotValue} of a JavaScript context.
 * <p>
 * With a {@link ScriptContext}, {@link #execute(Object...)} holds the context lock during the call and waits for
 * a returned Promise to settle (with the lock released, so that host callbacks can settle it), returning its value
 * or rethrowing its failure.
 */
public class JsPolyglotValue extends PolyglotValue {

    private static final String JAVASCRIPT_ID = "js";
    /**
     * Throwing the reason from JS turns it into a PolyglotException that carries the guest error,
     * as if it had been thrown synchronously.
     */
    private static final String RETHROW_FUNCTION = "(function (error) { throw error; })";

    private final ScriptContext scriptContext;

    protected JsPolyglotValue(Value wrapped, ScriptContext scriptContext) {
        super(wrapped);
        this.scriptContext = scriptContext;
    }

    /**
     * Wraps a value without a script context: it is not locked and a returned Promise is not awaited.
     */
    public static JsPolyglotValue asValue(Value value) {
        return value == null ? null : new JsPolyglotValue(value, null);
    }

    public static JsPolyglotValue asValue(Value value, ScriptContext context) {
        return value == null ? null : new JsPolyglotValue(value, context);
    }

    public static JsPolyglotValue asValue(PolyglotValue value, ScriptContext context) {
        return value == null ? null : new JsPolyglotValue(value.asValue(), context);
    }

    /**
     * Creates a JS Promise whose settling is left to the host executor; a rejection reaches the script as a JS
     * {@code Error}.
     */
    public static Value newPromise(ScriptContext context, JsPromiseExecutor executor) {
        Value promiseConstructor = context.getBindings(JAVASCRIPT_ID).getMember("Promise");
        // JS runs this executor synchronously during newInstance, on the calling thread.
        return promiseConstructor.newInstance((ProxyExecutable) arguments -> {
            Value resolveFunction = arguments[0];
            Value rejectFunction = arguments[1];
            Consumer<Throwable> reject = error -> rejectFunction.executeVoid(toJsError(context, error));
            try {
                executor.execute(resolveFunction::executeVoid, reject);
            } catch (PolyglotException e) {
                // A guest error is rethrown as it is. JS then rejects the promise with that same
                // error.
                throw e;
            } catch (RuntimeException e) {
                // Host failures become a JS Error rejection instead of escaping from newInstance.
                reject.accept(e);
            }
            return null;
        });
    }

    /**
     * @return a JS {@code Date}, or JS null for null.
     */
    public static Value newDate(ScriptContext context, Instant instant) {
        if (instant == null) {
            // JS null, not undefined.
            return context.asValue(null);
        }
        // Epoch milliseconds, so sub-millisecond precision is dropped. toEpochMilli throws
        // ArithmeticException for instants out of the long millisecond range.
        return context.getBindings(JAVASCRIPT_ID).getMember("Date").newInstance(instant.toEpochMilli());
    }

    /**
     * @return a JS array of the items (host lists are not accessible to scripts).
     */
    public static <E> Value newArray(ScriptContext context, List<E> items) {
        Value array = context.getBindings(JAVASCRIPT_ID).getMember("Array").newInstance();
        for (int i = 0; i < items.size(); i++) {
            // Elements go in at indexes 0 to size minus 1, keeping list order. An empty list gives
            // an empty array.
            array.setArrayElement(i, items.get(i));
        }
        return array;
    }

    @Override
    public JsPolyglotValue getMember(String identifier) {
        // Members keep the script context, so calling them is also locked and awaited.
        return asValue(wrapped.getMember(identifier), scriptContext);
    }

    @Override
    public JsPolyglotValue execute(Object... arguments) {
        if (scriptContext == null) {
            // Without a context there is no lock, and a returned promise comes back as it is.
            return new JsPolyglotValue(wrapped.execute(arguments), null);
        }
        // Re-entrant, so a caller that already holds the lock does not block here.
        scriptContext.lock();
        try {
            Value result = wrapped.execute(arguments);
            // Only values with a callable then member are awaited; other results are returned
            // directly.
            if (isThenable(result)) {
                result = awaitSettled(result);
            }
            return new JsPolyglotValue(result, scriptContext);
        } finally {
            scriptContext.unlock();
        }
    }

    @Override
    public void executeVoid(Object... arguments) {
        // Goes through execute, so a returned promise is still awaited and its failure thrown; the
        // result is dropped.
        execute(arguments);
    }

    private static boolean isThenable(Value value) {
        // Checks for a then member, as JS await does, so any such object counts, not only a
        // Promise.
        return value.hasMembers() && value.canInvokeMember("then");
    }

    /**
     * Waits (with the context lock released) until the promise settles. Called holding the lock.
     */
    private Value awaitSettled(Value promise) {
        // Written by the fulfilment callback, possibly on another thread, and read after the
        // await.
        AtomicReference<Value> settledValue = new AtomicReference<>();
        // Created before then is attached, because both callbacks complete or fail it through the
        // script context.
        ScriptAsyncOperation operation = scriptContext.createAsyncOperation(new ScriptAsyncOperation());
        promise.invokeMember("then",
                (ProxyExecutable) arguments -> {
                    // A fulfilment without an argument counts as JS null.
                    Value value = arguments.length > 0 ? arguments[0] : scriptContext.asValue(null);
                    // a string argument of a host callback prints as its internal type: keep it as a host string
                    settledValue.set(value.isString() ? scriptContext.asValue(value.asString()) : value);
                    scriptContext.completeAsyncOperation();
                    return null;
                },
                (ProxyExecutable) arguments -> {
                    // A rejection without an argument gives a null reason.
                    scriptContext.failAsyncOperation(toException(arguments.length > 0 ? arguments[0] : null));
                    return null;
                });

        // the caller may hold the lock more than once: release it fully so that callback threads can take it
        int holdCount = scriptContext.getContextLock().getHoldCount();
        // For example, a hold count of 2 from a nested execute means two unlocks here and two
        // locks again below.
        for (int i = 0; i < holdCount; i++) {
            scriptContext.unlock();
        }
        try {
            operation.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScriptExecutionException("Interrupted while waiting for the script promise to settle.", e);
        } finally {
            // The lock is taken back even on interrupt, so the caller's unlock calls still match.
            for (int i = 0; i < holdCount; i++) {
                scriptContext.lock();
            }
        }

        // Checked after taking the lock back, so the failure is thrown with the lock state of the
        // caller restored.
        if (operation.isFailed()) {
            Throwable error = operation.getOperationError();
            // Runtime exceptions, including guest PolyglotExceptions, are rethrown unchanged.
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            // Any other throwable is wrapped, keeping its message.
            throw new ScriptExecutionException(error.getMessage(), error);
        }
        return settledValue.get();
    }

    /**
     * Turns a rejection reason into the exception the script would have thrown synchronously.
     */
    private Throwable toException(Value reason) {
        try {
            // The function always throws its argument, so the catch below normally returns the
            // result.
            scriptContext.eval(JAVASCRIPT_ID, RETHROW_FUNCTION).execute(reason);
        } catch (PolyglotException e) {
            return e;
        }
        // Reached only if the call returns without throwing; the message then includes the text of
        // the reason.
        return new ScriptExecutionException("The script promise was rejected: " + reason);
    }

    private static Value toJsError(ScriptContext context, Throwable error) {
        // An error that came from JS goes back as the same JS object.
        if (error instanceof PolyglotException && ((PolyglotException) error).isGuestException()
                && ((PolyglotException) error).getGuestObject() != null) {
            return ((PolyglotException) error).getGuestObject();
        }
        // Falls back to the exception class name when there is no message, for example
        // "NullPointerException".
        String message = Objects.toString(error.getMessage(), error.getClass().getSimpleName());
        return context.getBindings(JAVASCRIPT_ID).getMember("Error").newInstance(message);
    }
}
