/*
 * Captures, for one reflected bean field, the attribute it maps to and, when the field carries
 * SourceAttribute, the source name, converter and context flag read from that annotation.
 * Everything is resolved once in the constructor, and EntityMetadata indexes these objects by
 * field, attribute and source name.
 */
package com.ixsarex.services.common.model;

import com.ixsarex.services.spi.model.Attribute;

import java.lang.reflect.Field;
import java.util.function.Function;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class AttributeMetadata {

    private final Attribute attribute;

    private final String fieldName;

    private final String sourceName;

    /**
     * Null exactly when the field has no SourceAttribute; isConversionDefined tests this.
     */
    private final Function<Object, Object> converter;

    private final boolean includeContext;

    public AttributeMetadata(final Attribute attribute, final Field field) {
        this.attribute = attribute;
        this.fieldName = field.getName();
        if (field.isAnnotationPresent(SourceAttribute.class)) {
            final SourceAttribute sourceAttribute = field.getAnnotation(SourceAttribute.class);
            this.converter = converterInstance(sourceAttribute.converter());
            // An empty annotation name falls back to the field name, so a field amount annotated
            // without a name reads source attribute amount.
            if (!sourceAttribute.name().isEmpty()) {
                this.sourceName = sourceAttribute.name();
            } else {
                this.sourceName = fieldName;
            }
            this.includeContext = sourceAttribute.includeContext();
        } else {
            this.converter = null;
            this.sourceName = null;
            this.includeContext = false;
        }
    }

    /**
     * The converter class needs an accessible no-argument constructor, otherwise building this
     * metadata fails with IllegalStateException; the raw Function is used as Function<Object,
     * Object> with no type check.
     */
    private Function<Object, Object> converterInstance(final Class<? extends Function> aClass) {
        try {
            return aClass.newInstance();
        } catch (final InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Unable to instantiate converter.", e);
        }
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean isConversionDefined() {
        return converter != null;
    }

    public Function<Object, Object> getConverter() {
        return converter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isIncludeContext() {
        return includeContext;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("attribute", attribute)
                .append("sourceName", sourceName)
                .append("converter", converter)
                .toString();
    }
}
