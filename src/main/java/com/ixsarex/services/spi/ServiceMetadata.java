/*
 * Declares the metadata a service reports about itself: identifiers, version, display text,
 * categories, default logger levels per logger name, capability flags, and an optional icon URL.
 */
package com.ixsarex.services.spi;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.event.Level;

/**
 * Identifying information of a single service.
 */
public interface ServiceMetadata {

    String name();

    String version();

    String trackingUuid();

    String description();

    String ngsDisplayName();

    List<ConnectorCategory> categories();

    Map<String, Level> defaultCustomLoggerConfiguration();

    boolean supportsCustomization();

    boolean supportsOnPremConnectivity();

    @Nullable
    String iconUrl();
}
