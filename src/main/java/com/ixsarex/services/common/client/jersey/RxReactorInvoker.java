/*
 * Declares the reactive invoker contract in which every HTTP call returns a Reactor Mono instead
 * of a synchronous result. The no-type variants yield a Mono of the raw Response. The Class and
 * GenericType variants yield a Mono of the read entity. RxReactorInvokerProvider recognises this
 * interface when a client asks for it through rx(Class).
 */
package com.ixsarex.services.common.client.jersey;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.RxInvoker;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

import reactor.core.publisher.Mono;

/**
 * Each override only narrows the raw Mono from RxInvoker to a parameterised Mono.
 */
public interface RxReactorInvoker extends RxInvoker<Mono> {
    @Override
    Mono<Response> get();

    @Override
    <T> Mono<T> get(Class<T> responseType);

    @Override
    <T> Mono<T> get(GenericType<T> responseType);

    @Override
    Mono<Response> put(Entity<?> entity);

    @Override
    <T> Mono<T> put(Entity<?> entity, Class<T> responseType);

    @Override
    <T> Mono<T> put(Entity<?> entity, GenericType<T> responseType);

    @Override
    Mono<Response> post(Entity<?> entity);

    @Override
    <T> Mono<T> post(Entity<?> entity, Class<T> responseType);

    @Override
    <T> Mono<T> post(Entity<?> entity, GenericType<T> responseType);

    @Override
    Mono<Response> delete();

    @Override
    <T> Mono<T> delete(Class<T> responseType);

    @Override
    <T> Mono<T> delete(GenericType<T> responseType);

    @Override
    Mono<Response> head();

    @Override
    Mono<Response> options();

    @Override
    <T> Mono<T> options(Class<T> responseType);

    @Override
    <T> Mono<T> options(GenericType<T> responseType);

    @Override
    Mono<Response> trace();

    @Override
    <T> Mono<T> trace(Class<T> responseType);

    @Override
    <T> Mono<T> trace(GenericType<T> responseType);

    /**
     * The method overloads take the HTTP method name as a string, which covers verbs that have no
     * dedicated method here.
     */
    @Override
    Mono<Response> method(String name);

    @Override
    <T> Mono<T> method(String name, Class<T> responseType);

    @Override
    <T> Mono<T> method(String name, GenericType<T> responseType);

    @Override
    Mono<Response> method(String name, Entity<?> entity);

    @Override
    <T> Mono<T> method(String name, Entity<?> entity, Class<T> responseType);

    @Override
    <T> Mono<T> method(String name, Entity<?> entity, GenericType<T> responseType);
}
