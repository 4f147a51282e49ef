package com.ixsarex.services.common.test.matchers;

import com.ixsarex.services.spi.data.EntityData;

/**
 * Helper functional interface for trivial EntityData assertions.
 */
@FunctionalInterface
public interface EntityDataMatcher {

    /**
     * Returns true when the given entity data satisfies this matcher.
     */
    boolean checkMatch(EntityData entityData);
}
