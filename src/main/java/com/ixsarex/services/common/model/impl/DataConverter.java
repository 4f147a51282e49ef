/*
 * Creates an entity bean from metadata and writes source values into it one name at a time,
 * running each matching attribute's converter and passing java.sql.Date results through
 * DateParseUtil.
 */
package com.ixsarex.services.common.model.impl;

import com.ixsarex.services.common.model.AttributeWrapper;
import com.ixsarex.services.common.model.ConversionContext;
import com.ixsarex.services.common.model.EntityMetadata;
import com.ixsarex.services.common.utils.DateParseUtil;
import com.ixsarex.services.common.utils.PropertyUtils;

import java.sql.Date;

public class DataConverter<E> {

    private EntityMetadata<E> entityMetadata;

    public DataConverter(EntityMetadata<E> entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public E getEntityBean() {
        try {
            // Uses the bean type's no-argument constructor; a missing or inaccessible one surfaces
            // as IllegalStateException carrying the cause.
            return entityMetadata.getBeanType().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Unable to create entity bean: " + entityMetadata.getBeanType(), e);
        }
    }

    public void convertAttributes(E entityBean, ConversionContext context, String name, Object value) {
        // One source name can feed several attributes; each receives the raw value, or the value
        // wrapped with the conversion context when its metadata asks for it.
        entityMetadata.getAttributesBySource(name).forEach(attributeMetadata -> {
            Object wrappedValue = attributeMetadata.isIncludeContext()
                ? new AttributeWrapper<>(context, value)
                : value;
            Object result = attributeMetadata.getConverter().apply(wrappedValue);
            PropertyUtils.setProperty(entityBean, attributeMetadata.getFieldName(), fixDateTypeIfNecessary(result));
        });
    }
    
    private Object fixDateTypeIfNecessary(Object value) {
        if (value instanceof Date) {
            return DateParseUtil.convertFromSqlDate((Date)value);
        }
        return value;
    }
}
