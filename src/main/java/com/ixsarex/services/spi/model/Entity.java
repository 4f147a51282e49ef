/*
 * Describes an entity as a name, a description and an ordered attribute list, with an optional
 * display name and service data. By default, each filterSettings call returns a new
 * BasicEntityFilterSettings, and the loading type is PULL.
 */
package com.ixsarex.services.spi.model;

import com.ixsarex.services.spi.model.impl.BasicEntityFilterSettings;

import java.util.List;

import javax.annotation.Nullable;

public interface Entity {

    String name();

    @Nullable
    default String displayName() {
        return null;
    }

    String description();

    List<Attribute> attributes();

    default EntityFilterSettings filterSettings() {
        return new BasicEntityFilterSettings();
    }

    @Nullable
    default String serviceData() {
        return null;
    }

    default EntityLoadingType loadingType() {
        return EntityLoadingType.PULL;
    }
}
