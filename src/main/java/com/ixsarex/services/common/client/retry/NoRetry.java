/*
 * Allows no retries: the limit is zero, every error is unrecoverable and the delay is zero, so the
 * first error is propagated.
 */
package com.ixsarex.services.common.client.retry;

import java.time.Duration;

public class NoRetry implements RetryPolicy {

    @Override
    public int getMaxRetries() {
        return 0;
    }

    @Override
    public boolean isErrorRecoverable(Throwable throwable) {
        return false;
    }

    @Override
    public Duration getRetryDelay(int retryIndex) {
        return Duration.ZERO;
    }
}
