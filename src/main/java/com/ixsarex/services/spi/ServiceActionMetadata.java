/*
 * Describes one service action by name, description and optional help link.
 */
package com.ixsarex.services.spi;

import javax.annotation.Nullable;

public interface ServiceActionMetadata {

    String name();

    String description();

    @Nullable
    String helpUrl();
}
