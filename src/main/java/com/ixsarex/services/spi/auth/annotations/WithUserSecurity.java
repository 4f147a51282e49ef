/*
 * Placed on a class, it names the ServiceSecurity class that
 * ServiceSecurityFactory.getUserInstance creates for users, with optional parameter
 * customizations; that class needs a public no-argument constructor.
 */
package com.ixsarex.services.spi.auth.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface WithUserSecurity {
    Class<? extends ServiceSecurity> value();

    SecurityParam[] parameters() default {};
}
