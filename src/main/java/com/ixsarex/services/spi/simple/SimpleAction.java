/*
 * Contract for a named action that declares its parameter class and runs against a context built
 * for each call.
 */
package com.ixsarex.services.spi.simple;

import com.ixsarex.services.spi.ActionExecutionResult;

public interface SimpleAction<C, P> {
    String name();
    Class<P> parameters();
    ActionExecutionResult execute(SimpleActionContext<C, P> actionContext)
            throws Exception;
}
