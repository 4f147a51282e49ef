/*
 * Mutable EntityFilterSettings implementation that ServiceEntityDto uses to hold copied filter
 * settings. copyOf reads any EntityFilterSettings and turns each predefined filter into a
 * ServiceEntityLoadFilterDto. predefinedLoadFilters() returns a new list typed as LoadFilter on
 * each call. Chained setters and get/is accessors work on the same fields. A Jackson annotation
 * gives the selectable-attributes flag its property name.
 */
package com.ixsarex.services.spi.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.ixsarex.services.spi.model.EntityFilterSettings;
import com.ixsarex.services.spi.model.LoadFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ServiceEntityFilterSettingsDto implements EntityFilterSettings {

    /**
     * A new instance starts with an empty filter list and no default filter. preselected and
     * mandatory start true, and filterable and selectableAttributes start false.
     */
    private List<ServiceEntityLoadFilterDto> predefinedLoadFilters = new ArrayList<>();
    private String defaultLoadFilter = null;
    private boolean preselected = true;
    private boolean filterable = false;
    private boolean selectableAttributes = false;
    private boolean mandatory = true;

    /**
     * Returns null for null input, so ServiceEntityDto.copyOf keeps missing settings missing.
     */
    public static ServiceEntityFilterSettingsDto copyOf(final EntityFilterSettings filterSettings) {
        if (filterSettings == null) {
            return null;
        }

        final ServiceEntityFilterSettingsDto result = new ServiceEntityFilterSettingsDto();

        result.defaultLoadFilter = filterSettings.defaultLoadFilter();
        // Lists.transform is lazy. Wrapping it in a new ArrayList converts every filter once,
        // keeps their order, and detaches the result from the source list.
        result.predefinedLoadFilters = new ArrayList<>(Lists.transform(filterSettings.predefinedLoadFilters(),
                ServiceEntityLoadFilterDto::copyOf));
        result.preselected = filterSettings.preselected();
        result.filterable = filterSettings.filterable();
        result.selectableAttributes = filterSettings.hasSelectableAttributes();
        result.mandatory = filterSettings.isMandatory();

        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ServiceEntityFilterSettingsDto that = (ServiceEntityFilterSettingsDto) o;
        // Predefined filter lists are compared in order.
        return  preselected == that.preselected
               && filterable == that.filterable
               && selectableAttributes == that.selectableAttributes
               && mandatory == that.mandatory
               && Objects.equals(predefinedLoadFilters, that.predefinedLoadFilters)
               && Objects.equals(defaultLoadFilter, that.defaultLoadFilter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(predefinedLoadFilters, defaultLoadFilter, preselected, filterable, selectableAttributes, mandatory);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("predefinedLoadFilters", predefinedLoadFilters)
                .add("defaultLoadFilter", defaultLoadFilter)
                .add("preselected", preselected)
                .add("filterable", filterable)
                .add("selectableAttributes", selectableAttributes)
                .add("mandatory", mandatory)
                .toString();
    }

    /**
     * Returns a new list on each call, so changes to it do not reach the stored list;
     * getPredefinedLoadFilters, by contrast, returns the stored list itself.
     */
    @Override
    public List<LoadFilter> predefinedLoadFilters() {
        return predefinedLoadFilters.stream()
                .map(loadFilterDto -> (LoadFilter) loadFilterDto)
                .collect(Collectors.toList());
    }

    @Override
    public boolean filterable() {
        return filterable;
    }

    @Override
    public String defaultLoadFilter() {
        return defaultLoadFilter;
    }

    @Override
    public boolean preselected() {
        return preselected;
    }

    /**
     * hasSelectableAttributes does not follow the get/is naming Jackson detects. The annotation
     * exposes it as selectableAttributes, the same name setSelectableAttributes uses.
     */
    @Override
    @JsonProperty("selectableAttributes")
    public boolean hasSelectableAttributes() {
        return selectableAttributes;
    }

    public List<ServiceEntityLoadFilterDto> getPredefinedLoadFilters() {
        return predefinedLoadFilters;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to it show through. A null list
     * makes predefinedLoadFilters() throw when it streams the field.
     */
    public ServiceEntityFilterSettingsDto setPredefinedLoadFilters(final List<ServiceEntityLoadFilterDto> predefinedLoadFilters) {
        this.predefinedLoadFilters = predefinedLoadFilters;
        return this;
    }

    public String getDefaultLoadFilter() {
        return defaultLoadFilter;
    }

    public ServiceEntityFilterSettingsDto setDefaultLoadFilter(final String defaultLoadFilter) {
        this.defaultLoadFilter = defaultLoadFilter;
        return this;
    }

    public boolean isPreselected() {
        return preselected;
    }

    public ServiceEntityFilterSettingsDto setPreselected(final boolean preselected) {
        this.preselected = preselected;
        return this;
    }

    public boolean isFilterable() {
        return this.filterable;
    }

    public ServiceEntityFilterSettingsDto setFilterable(final boolean filterable) {
        this.filterable = filterable;
        return this;
    }

    public ServiceEntityFilterSettingsDto setSelectableAttributes(final boolean selectableAttributes) {
        this.selectableAttributes = selectableAttributes;
        return this;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    public ServiceEntityFilterSettingsDto setMandatory(final boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }
}
