/*
 * Picks a converter whose source type matches the type of the given data.
 */
package com.ixsarex.services.common.model;

public interface EntityDataConverterFactory {

    <S> EntityDataConverter<S> getInstance(final S data);
}
