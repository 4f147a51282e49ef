/*
 * Collects per-endpoint timing statistics for a JAX-RS client by acting as both a request filter
 * and a response filter. The request filter stamps the start time on the request context and
 * records it for the cadence history. The response filter reads that stamp back and folds the
 * elapsed milliseconds into the matching Stats entry. Entries are keyed by HTTP method plus a
 * mapped URL and live in a bounded cache. The cache can be dumped as formatted text lines or as
 * RequestMonitorStatsEntry objects, and cleared with reset.
 */
package com.ixsarex.services.common.client.jersey;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class RequestMonitor implements ClientRequestFilter, ClientResponseFilter {
    private static final Logger logger = LoggerFactory.getLogger(RequestMonitor.class);
    protected static final String PROPERTY_START_TIME = "com.ixsarex.services.common.client.monitor.start_time";
    /**
     * When set on the client configuration, this value is used instead of the request URI as the
     * source of the key, before the URL mapper runs.
     */
    public static final String PROPERTY_REQUEST_URL = "com.ixsarex.services.common.client.monitor.request_url";

    /**
     * Holds at most 100 keys, drops a key after three hours without access, and lets the garbage
     * collector reclaim values under memory pressure. Any eviction silently loses that key's
     * counts.
     */
    private final Cache<String, Stats> cache = CacheBuilder.newBuilder().maximumSize(100).expireAfterAccess(3, TimeUnit.HOURS).softValues().build();
    /**
     * Turns a raw URL into the grouping part of the key, so that requests differing only in ids
     * share one entry.
     */
    private final Function<String, String> urlMapper;

    public RequestMonitor() {
        // Uses extractPattern as the default mapper, which masks numeric path segments and drops
        // the query.
        this(RequestMonitor::extractPattern);
    }

    public RequestMonitor(Function<String, String> urlMapper) {
        this.urlMapper = urlMapper;
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        final long now = System.currentTimeMillis();
        // The response filter for the same request reads this property back to compute the
        // duration.
        requestContext.setProperty(PROPERTY_START_TIME, now);
        final String url = getRequestKey(requestContext);
        getStatsFor(url).ifPresent(stats -> stats.cadence.add(now));
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) {
        final long endTime = System.currentTimeMillis();
        // A missing or non-Long property becomes -1, and the check below skips the update and only
        // logs a warning.
        final long startTime = Optional.ofNullable(requestContext.getProperty(PROPERTY_START_TIME)).filter(Long.class::isInstance).map(Long.class::cast).orElse(-1L);
        if (startTime > 0) {
            final long requestDuration = endTime - startTime;
            final String url = getRequestKey(requestContext);
            getStatsFor(url).ifPresent(stats -> stats.update(requestDuration));
        } else {
            logger.warn("Request monitor start time not found in client request cache");
        }
    }

    public void logRetryAttempt(String method, String url) {
        // Builds the key from the given URL alone, so callers must pass a non-null URL when the
        // default mapper is in use. The URL must also match what the filters see for the count to
        // land on the same entry.
        getStatsFor(getRequestKey(method, url)).ifPresent(stats -> stats.retries.accumulate(1));
    }

    public void reset() {
        cache.invalidateAll();
        // cleanUp runs Guava's pending maintenance at once, so the cache's map view is empty
        // straight after this call.
        cache.cleanUp();
    }

    public void writeStatisticsUsing(Consumer<String> target) {
        target.accept(String.format("%-80s| %8s | %8s | %8s | %8s | %8s | %8s | %s", "Request", "Minimum", "Maximum", "Sum", "Average", "Count", "Retries", "Cadence"));
        // An entry with retries or request starts but no completed response shows Long.MAX_VALUE
        // as its minimum and 0 as its maximum.
        getStats().forEach((url, stats) -> target.accept(String.format("%-80s| %8d | %8s | %8d | %8d | %8d | %8d | %s",
                stats.request,
                stats.min.get(),
                stats.max.get(),
                stats.sum.get(),
                getAverageDuration(stats.count, stats.sum),
                stats.count.get(),
                stats.retries.get(),
                Arrays.toString(stats.cadence()))));
    }

    public List<RequestMonitorStatsEntry> getServiceActionExecutionStatistics() {
        // Each accumulator is read separately, so under concurrent traffic one entry may mix
        // values from before and after a request.
        return getStats().entrySet().stream()
                .map(entry -> {
                    final Stats stats = entry.getValue();
                    return new RequestMonitorStatsEntry()
                            .setUrl(stats.request)
                            .setRequestCount(stats.count.get())
                            .setRequestMaxDurationMs(stats.max.get())
                            .setRequestAverageDurationMs(getAverageDuration(stats.count, stats.sum))
                            .setRetryCount(stats.retries.get());
                })
                .collect(Collectors.toList());
    }

    public void logStatistics(Consumer<String> logger) {
        writeStatisticsUsing(logger);
    }

    private String getRequestKey(ClientRequestContext requestContext) {
        // firstNonNull picks the configured URL property when present and otherwise the actual
        // request URI.
        return getRequestKey(requestContext.getMethod(),
                (String) requestContext.getConfiguration().getProperty(PROPERTY_REQUEST_URL),
                requestContext.getUri().toString());
    }

    private String getRequestKey(String method, String... urlSources) {
        final String url = urlMapper.apply(ObjectUtils.firstNonNull(urlSources));
        return method + " " + url;
    }

    private Optional<Stats> getStatsFor(String url) {
        try {
            // The loader runs only when the key is absent, so concurrent first requests for one
            // key share a single Stats.
            return Optional.of(cache.get(url, () -> new Stats(url)));
        } catch (ExecutionException e) {
            logger.warn("Exception while accessing RequestMonitor cache", e);
            return Optional.empty();
        }
    }

    private Map<String, Stats> getStats() {
        return cache.asMap();
    }

    private long getAverageDuration(LongAccumulator statsCount, LongAccumulator statsSum) {
        // Seeding with the sum and accumulating the count yields an unsigned sum divided by count
        // with truncation. For example, a sum of 900 and a count of 4 gives 225, and a count of 0
        // returns 0.
        LongAccumulator average = new LongAccumulator(Long::divideUnsigned, statsSum.get());
        if (statsCount.get() == 0) {
            return 0;
        }
        average.accumulate(statsCount.get());
        return average.get();
    }

    private static String extractPattern(String url) {
        return url.replaceAll("/\\d+/", "/*/").replaceAll("/\\d+$", "/*").replaceAll("\\?.*", "");
    }

    private final static class Stats {
        public final String request;
        public final LongAccumulator min;
        public final LongAccumulator max;
        public final LongAccumulator sum;
        public final LongAccumulator count;
        public final LongAccumulator retries;
        /**
         * Keeps the 30 most recent request start times. Adding to a full buffer evicts the oldest.
         */
        private Collection<Long> cadence = Collections.synchronizedCollection(new CircularFifoBuffer(30));

        private Stats(String request) {
            this.request = request;
            // Min starts at Long.MAX_VALUE so the first duration always replaces it.
            this.min = new LongAccumulator(Long::min, Long.MAX_VALUE);
            this.max = new LongAccumulator(Long::max, 0);
            this.sum = new LongAccumulator(Long::sum, 0);
            this.count = new LongAccumulator(Long::sum, 0);
            this.retries = new LongAccumulator(Long::sum, 0);
        }

        private Stats update(long requestDuration) {
            count.accumulate(1);
            min.accumulate(requestDuration);
            max.accumulate(requestDuration);
            sum.accumulate(requestDuration);
            return this;
        }

        /**
         * Converts start times into gaps between consecutive requests, with 0 in the last slot.
         * For example, [1000, 1250, 1600] becomes [250, 350, 0].
         */
        public Long[] cadence() {
            final Long[] result = cadence.toArray(new Long[0]);
            for (int i = 0; i < result.length - 1; i++) {
                result[i] = result[i + 1] - result[i];
            }
            if (result.length > 0) {
                result[result.length - 1] = 0L;
            }
            return result;
        }
    }
}
