package com.ixsarex.services.common.client.pagination;

import java.util.Collections;
import java.util.List;

/**
 * Wrapper POJO class for a pagination context with items present in the current page at that
 * {@link #getPaginationContext() pagination context}.
 *
 * @param <T> The type of items that this page consists of.
 */
public class PaginationContextWithItems<T> {

    private final PaginationContext paginationContext;
    private final List<T> items;

    /**
     * Creates an instance of {@link PaginationContextWithItems} with no pre-populated {@link #getItems() items}.
     *
     * @param paginationContext The pagination context.
     */
    public PaginationContextWithItems(PaginationContext paginationContext) {
        // An empty list means the parallel iterator emits only what getPage returns.
        this(paginationContext, Collections.emptyList());
    }

    /**
     * Creates an instance of {@link PaginationContextWithItems}.
     *
     * @param paginationContext The pagination context.
     * @param items The initial items to be present in the page at this pagination context.
     */
    public PaginationContextWithItems(PaginationContext paginationContext, List<T> items) {
        this.paginationContext = paginationContext;
        // Stored as given. The parallel iterator emits these in addition to every page fetched at
        // the context, and they do not reduce its items-left count.
        this.items = items;
    }

    /**
     * Gets the pagination context.
     * 
     * @return The pagination context.
     */
    public PaginationContext getPaginationContext() {
        return this.paginationContext;
    }

    /**
     * Gets the items at the current page at this pagination context.
     * 
     * @return The items at the current page at this pagination context.
     */
    public List<T> getItems() {
        return this.items;
    }

}
