/*
 * Lets a JAX-RS client build a JerseyReactorInvoker when it asks for RxReactorInvoker, passing
 * along the synchronous invoker and the executor the runtime supplies.
 */
package com.ixsarex.services.common.client.jersey;

import java.util.concurrent.ExecutorService;

import javax.ws.rs.client.RxInvokerProvider;
import javax.ws.rs.client.SyncInvoker;

public final class RxReactorInvokerProvider implements RxInvokerProvider<RxReactorInvoker> {
    @Override
    public boolean isProviderFor(Class<?> clazz) {
        return RxReactorInvoker.class.equals(clazz);
    }

    @Override
    public RxReactorInvoker getRxInvoker(SyncInvoker syncInvoker, ExecutorService executorService) {
        return new JerseyReactorInvoker(syncInvoker, executorService);
    }
}
