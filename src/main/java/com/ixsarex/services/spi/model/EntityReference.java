/*
 * Names the target entity and attribute a reference points at, plus an optional group.
 */
package com.ixsarex.services.spi.model;

import javax.annotation.Nullable;

public interface EntityReference {

    String targetEntityName();

    String targetEntityAttribute();

    @Nullable
    String referenceGroup();
}
