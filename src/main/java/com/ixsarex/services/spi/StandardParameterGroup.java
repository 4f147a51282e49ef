/*
 * Defines the single built-in parameter group. toGroup builds a new ConfigurationParameterGroup
 * from this constant's id and name on each call.
 */
package com.ixsarex.services.spi;

public enum StandardParameterGroup {
    DEFAULT("_default", "Default");

    private final String id;
    private final String name;

    StandardParameterGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public ConfigurationParameterGroup toGroup() {
        return new ConfigurationParameterGroup(id, name);
    }
}
