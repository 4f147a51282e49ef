package com.ixsarex.services.spi.annotation;

import com.ixsarex.services.spi.ConnectorCategory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to register the declaring service with the Connector engine.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConnectorService {
    /**
     * Only name and version are required. Every other element defaults to empty or false, so those
     * two alone register a service.
     */
    String name();

    String version();

    /**
     * Defines UUID for the service.
     *
     * @return unique service identifier (uuid), empty if not given.
     */
    String trackingUuid() default "";

    String description() default "";

    ConnectorCategory[] categories() default {};

    boolean supportsCustomization() default false;

    boolean supportsOnPremConnectivity() default false;

    String ngsDisplayName() default "";

    String iconUrl() default "";

    /**
     * Each entry sets the level for one logger, picked by name or by class.
     */
    LoggerConfiguration[] loggerConfiguration() default {};
}
