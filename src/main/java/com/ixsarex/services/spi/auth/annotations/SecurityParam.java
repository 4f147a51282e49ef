/*
 * Customizes one security parameter by id: its default value, whether it is shown and whether it
 * is required. ServiceSecurityFactory turns each one into a SecurityParamCustomization.
 */
package com.ixsarex.services.spi.auth.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SecurityParam {
    String paramId();
    String value() default "";
    boolean visible() default true;
    boolean mandatory() default true;
}
