/*
 * Immutable pair of a title and a filter string, returned unchanged by the two LoadFilter
 * accessors.
 */
package com.ixsarex.services.spi.model.impl;

import com.ixsarex.services.spi.model.LoadFilter;

public class BasicLoadFilter implements LoadFilter {
    private final String title;
    private final String filter;

    public BasicLoadFilter(String title, String filter) {
        this.title = title;
        this.filter = filter;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String filter() {
        return filter;
    }
}
