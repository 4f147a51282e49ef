package com.ixsarex.services.common.client.pagination;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A {@link ParallelPageLoader}, as the name suggests, is an interface that executes
 * parallel pagination on a source theoretically by making parallel calls of each partial pagination
 * within a pagination sequence. The output of the API call for a given partial pagination context does not
 * change the API response of the next successive pagination context. It achieves this by first fetching a
 * large initial pagination context that would sort of represent a general sequence of contexts to paginate
 * through and then divides that into parallel partial pagination contexts.
 *
 * @param <T> The type of entities that can be extracted, one at a time, from each page.
 */
public interface ParallelPageLoader<T> extends WithDistinctSelector<T> {

    /**
     * Initializes the pagination context to a bigger values of the pagination {@code pageSize} and {@code offset}
     * pagination parameters so that it can break down that pagination sequence into smaller pagination subsequences
     * and can run them in parallel.
     * 
     * @param pageSize The initial target page size to limit the pagination with.
     * @param maxItems The maximum number of items that can be extracted from the target absolute starting point.
     *                 Setting this limit to anything smaller than {@link Integer#MAX_VALUE}{@code / pageSize}
     *                 will constrain the pagination to a finite number of bounded pages.
     * @return The context of pagination along with the list of items present at the current page.
     */
    default Mono<PaginationContextWithItems<T>> initializePaginationContext(int pageSize, int maxItems) {
        // The default starts at offset 0 with maxItems left and no pre-fetched items. An override
        // may fetch a first page and return its items with a context for the rest.
        return Mono.just(new PaginationContextWithItems<T>(PaginationContext.withMaxItems(pageSize, maxItems)));
    }

    /**
     * Gets a single page at the given  {@code paginationContext#getPageSize() page size} and
     * {@code paginationContext#getOffset() offset}.
     * 
     * <p>
     * This method can be implemented such that the return of the pagination sequence and the calls
     * to the querying the subsequent pages can happen in one round trip, such as when the response of
     * the query contains the total element count for the given criteria.
     * 
     * <p>
     * Although this method is defined to return a {@link Flux} and the derived classes can expose
     * a non-blocking implementations for getting the paginated results, the pagination can be made
     * in parallel as well since the computation of the current pagination context can be made in parallel
     * by first dividing the whole pagination logic into partial sequences first. One example of when that
     * can be useful is when the pagination results are fed into a {@link java.util.Set} and the iterator is tasked
     * with deduplication of the retrieved results.
     * 
     * @param paginationContext The pagination context to get the result set from.
     * @return The items in the next page.
     */
    Flux<T> getPage(PaginationContext paginationContext);

    /**
     * Gets all distinct items in the pagination results.
     * 
     * @param pageSize The target page size for each page.
     * @return All distinct items in the pagination results.
     */
    default Flux<T> execute(int pageSize) {
        // Unbounded apart from the Integer.MAX_VALUE cap. A new iterator is built per call, and
        // each subscription reruns the pagination.
        return new ParallelPageIterator<>(this).getAllDistinctItems(pageSize);
    }

    /**
     * Gets the distinct items in the pagination results.
     * 
     * @param pageSize The target page size for each page.
     * @param maxItems The maximum number of items to get.
     * @return The distinct items in the pagination results.
     */
    default Flux<T> execute(int pageSize, int maxItems) {
        // Validation of pageSize and maxItems happens in the iterator, not here.
        return new ParallelPageIterator<>(this).getDistinctItems(pageSize, maxItems);
    }

}
