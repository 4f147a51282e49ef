/*
 * Holds how an entity can be filtered and selected, as a mutable object whose setters change this
 * instance and return it for chaining. Defaults give an empty filter list, no default filter,
 * preselected and mandatory true, and filterable and selectable attributes false.
 */
package com.ixsarex.services.spi.model.impl;

import com.ixsarex.services.spi.model.EntityFilterSettings;
import com.ixsarex.services.spi.model.LoadFilter;

import java.util.ArrayList;
import java.util.List;

public class BasicEntityFilterSettings implements EntityFilterSettings {
    /**
     * The list is stored as given by the constructor or setter, not copied, and
     * predefinedLoadFilters returns that same list.
     */
    private List<LoadFilter> predefinedLoadFilters = new ArrayList<>();
    private String defaultLoadFilter = null;
    private boolean preselected = true;
    private boolean filterable = false;
    /**
     * Left at the boolean default of false, so attributes are not selectable until the setter is
     * called.
     */
    private boolean selectableAttributes;
    private boolean mandatory = true;

    public BasicEntityFilterSettings() {
    }

    /**
     * Supplying filters switches filterable on, while preselected and mandatory keep their true
     * defaults; a later setFilterable(false) can turn it off again.
     */
    public BasicEntityFilterSettings(List<LoadFilter> predefinedLoadFilters, String defaultLoadFilter) {
        this.predefinedLoadFilters = predefinedLoadFilters;
        this.defaultLoadFilter = defaultLoadFilter;
        this.filterable = true;
    }

    @Override
    public List<LoadFilter> predefinedLoadFilters() {
        return predefinedLoadFilters;
    }

    public BasicEntityFilterSettings setPreselected(boolean preselected) {
        this.preselected = preselected;
        return this;
    }

    @Override
    public boolean filterable() {
        return filterable;
    }

    public BasicEntityFilterSettings setFilterable(boolean filterable) {
        this.filterable = filterable;
        return this;
    }

    public BasicEntityFilterSettings setSelectableAttributes(boolean selectableAttributes) {
        this.selectableAttributes = selectableAttributes;
        return this;
    }

    @Override
    public String defaultLoadFilter() {
        return defaultLoadFilter;
    }

    @Override
    public boolean preselected() {
        return preselected;
    }

    @Override
    public boolean hasSelectableAttributes() {
        return selectableAttributes;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    public BasicEntityFilterSettings setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    public BasicEntityFilterSettings setPredefinedLoadFilters(List<LoadFilter> predefinedLoadFilters) {
        this.predefinedLoadFilters = predefinedLoadFilters;
        return this;
    }

    public BasicEntityFilterSettings setDefaultLoadFilter(String defaultLoadFilter) {
        this.defaultLoadFilter = defaultLoadFilter;
        return this;
    }
}
