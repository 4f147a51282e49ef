/*
 * Describes how an entity is filtered on load: predefined filters, a default filter and selection
 * flags, with mandatory true by default.
 */
package com.ixsarex.services.spi.model;

import java.util.List;

public interface EntityFilterSettings {

    List<LoadFilter> predefinedLoadFilters();

    boolean filterable();

    String defaultLoadFilter();

    boolean preselected();

    boolean hasSelectableAttributes();

    default boolean isMandatory() {
        return true;
    }
}
