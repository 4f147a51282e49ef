/*
 * Mutable LoadFilter holding a title and a filter string. Chained setters, get-style accessors and
 * the interface methods all read and write these two fields. copyOf copies both values from any
 * LoadFilter. Two instances are equal when both title and filter match.
 */
package com.ixsarex.services.spi.model.dto;

import com.google.common.base.MoreObjects;
import com.ixsarex.services.spi.model.LoadFilter;

import java.util.Objects;

public class ServiceEntityLoadFilterDto implements LoadFilter {

    private String title;
    private String filter;

    public ServiceEntityLoadFilterDto setFilter(final String filter) {
        this.filter = filter;
        return this;
    }

    public ServiceEntityLoadFilterDto setTitle(final String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getFilter() {
        return filter;
    }

    @Override
    public String title() {
        return this.title;
    }

    @Override
    public String filter() {
        return this.filter;
    }

    /**
     * Reads both values through the interface methods, so a null loadFilter throws
     * NullPointerException.
     */
    public static ServiceEntityLoadFilterDto copyOf(final LoadFilter loadFilter) {
        ServiceEntityLoadFilterDto filterDto = new ServiceEntityLoadFilterDto();
        filterDto.setFilter(loadFilter.filter());
        filterDto.setTitle(loadFilter.title());
        return filterDto;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("title", title)
                .add("filter", filter)
                .toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ServiceEntityLoadFilterDto that = (ServiceEntityLoadFilterDto) o;
        // Objects.equals treats two null titles, or two null filters, as equal.
        return Objects.equals(title, that.title) && Objects.equals(filter, that.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, filter);
    }
}
