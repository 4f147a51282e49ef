/*
 * Combines a retry limit and error classification with the delay schedule inherited from
 * RetryDelays.
 */
package com.ixsarex.services.common.client.retry;

import com.ixsarex.services.common.client.retry.delays.RetryDelays;

public interface RetryPolicy extends RetryDelays {

    int getMaxRetries();

    boolean isErrorRecoverable(Throwable throwable);
}
