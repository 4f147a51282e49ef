package com.pelvaro.microapps.script.execution;

import java.util.concurrent.CountDownLatch;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

/**
 * Allows to control an asynchronous operation method result.
 */
@Slf4j
public class ScriptAsyncOperation {

    /**
     * A one-shot latch: after complete or fail, every current and later await returns at once.
     * Calling complete or fail again never blocks, but fail still overwrites the error.
     */
    private final CountDownLatch threadLatch = new CountDownLatch(1);

    /**
     * If operation fails stores here an exception.
     */
    @Accessors(chain = true)
    @Setter
    @Getter
    protected Throwable operationError;

    /**
     * If operation has failed.
     */
    @Getter
    protected boolean failed;

    public ScriptAsyncOperation() {
        log.debug("Spawning async op from {}|{}", Thread.currentThread().getId(), Thread.currentThread().getName());
    }

    /**
     * Waits for async operation to complete.
     *
     * @throws InterruptedException if the waiting thread is interrupted.
     */
    public ScriptAsyncOperation await() throws InterruptedException {
        log.debug("Waiting for async op on {}|{}", Thread.currentThread().getId(), Thread.currentThread().getName());

        threadLatch.await();

        return this;
    }

    /**
     * Completes an async operation successfully.
     */
    ScriptAsyncOperation complete() {
        log.debug("Completing async op on {}|{}", Thread.currentThread().getId(), Thread.currentThread().getName());

        threadLatch.countDown();

        return this;
    }

    /**
     * Completes an async operation with error.
     *
     * @param operationError an exception.
     */
    ScriptAsyncOperation fail(Throwable operationError) {
        log.debug("Failing async op on {}|{}", Thread.currentThread().getId(), Thread.currentThread().getName(), operationError);

        // The error fields are set before the countdown, so a thread released from await sees
        // them. Setting operationError through the setter alone leaves failed false.
        this.failed = true;
        this.operationError = operationError;

        threadLatch.countDown();

        return this;
    }

}
