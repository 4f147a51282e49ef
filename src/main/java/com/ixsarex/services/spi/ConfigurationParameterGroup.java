/*
 * Immutable id and name pair; Lombok generates getId and getName.
 */
package com.ixsarex.services.spi;

import lombok.Getter;

@Getter
public class ConfigurationParameterGroup {
    private final String id;
    private final String name;

    public ConfigurationParameterGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
