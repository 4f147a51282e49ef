/*
 * Maps a retry index, counted from one by its callers, to the wait before that retry.
 */
package com.ixsarex.services.common.client.retry.delays;

import java.time.Duration;

public interface RetryDelays {

    Duration getRetryDelay(int retryIndex);
}
