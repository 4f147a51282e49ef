/*
 * Describes one logger setting and may only be placed inside other annotations, such as the
 * loggerConfiguration array of ConnectorService; level must always be given.
 */
package com.ixsarex.services.spi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.slf4j.event.Level;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LoggerConfiguration {
    String loggerName() default "";
    /**
     * Defaults to void.class when no class is given, in the same way that loggerName defaults to
     * an empty string.
     */
    Class loggerClass() default void.class;
    Level level();
}
