package com.ixsarex.services.common.client.pagination;

import org.apache.commons.lang3.Validate;

import reactor.core.publisher.Flux;

/**
 * A {@link ParallelPageIterator}, as the name suggests, is an iterator that executes
 * parallel pagination on a source by calling {@link ParallelPageLoader#getPage(PaginationContext)}
 * for each page context derived from the initial pagination context and merging the results.
 * 
 * <p>
 * As opposed to the case of {@link SequentialPageIterator sequential pagination}, where the pagination executes
 * by fetching results of a page and extracting that next page context before proceeding further, in the case of parallel pagination,
 * this entity defines a generic input pagination context using {@link ParallelPageLoader#initializePaginationContext(int, int)} that can
 * be used to complete the partial pagination in parallel in each invocation to {@link ParallelPageLoader#getPage(PaginationContext)}.
 * 
 * <p><b>NOTE</b>: This iterator should only be used if there is no dependency between successive pages and i.e., there does not
 * need to be any dependency between the input pagination context used for each invocation of
 * {@link ParallelPageLoader#getPage(PaginationContext)}. If there is a moderate dependency between them in the sense that it
 * is possible to initialize the partial pagination sequence with a reasonable abstraction, it could still be useful. However,
 * if the pagination cannot be completed in parallel for the succeeding pages, the value of using this implementation drops.
 * An example implementation where a combination of the {@link ParallelPageIterator} and {@link SequentialPageIterator} can be used
 * together is a pagination flow where the pagination can be divided into subsegments and each segment
 * can be processed in parallel while within the segment itself, the pagination is being executed sequentially.
 *
 * @param <E> The type of entities that can be extracted, one at a time, from each page.
 */
public final class ParallelPageIterator<E> implements PageIterator<E> {

    private final ParallelPageLoader<E> pageLoader;

    /**
     * Creates an instance of {@link ParallelPageIterator} using the specified parameters.
     * 
     * @param pageLoader The parallel page loader that provides the sub-interface methods
     * to partially implement the pagination logic.
     */
    public ParallelPageIterator(ParallelPageLoader<E> pageLoader) {
        this.pageLoader = pageLoader;
    }

    @Override
    public Flux<E> getDistinctItems(int pageSize, int maxItems) {
        // With maxItems 0 the default context has nothing left, so only the initial items are
        // emitted.
        Validate.isTrue(pageSize > 0, "The page size must be a positive number.");
        Validate.isTrue(maxItems >= 0, "The maximum items must be >= 0.");
        // Deduplication covers the whole merged stream. Pages arrive concurrently, so the first
        // copy to arrive is the one kept and output order is not page order.
        return this.getItemsByPagesInternal(this.pageLoader, pageSize, maxItems).distinct(this.pageLoader.getItemDistinctSelector());
    }

    /* Private method that initializes the pagination context and merges its initial items
     * with the items of all the remaining pages */
    private Flux<E> getItemsByPagesInternal(ParallelPageLoader<E> pageLoader, int pageSize, int maxItems) {
        // The initial items and the page results are merged, so they may interleave.
        return pageLoader.initializePaginationContext(pageSize, maxItems)
                .flatMapMany(paginationContext -> Flux.merge(Flux.fromIterable(paginationContext.getItems()),
                        getPages(pageLoader, paginationContext.getPaginationContext()))); 
    }

    /* Private method that traverses through the pages and merges the items of every page
     * into one flat {@link Flux} */
    private Flux<E> getPages(ParallelPageLoader<E> pageLoader, PaginationContext initialPaginationContext) {
        // The number of getPage calls is fixed by the context, not by short pages. With size 50
        // and 120 items there are 3 calls.
        Flux<E> pages = Flux.empty();
        for (PaginationContext currentPaginationContext = initialPaginationContext;
             !currentPaginationContext.isLastPage(); currentPaginationContext = currentPaginationContext.moveToNextPage()) {
            // getPage is invoked for every context while the chain is assembled. The merged
            // results are subscribed concurrently.
            pages = pages.mergeWith(pageLoader.getPage(currentPaginationContext));
        }
        return pages;
    }

}
