/*
 * Pairs one raw source attribute value with the conversion context it was read under; both are
 * held as given and returned unchanged.
 */
package com.ixsarex.services.common.model;

public class AttributeWrapper<C extends ConversionContext, A> {

    private final C conversionContext;

    private final A sourceAttribute;

    public AttributeWrapper(final C conversionContext, final A sourceAttribute) {
        this.conversionContext = conversionContext;
        this.sourceAttribute = sourceAttribute;
    }

    public C getConversionContext() {
        return conversionContext;
    }

    public A getSourceAttribute() {
        return sourceAttribute;
    }
}
