/*
 * Builds a new entity bean straight from a name-value map, sending each entry through
 * DataConverter.
 */
package com.ixsarex.services.common.model.impl;

import com.ixsarex.services.common.model.ConversionContext;
import com.ixsarex.services.common.model.EntityDataConverter;
import com.ixsarex.services.common.model.EntityMetadata;

import java.util.Map;

/**
 * Converts data of a map into a bean model.
 */
public final class MapDataConverter implements EntityDataConverter<Map<String, Object>> {

    @Override
    public <E> E convertToModel(
        final EntityMetadata<E> entityMetadata,
        final Map<String, Object> source,
        final ConversionContext context) {

        DataConverter<E> dataConverter = new DataConverter<>(entityMetadata);
        E entityBean = dataConverter.getEntityBean();
        // Unlike BeanDataConverter, the entries need no reading step; each one is applied in the
        // map's iteration order.
        source.forEach((name, value) -> dataConverter.convertAttributes(entityBean, context, name, value));
        return entityBean;
    }
}
