package com.ixsarex.services.common.client.ratelimit;

import com.google.common.util.concurrent.RateLimiter;

import java.time.Duration;

import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoSink;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Implementation of {@link RequestLimiter} that uses a Guava {@link RateLimiter} for throttling requests.
 */
public class GuavaRequestRateLimiter implements RequestLimiter {

    private final Scheduler rateLimitScheduler;
    private final RateLimiter rateLimiter;

    public GuavaRequestRateLimiter(String name, double requestRatePerSecond) {
        // A daemon thread, so it does not keep the JVM alive.
        this.rateLimitScheduler = Schedulers.newSingle(name + "-RateLimiter", true);
        // The 1 ms warm-up lets the limiter reach the full rate almost at once.
        this.rateLimiter = RateLimiter.create(requestRatePerSecond, Duration.ofMillis(1L));
    }

    @Override
    public <E> Mono<E> limitRequest(Mono<E> requestMono) {
        // Permits are acquired on the dedicated single-thread scheduler before subscribing to the request.
        return Mono.create((MonoSink<E> monoSink) -> {
            // acquire blocks the single scheduler thread, so waiting requests queue up behind each
            // other.
            this.rateLimiter.acquire();
            // Completion without a value maps to an empty success.
            requestMono.subscribe(monoSink::success, monoSink::error, monoSink::success);
        }).subscribeOn(this.rateLimitScheduler);
    }

    @Override
    public void close() {
        // After disposal, limitRequest subscriptions can no longer be scheduled.
        this.rateLimitScheduler.dispose();
    }

}
