/*
 * Repeatable type annotation declaring a titled filter text, not default unless marked; several
 * uses on one type are gathered into EntityBeanPredefinedLoadFilterList.
 */
package com.ixsarex.services.common.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(EntityBeanPredefinedLoadFilterList.class)
public @interface EntityBeanPredefinedLoadFilter {

    String title();

    String filter();

    boolean isDefault() default false;

}
