/*
 * Marks a field as a configuration parameter, read at runtime by ConfigurationParameterHandler. It
 * may also annotate another annotation type, so a custom annotation that carries it can stand in
 * for it on fields.
 */
package com.ixsarex.services.common.service;

import com.ixsarex.services.spi.ParameterRole;
import com.ixsarex.services.spi.data.type.BaseDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationParameter {

    BaseDataType dataType();

    String id();

    String name();

    String description() default "";

    String placeholder() default "";

    boolean mandatory() default false;

    ParameterRole role() default ParameterRole.DEFAULT;

    String group() default "_default";

}
