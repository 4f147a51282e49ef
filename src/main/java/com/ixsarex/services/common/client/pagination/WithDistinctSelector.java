package com.ixsarex.services.common.client.pagination;

import java.util.function.Function;

/**
 * This entity is a supplementary interface that is meant for deriving the sub-classes of
 * the prominent types of pagination {@link SequentialPageLoader} and {@link ParallelPageLoader}.
 * 
 * <p>
 * All visible behavioral logic for executing the pagination is moved into the definitions of
 * {@link PageIterator}, which use {@link #getItemDistinctSelector()} to discard duplicate items.
 *
 * @param <E> The type of entities that can be extracted, one at a time, from each page.
 */
public interface WithDistinctSelector<E> {

    /**
     * A function that selects the key by which items are considered duplicates when the
     * {@link reactor.core.publisher.Flux} stream defined by the entity extending {@link PageIterator}
     * is deduplicated.
     * 
     * @return A function kernel that can be passed into the elements filtering logic (such as {@link reactor.core.publisher.Flux#distinct(java.util.function.Function)}).
     */
    Function<E, ?> getItemDistinctSelector();

}
