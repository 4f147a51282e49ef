/*
 * Checks the sequential and parallel page loaders against one fixed list of 25 rows. The rows are
 * served by page(), which records each request in pagesAsked. One item is repeated at each page
 * boundary, so the loaders' distinct selector must drop the duplicates to yield 23 items. The
 * sequential checks also verify which pages were asked for, with the metadata passed on from the
 * previous page.
 */
package com.ixsarex.services.common.client.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

class PaginationTest {
    /** 25 rows, the first of each further ten repeating the row before it: i0..i9, i9..i18, i18..i22. */
    private static final List<String> ROWS = IntStream.range(0, 25).mapToObj(k -> "i" + (k - k / 10)).collect(Collectors.toList());
    /**
     * The 23 distinct values i0 to i22, in order.
     */
    private static final List<String> DISTINCT = IntStream.range(0, 23).mapToObj(k -> "i" + k).collect(Collectors.toList());

    /**
     * A thread-safe list, because pages are loaded on the parallel scheduler.
     */
    private final List<String> pagesAsked = new CopyOnWriteArrayList<>();

    private List<String> page(int offset, int size, @Nullable String metadata) {
        pagesAsked.add(offset + "+" + size + (metadata == null ? "" : " after " + metadata));
        // Both bounds are clamped to the list size. For example, a request for 20+10 returns rows
        // 20 to 24, which is a short page of 5 rows.
        return ROWS.subList(Math.min(offset, ROWS.size()), Math.min(offset + size, ROWS.size()));
    }

    @Test
    void sequentialLoaderYieldsTheDistinctItemsOfAllPages() {
        SequentialPageLoader<String, String> loader = new SequentialPageLoader<>() {
            @Override
            public Mono<Page<String, String>> getPage(PaginationContext context, @Nullable String previousPage) {
                // The size is capped by the items left. With a maximum of 15, the second page asks
                // for 10+5 instead of 10+10.
                int size = Math.min(context.getPageSize(), context.getItemsLeftCount());
                // The page's metadata "page-N" comes back as previousPage on the next call, which
                // the recorded "after page-N" text shows.
                return Mono.fromCallable(() -> new Page<>(page(context.getOffset(), size, previousPage), "page-" + context.getCurrentPageNumber()))
                        .subscribeOn(Schedulers.parallel());
            }

            @Override
            public Function<String, ?> getItemDistinctSelector() {
                return Function.identity();
            }
        };

        assertEquals(DISTINCT, loader.execute(10).collectList().block());
        // The third page returns only 5 rows, fewer than 10, so no fourth page is asked for.
        assertEquals(List.of("0+10", "10+10 after page-1", "20+10 after page-2"), pagesAsked, "a short page is the last");

        pagesAsked.clear();
        // The first 15 rows contain i9 twice, so 14 distinct items remain.
        assertEquals(DISTINCT.subList(0, 14), new SequentialPageIterator<>(loader).getDistinctItems(10, 15).collectList().block());
        assertEquals(List.of("0+10", "10+5 after page-1"), pagesAsked, "no page past the maximum number of items");
    }

    @Test
    void parallelLoaderYieldsTheDistinctItemsOfAllPages() {
        ParallelPageLoader<String> loader = new ParallelPageLoader<>() {
            @Override
            public Mono<PaginationContextWithItems<String>> initializePaginationContext(int pageSize, int maxItems) {
                // the first page tells the total, the other pages are then loaded in parallel
                PaginationContext first = PaginationContext.withMaxItems(pageSize, Math.min(maxItems, ROWS.size()));
                // The first page is loaded here, and the context is moved past it so getPage
                // serves only the later pages.
                return Mono.fromCallable(() -> new PaginationContextWithItems<>(first.moveToNextPage(), page(0, pageSize, null)));
            }

            @Override
            public Flux<String> getPage(PaginationContext context) {
                return Mono.fromCallable(() -> page(context.getOffset(), context.getPageSize(), null))
                        .subscribeOn(Schedulers.parallel()).flatMapMany(Flux::fromIterable);
            }

            @Override
            public Function<String, ?> getItemDistinctSelector() {
                return Function.identity();
            }
        };

        List<String> items = loader.execute(10).collectList().block();
        assertEquals(23, items.size());
        // Parallel pages can arrive in any order, so the contents are compared as sets. The size
        // of 23 shows that no duplicate got through.
        assertEquals(Set.copyOf(DISTINCT), Set.copyOf(items));
        assertEquals(Set.of("0+10", "10+10", "20+10"), Set.copyOf(pagesAsked));
    }
}
