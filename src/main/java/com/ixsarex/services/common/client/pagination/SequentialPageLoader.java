package com.ixsarex.services.common.client.pagination;

import javax.annotation.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A {@link SequentialPageLoader}, as the name suggests, is an interface that executes
 * sequential pagination on a source theoretically by making sequential calls to itself but passing
 * the output of the API call of the current page to obtain the next page.
 *
 * @param <E> The type of entities that can be extracted, one at a time, from each page.
 * @param <P> The type of {@link Page#getMetadata() metadata context} object that is an output of resolving
 *            the current page and therefore is required as an input parameter to obtain the next page.
 *            One example of metadata would be the page token that is returned as a part of the response
 *            of API calls that deliver paginated results. 
 */
public interface SequentialPageLoader<E, P> extends WithDistinctSelector<E> {

    /**
     * Creates a pagination context by just wrapping the given {@code pageSize} and {@code maxItems} in a
     * new {@link PaginationContext} instance.
     * 
     * @param pageSize The initial target page size to limit the pagination with.
     * @param maxItems The maximum number of items to paginate through.
     * @return The partially initialized pagination context with no context to carry the page traversal forward.
     */
    default Mono<PaginationContext> initializePaginationContext(int pageSize, int maxItems) {
        // Only wraps the limits and fetches nothing. Returning a Mono lets an override do
        // asynchronous setup first.
        return Mono.just(PaginationContext.withMaxItems(pageSize, maxItems));
    }

    /**
     * Gets a single page at the given  {@code paginationContext#getPageSize() page size} and
     * {@code paginationContext#getOffset() offset}.
     * 
     * @param paginationContext The pagination context to get the result set from.
     * @param currentPageMetadata The metadata from the result of the previous page, or {@code null} for the first page.
     * @return The items in the next page.
     */
    Mono<Page<E, P>> getPage(PaginationContext paginationContext, @Nullable P currentPageMetadata);

    /**
     * Gets all distinct items in the pagination results.
     * 
     * @param pageSize The target page size for each page.
     * @return All distinct items in the pagination results.
     */
    default Flux<E> execute(int pageSize) {
        // Unbounded apart from the Integer.MAX_VALUE cap. A new iterator is built per call, and
        // each subscription restarts from the first page.
        return new SequentialPageIterator<>(this).getAllDistinctItems(pageSize);
    }

    /**
     * Gets the distinct items in the pagination results.
     * 
     * @param pageSize The target page size for each page.
     * @param maxItems The maximum number of items to get.
     * @return The distinct items in the pagination results.
     */
    default Flux<E> execute(int pageSize, int maxItems) {
        // Validation of pageSize and maxItems happens in the iterator, not here.
        return new SequentialPageIterator<>(this).getDistinctItems(pageSize, maxItems);
    }

}
