/*
 * Runtime-retained annotation for fields or annotation types naming a source attribute, with a
 * Function class converting its value, by default AttributeConversions.Identity, and an
 * includeContext flag that defaults to false.
 */
package com.ixsarex.services.common.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Function;

@Target({ ElementType.FIELD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface SourceAttribute {

    public String name() default "";

    public Class<? extends Function> converter() default AttributeConversions.Identity.class;

    public boolean includeContext() default false;
}
