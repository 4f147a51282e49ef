/*
 * Gives waits that roughly double with each retry, computed in whole seconds.
 */
package com.ixsarex.services.common.client.retry.delays;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.Validate;

public class ExponentialRetryDelays implements RetryDelays {

    @Override
    public Duration getRetryDelay(int retryIndex) {
        Validate.isTrue(retryIndex > 0, "The retry index must be a positive number.");
        int skipFirstRetryIndex = retryIndex + 1;
        // The index is shifted by one and the fraction truncated by the cast: index 1 gives
        // 0.5*(4-1)=1.5, so 1 s; index 2 gives 3.5, so 3 s; index 3 gives 7.5, so 7 s.
        return Duration.of((long) (0.5 * (Math.pow(2, skipFirstRetryIndex) - 1)), ChronoUnit.SECONDS);
    }
}
