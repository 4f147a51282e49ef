/*
 * Turns an arbitrary object into a new entity bean by reading its properties into a name-value map
 * and passing each pair to DataConverter.
 */
package com.ixsarex.services.common.model.impl;

import com.ixsarex.services.common.model.ConversionContext;
import com.ixsarex.services.common.model.EntityDataConverter;
import com.ixsarex.services.common.model.EntityMetadata;
import com.ixsarex.services.common.utils.PropertyUtils;

import java.util.Map;

/**
 * Converts data of a data transfer object into a bean model.
 */
public final class BeanDataConverter implements EntityDataConverter<Object> {

    @Override
    public <E> E convertToModel(
        final EntityMetadata<E> entityMetadata,
        final Object source,
        final ConversionContext context) {

        DataConverter<E> dataConverter = new DataConverter<>(entityMetadata);
        // The bean is created before any property is applied, and properties are applied in the
        // map's iteration order.
        Map<String, Object> sourceMap = PropertyUtils.getPropertyValues(source);
        E entityBean = dataConverter.getEntityBean();
        sourceMap.forEach((name, value) -> dataConverter.convertAttributes(entityBean, context, name, value));
        return entityBean;
    }
}
