/*
 * Mutable snapshot of one operation's monitoring figures, with chained setters and enums for the
 * protocols seen and the operation's outcome.
 */
package com.ixsarex.services.common.monitor.impl;

import java.time.Instant;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
@Accessors(chain = true)
public class OperationTelemetry {
    private static final Logger logger = LoggerFactory.getLogger(OperationTelemetry.class);

    public enum Protocol {
        REST,
        SOAP,
        OTHER
    }

    public enum Result {
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    private String transactionId;
    private String operationType;
    private String operationName;
    private Set<Protocol> protocols;
    private int apiCallsPerformed;
    private int apiCallAverageDuration;
    private int apiCallRate;
    private int apiCallPeak;
    private Instant startTime;
    private long durationInMillis;
    private Result result;

    private long apiCallAverageResponseSize;
    private long apiCallMaxResponseSize;

    @Override
    public String toString() {
        // Returns an empty string and logs an info message with a new exception, so the stack
        // trace shows where the object was turned into a string.
        logger.info("YOU-SHOULD-NOT-SEE-THIS", new UnsupportedOperationException());
        return "";
    }
}
