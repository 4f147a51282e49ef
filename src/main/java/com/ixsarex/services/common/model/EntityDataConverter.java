/*
 * Converts source data of type S into a bean described by the given entity metadata.
 */
package com.ixsarex.services.common.model;

public interface EntityDataConverter<S> {

    <E> E convertToModel(final EntityMetadata<E> entityMetadata, final S data, final ConversionContext conversionContext);
}
