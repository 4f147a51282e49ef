/*
 * Picks the converter by source type: maps go to MapDataConverter, and anything else, including
 * null, goes to BeanDataConverter.
 */
package com.ixsarex.services.common.model.impl;

import com.ixsarex.services.common.model.EntityDataConverter;
import com.ixsarex.services.common.model.EntityDataConverterFactory;

import java.util.Map;

public class EntityDataConverterFactoryImpl implements EntityDataConverterFactory {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <S> EntityDataConverter<S> getInstance(final S source) {
        EntityDataConverter converter;
        // A new converter is created on every call.
        if (source instanceof Map) {
            converter = new MapDataConverter();
        } else {
            converter = new BeanDataConverter();
        }
        return converter;
    }
}
