package com.ixsarex.services.common.client.pagination;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Wrapper POJO class for a page along with some context that would be necessary /
 * applicable to obtain the next page from that current page.
 *
 * @param <E> The type of items that this page consists of.
 * @param <M> The type of {@link #getMetadata() metadata context} object that is an output of resolving
 *            the current page and therefore is required as an input parameter to obtain the next page.
 */
public class Page<E, M> {
    /**
     * Stored as given, without a copy. A null list is allowed and ends sequential pagination.
     */
    private final List<E> items;
    private final M metadata;

    /**
     * Creates an instance of {@link Page} with given {@code items} collection and
     * a {@code null} {@code metadata} parameter.
     *
     * @param items The source items.
     */
    public Page(List<E> items) {
        // A null metadata means the next getPage call in sequential pagination receives null as
        // its metadata.
        this(items, null);
    }

    /**
     * Creates an instance of {@link Page} with given {@code items} collection and
     * {@code metadata} parameter.
     *
     * @param items The source items.
     * @param metadata The source data.
     */
    public Page(List<E> items, @Nullable M metadata) {
        this.items = items;
        this.metadata = metadata;
    }

    /**
     * Gets the items.
     *
     * @return The items.
     */
    public List<E> getItems() {
        return this.items;
    }

    /**
     * Gets the context / metadata.
     *
     * @return The metadata.
     */
    @Nullable
    public M getMetadata() {
        return this.metadata;
    }

    /**
     * Gives a string representation of this object listing its items and metadata.
     * 
     * @return a string representation of this object.
     */
    @Override
    public String toString() {
        // Every item is rendered, so the string grows with the page size.
        return new ToStringBuilder(this).append("items", this.items).append("metadata", this.metadata).toString();
    }

}
