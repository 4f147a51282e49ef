package com.ixsarex.services.spi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read by reflection at runtime. Name and description must be given; only helpUrl may be left out.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConnectorAction {
    String name();

    String description();

    /**
     * Action help url
     * @return url to the action help, empty if not given.
     */
    String helpUrl() default "";
}
