package com.ixsarex.services.common.client.jersey;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Snapshot of one RequestMonitor row. Setters return this for chaining. There is no
 * synchronization, so fill it on one thread. When no response was timed, count, max and average
 * are all 0.
 */
public class RequestMonitorStatsEntry {

    /**
     * URL or URL pattern
     */
    private String url;

    /**
     * Total number of requests made with this URL or URL pattern
     */
    private long requestCount;

    /**
     * The longest time taken by an HTTP request with the given URL or URL pattern
     */
    private long requestMaxDurationMs;

    /**
     * Average time for requests made with the given URL or URL pattern
     */
    private long requestAverageDurationMs;

    /**
     * Number of retry attempts for requests with the given URL or URL pattern
     */
    private long retryCount;

    public String getUrl() {
        return url;
    }

    public RequestMonitorStatsEntry setUrl(String url) {
        this.url = url;

        return this;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public RequestMonitorStatsEntry setRequestCount(long requestCount) {
        this.requestCount = requestCount;

        return this;
    }

    public long getRequestMaxDurationMs() {
        return requestMaxDurationMs;
    }

    public RequestMonitorStatsEntry setRequestMaxDurationMs(long requestMaxDurationMs) {
        this.requestMaxDurationMs = requestMaxDurationMs;

        return this;
    }

    public long getRequestAverageDurationMs() {
        return requestAverageDurationMs;
    }

    public RequestMonitorStatsEntry setRequestAverageDurationMs(long requestAverageDurationMs) {
        this.requestAverageDurationMs = requestAverageDurationMs;

        return this;
    }

    public long getRetryCount() {
        return retryCount;
    }

    public RequestMonitorStatsEntry setRetryCount(long retryCount) {
        this.retryCount = retryCount;

        return this;
    }

    @Override
    public String toString() {
        // Lists all five fields, for logging a snapshot row in one line.
        return new ToStringBuilder(this)
                       .append("url", url)
                       .append("requestCount", requestCount)
                       .append("requestMaxDurationMs", requestMaxDurationMs)
                       .append("requestAverageDurationMs", requestAverageDurationMs)
                       .append("retryCount", retryCount)
                       .toString();
    }
}
