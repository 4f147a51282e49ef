package com.ixsarex.services.common.client.jersey;

import java.util.concurrent.ExecutorService;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.SyncInvoker;
import javax.ws.rs.core.GenericType;

import org.glassfish.jersey.client.AbstractRxInvoker;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Reactor based {@link RxReactorInvoker}: each call returns a lazy {@link Mono} which executes the request through the
 * synchronous invoker on every subscription, on the client's executor service.
 */
final class JerseyReactorInvoker extends AbstractRxInvoker<Mono> implements RxReactorInvoker {

    JerseyReactorInvoker(SyncInvoker syncInvoker, ExecutorService executorService) {
        super(syncInvoker, executorService);
    }

    @Override
    public <T> Mono<T> method(String name, Entity<?> entity, Class<T> responseType) {
        // fromCallable defers the blocking call until subscription, so every subscription sends
        // the request again. A null response completes the Mono empty.
        return Mono.fromCallable(() -> getSyncInvoker().method(name, entity, responseType))
                .subscribeOn(scheduler());
    }

    @Override
    public <T> Mono<T> method(String name, Entity<?> entity, GenericType<T> responseType) {
        return Mono.fromCallable(() -> getSyncInvoker().method(name, entity, responseType))
                .subscribeOn(scheduler());
    }

    /**
     * With no executor service the request runs on the subscribing thread. Otherwise a scheduler
     * wrapping the executor is created on each call.
     */
    private Scheduler scheduler() {
        return getExecutorService() != null ? Schedulers.fromExecutorService(getExecutorService()) : Schedulers.immediate();
    }
}
