/*
 * A single step that computes a Change from the execution context, and can be written as a lambda.
 */
package com.ixsarex.services.spi.update;

import com.ixsarex.services.spi.ExecutionContext;

@FunctionalInterface
public interface UpdateStep {
	Change update(ExecutionContext context);
}
