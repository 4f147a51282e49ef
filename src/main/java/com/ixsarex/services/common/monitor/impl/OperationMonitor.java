/*
 * Collects statistics for one operation from the monitor entries reported to it and snapshots them
 * into an OperationTelemetry. HTTP request entries add to the call count, the total duration, the
 * protocol set and a per-second call counter. Response-size entries add to a running total and a
 * running maximum. Lock-free adders and concurrent collections let entries arrive from several
 * threads, and getOperationTelemetry reads the current totals whenever it is called.
 */
package com.ixsarex.services.common.monitor.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsarex.services.common.monitor.HttpRequestEntry;
import com.ixsarex.services.common.monitor.HttpResponseSizeEntry;
import com.ixsarex.services.common.monitor.MonitorEntry;
import com.ixsarex.services.common.monitor.ServiceMonitor;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationMonitor implements ServiceMonitor {
    private final static Logger logger = LoggerFactory.getLogger(OperationMonitor.class);

    private final String transactionId;
    private final String operationType;
    private final String operationName;

    private final LongAdder apiCallDurations;
    private final LongAdder apiCallsPerformed;
    private final Set<OperationTelemetry.Protocol> protocols;
    /**
     * Maps an epoch second to the number of calls that started in it; a second gets an entry only
     * if a call started in it.
     */
    private final Map<Long, Integer> callRate;

    private final LongAdder apiCallResponseSizes;
    private final AtomicLong apiCallMaxResponseSize;

    public OperationMonitor(String transactionUuid, String operationType, String operationName) {
        this.transactionId = transactionUuid;
        this.operationType = operationType;
        this.operationName = operationName;

        this.apiCallDurations = new LongAdder();
        this.apiCallsPerformed = new LongAdder();
        this.protocols = Sets.newConcurrentHashSet();

        this.callRate = Maps.newConcurrentMap(); // Key is time in seconds

        this.apiCallResponseSizes = new LongAdder();
        this.apiCallMaxResponseSize = new AtomicLong();
    }

    @Override
    public void addEntry(MonitorEntry entry) {
        if (entry instanceof HttpRequestEntry) {
            HttpRequestEntry httpRequestEntry = (HttpRequestEntry) entry;
            protocols.add(httpRequestEntry.getProtocol());
            apiCallsPerformed.increment();

            // A missing duration adds zero but the call is still counted, which pulls the average
            // down.
            apiCallDurations.add(ObjectUtils.firstNonNull(httpRequestEntry.getDurationMillis(), 0L));

            // The bucket is the start time in epoch milliseconds divided by 1000, so 5500 ms lands
            // in second 5. With no start time, the fallback of 1000 puts the call in bucket 1.
            callRate.merge(Optional.ofNullable(httpRequestEntry.getStartTime())
                            .map(Instant::toEpochMilli)
                            .orElse(1000L) / 1000L, 1, Integer::sum);
        } else if (entry instanceof HttpResponseSizeEntry) {
            HttpResponseSizeEntry httpResponseSizeEntry = (HttpResponseSizeEntry) entry;
            apiCallResponseSizes.add(ObjectUtils.firstNonNull(httpResponseSizeEntry.getResponseSize(), 0L));
            // Running maximum, updated atomically; with no entries it stays 0.
            apiCallMaxResponseSize.accumulateAndGet(
                    ObjectUtils.firstNonNull(httpResponseSizeEntry.getResponseSize(), 0L), Math::max);
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("Unsupported MonitorEntry type: {}", ToStringBuilder.reflectionToString(entry));
            }
        }
    }

    public OperationTelemetry getOperationTelemetry() {
        // Rate and peak count only seconds that had calls: buckets holding 3 and 1 give a rate of
        // 2 and a peak of 3, and the average is truncated to an int.
        int apiCallRate = (int) callRate.values().stream().mapToInt(v -> v).average().orElse(0D);

        int apiCallPeak = callRate.values().stream().mapToInt(v -> v).max().orElse(0);

        return new OperationTelemetry()
                .setTransactionId(transactionId)
                .setOperationType(operationType)
                .setOperationName(operationName)
                .setProtocols(protocols)
                .setApiCallsPerformed(apiCallsPerformed.intValue())
                .setApiCallAverageDuration(getApiCallAverageDuration())
                .setApiCallRate(apiCallRate)
                .setApiCallPeak(apiCallPeak)
                .setApiCallAverageResponseSize(getApiCallAverageResponseSize())
                .setApiCallMaxResponseSize(apiCallMaxResponseSize.longValue());
    }

    private int getApiCallAverageDuration() {
        // Integer division truncates: 3 calls totalling 1000 ms give an average of 333.
        return apiCallsPerformed.intValue() > 0 ? apiCallDurations.intValue() / apiCallsPerformed.intValue() : 0;
    }

    private long getApiCallAverageResponseSize() {
        // Divides the total response bytes by the number of request entries, not response-size
        // entries: 3 requests with reported sizes 100 and 200 give 100.
        return apiCallsPerformed.longValue() > 0 ? apiCallResponseSizes.longValue() / apiCallsPerformed.longValue() : 0;
    }

}
