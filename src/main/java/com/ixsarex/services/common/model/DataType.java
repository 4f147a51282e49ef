/*
 * Runtime annotation for fields or other annotations that gives a base data type plus optional
 * size, bit size, precision and scale, with zero or x32 when unset.
 */
package com.ixsarex.services.common.model;

import com.ixsarex.services.spi.data.type.BaseDataType;
import com.ixsarex.services.spi.data.type.BitSize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DataType {

    BaseDataType dataType();

    int size() default 0;

    BitSize bitSize() default BitSize.x32;

    int precision() default 0;

    int scale() default 0;
}
