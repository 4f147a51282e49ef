package com.ixsarex.services.common.client.pagination;

import java.util.List;

import org.apache.commons.lang3.Validate;

import reactor.core.publisher.Flux;
import reactor.util.function.Tuples;

/**
 * A {@link SequentialPageIterator}, as the name suggests, is an iterator that executes
 * sequential pagination on a source by calling {@link SequentialPageLoader#getPage(PaginationContext, Object)}
 * and obtains the result for the next by fetching the paginated data and the next pagination offset
 * dynamically by traversing through each page.
 *
 * @param <E> The type of entities that can be extracted, one at a time, from each page.
 */
public final class SequentialPageIterator<E> implements PageIterator<E> {

    /**
     * The metadata type is a wildcard here. getDistinctItemsInternal captures it so that page
     * metadata type-checks as input to the next getPage.
     */
    private final SequentialPageLoader<E, ?> pageLoader;

    /**
     * Creates an instance of {@link SequentialPageIterator} using the specified parameters.
     * 
     * @param pageLoader The sequential page loader that provides the sub-interface methods
     * to partially implement the pagination logic.
     */
    public SequentialPageIterator(SequentialPageLoader<E, ?> pageLoader) {
        this.pageLoader = pageLoader;
    }

    @Override
    public Flux<E> getDistinctItems(int pageSize, int maxItems) {
        Validate.isTrue(pageSize > 0, "The page size must be a positive number.");
        Validate.isTrue(maxItems >= 0, "The maximum items must be >= 0.");
        // Distinct keys are kept for the whole stream, and pages arrive in fetch order.
        return this.getDistinctItemsInternal(this.pageLoader, pageSize, maxItems).distinct(this.pageLoader.getItemDistinctSelector());
    }

    /* Private method that has a type parameter for the pagination metadata used for going
     * through pagination sequentially */
    private <P> Flux<E> getDistinctItemsInternal(SequentialPageLoader<E, P> pageLoader, int pageSize, int maxItems) {
        return pageLoader.initializePaginationContext(pageSize, maxItems).flatMapMany(
                paginationContext -> getPages(pageLoader, paginationContext)); 
    }

    /* Private method that traverses through the pages and maps each page to the sequence of items
     * and stitches them all into one flat {@link Flux} */
    private <P> Flux<E> getPages(SequentialPageLoader<E, P> pageLoader, PaginationContext initialPaginationContext) {
        // With maxItems 0, getPage is never called.
        if (initialPaginationContext.isLastPage()) {
            return Flux.empty();
        } else {
            // The first page always receives null metadata.
            return pageLoader.getPage(initialPaginationContext, null)
                    .map(page -> Tuples.of(page, initialPaginationContext))
                    .expand(pageAndContext -> {
                        Page<E, P> page = pageAndContext.getT1();
                        PaginationContext pageContext = pageAndContext.getT2();
                        List<E> items = page.getItems();
                        // A missing or short page means the source has no further pages.
                        if (items == null || items.size() < pageContext.getPageSize()) {
                            return Flux.empty();
                        } else {
                            // The page-aware overload is called so that a subclass context can use
                            // the fetched page.
                            PaginationContext nextPageContext = pageContext.moveToNextPage(page);
                            // The cap ends the sequence even when pages are full. With size 50 and
                            // maxItems 120, pages at offsets 0, 50 and 100 are fetched.
                            if (nextPageContext.isLastPage()) {
                                return Flux.empty();
                            } else {
                                // The metadata of the page just fetched feeds the next request.
                                return pageLoader.getPage(nextPageContext, page.getMetadata())
                                        .map(nextPage -> Tuples.of(nextPage, nextPageContext));
                            }
                        }
                    })
                    .flatMap(pageAndContext -> pageAndContext.getT1().getItems() == null ? Flux.empty() : Flux.fromIterable(pageAndContext.getT1().getItems()));
        }
    }

}
