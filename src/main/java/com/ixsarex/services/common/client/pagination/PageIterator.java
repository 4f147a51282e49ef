package com.ixsarex.services.common.client.pagination;

import reactor.core.publisher.Flux;

/**
 * Defines a contract for an entity that defines some sort of pagination logic and the items
 * that need to be returned as a result of that pagination have a distinct selector defined
 * on them for discarding duplicate items.
 *
 * @param <E> The type of items that would be returned by this entity when the pagination is
 *            executed.
 */
public interface PageIterator<E> {

    /**
     * Executes the pagination as defined by this entity and returns all the distinct items
     * (i.e, exclude duplicates) emitted from the source.
     *
     * <p><b>NOTE</b>: The implementation of this method in the derivative classes can choose
     * to return a completely lazily evaluated {@link Flux} which when subscribed to kicks
     * off the execution of the pagination.</p>
     *
     * @param pageSize The size of each page.
     *
     * @return A {@link Flux} that will go through the pagination logic defined by this entity
     * and emit all the distinct items from the source.
     */
    default Flux<E> getAllDistinctItems(int pageSize) {
        // Integer.MAX_VALUE acts as "no limit". The page sequence still ends once the pages
        // fetched cover Integer.MAX_VALUE items.
        return getDistinctItems(pageSize, Integer.MAX_VALUE);
    }

    /**
     * Executes the pagination as defined by this entity and returns the distinct items
     * (i.e, exclude duplicates) emitted from the source, up to a given number of items.
     *
     * <p><b>NOTE</b>: The implementation of this method in the derivative classes can choose
     * to return a completely lazily evaluated {@link Flux} which when subscribed to kicks
     * off the execution of the pagination.</p>
     *
     * @param pageSize The size of each page.
     * @param maxItems The maximum number of items to go through.
     *
     * @return A {@link Flux} that will go through the pagination logic defined by this entity
     * and emit all the distinct items from the source.
     */
    Flux<E> getDistinctItems(int pageSize, int maxItems);

}
