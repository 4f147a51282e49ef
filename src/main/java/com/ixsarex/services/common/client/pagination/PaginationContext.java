package com.ixsarex.services.common.client.pagination;

import com.google.common.math.IntMath;

import java.math.RoundingMode;

import org.apache.commons.lang3.Validate;

/**
 * Pagination context that is used to continue with the pagination from an offset of some starting page.
 * With the default implementation, the flow to get any page chunk looks like the following:
 * 
 * <ol>
 * <li>Instantiate a PaginationContext instance using one of its instantiation methods. <i>See {@link #withMaxPages(int, int) withMaxPages()}
 * and {@link #withMaxItems(int, int) withMaxItems()}</i></li>
 * <li>At each part of the client logic where the {@code pageSize} and {@code offset}
 * need to be passed to some HTTP endpoint to get paginated responses, they can just
 * be accessed using the {@link #getPageSize()} and {@link #getOffset()} methods.</li>
 * <li>Once the response from the above call is available to the caller, the context for the
 * next page can be obtained with {@link #moveToNextPage()} until {@link #isLastPage()} is reached.</li>
 * </ol>
 */
public class PaginationContext {

    /**
     * All fields are final. Moving to another page always builds a new instance.
     */
    private final int pageSize;
    private final int offset;
    private final int itemsLeftCount;
    private final boolean isLastPage;

    /* Protected constructor; instances are normally created through the static factory methods */
    protected PaginationContext(int pageSize, int offset, int itemsLeftCount) {
        // Zero items left is valid and yields a context with no page to fetch. A negative count or
        // offset fails here with IllegalArgumentException.
        Validate.isTrue(pageSize > 0, "The page size must be a positive number.");
        Validate.isTrue(offset >= 0, "The pagination offset must be >= 0.");
        Validate.isTrue(itemsLeftCount >= 0, "The number of items left to paginate through must be >= 0.");
        this.pageSize = pageSize;
        this.offset = offset;
        this.itemsLeftCount = itemsLeftCount;
        // "Last page" means nothing is left to fetch at this context. Both iterators skip getPage
        // for such a context, and moveToNextPage throws on it.
        this.isLastPage = itemsLeftCount == 0;
    }

    /**
     * A static factory method that creates an instance of {@link PaginationContext}
     * using the given {@code pageSize} and {@code maxPages} values.
     * 
     * @param pageSize The size of the page at the current page.
     * @param maxPages The maximum number of pages that can be extracted from the target absolute starting point.
     *                 Setting this limit to anything smaller than {@link Integer#MAX_VALUE}{@code / pageSize}
     *                 will constrain the pagination to a finite number of bounded pages.
     * @return The created instance of the pagination context.
     */
    public static PaginationContext withMaxPages(int pageSize, int maxPages) {
        // saturatedMultiply clamps at Integer.MAX_VALUE instead of wrapping. For example, maxPages
        // 3 and pageSize 50 give 150 items left. A negative maxPages gives a negative count and
        // fails validation.
        return new PaginationContext(pageSize, 0, IntMath.saturatedMultiply(maxPages, pageSize));
    }

    /**
     * A static factory method that creates an instance of {@link PaginationContext}
     * using the given {@code pageSize} and {@code maxItems} values.
     * 
     * @param pageSize The size of the page at the current page.
     * @param maxItems The maximum number of items that can be extracted from the target absolute starting point.
     *                 Setting this limit to anything smaller than {@link Integer#MAX_VALUE}{@code / pageSize}
     *                 will constrain the pagination to a finite number of bounded pages.
     * @return The created instance of the pagination context.
     */
    public static PaginationContext withMaxItems(int pageSize, int maxItems) {
        // maxItems is not rounded to whole pages. With pageSize 50 and maxItems 120, the contexts
        // sit at offsets 0, 50 and 100 with 120, 70 and 20 items left.
        return new PaginationContext(pageSize, 0, maxItems);
    }

    /**
     * Gets the pagination offset.
     * 
     * @return The pagination offset.
     */
    public int getOffset() {
        return this.offset;
    }

    /**
     * Gets the size of the pagination page.
     * 
     * @return The size of the pagination page.
     */
    public int getPageSize() {
        return this.pageSize;
    }

    /**
     * Gets the number of items that are left considering the current {@link #getOffset() offset} and
     * the maximum bound on the number of items that has been set at the time
     * of creating this instance.
     * 
     * @return The number of items that are left to be paginated through.
     */
    public int getItemsLeftCount() {
        return this.itemsLeftCount;
    }

    /**
     * Computes and gets the number of the current page.
     * 
     * @return The number of the current page.
     */
    public int getCurrentPageNumber() {
        // Ceiling division plus one. Offset 0 gives page 1, offset 100 with size 50 gives page 3,
        // and offset 120 gives page 4.
        return IntMath.divide(this.offset, this.pageSize, RoundingMode.CEILING) + 1;
    }

    /**
     * Gets a boolean value that represents whether the input pagination context represents
     * the last page of the given paginated resultset.
     * 
     * @return A boolean value that represents whether the input pagination context represents
     * the last page of the given paginated resultset.
     */
    public boolean isLastPage() {
        return this.isLastPage;
    }

    /**
     * Creates a pagination context at the same page whose number of items left is capped
     * by the given limit.
     * 
     * @param itemsLeftCountLimit The upper bound for the number of items left.
     * @return The limited pagination context.
     */
    public PaginationContext limitItemsLeftCount(int itemsLeftCountLimit) {
        Validate.isTrue(itemsLeftCountLimit >= 0, "The number of items left to paginate through must be >= 0.");
        // The offset is kept and only the remaining count shrinks. A limit of 0 turns this into a
        // context with nothing left.
        return new PaginationContext(this.pageSize, this.offset, Integer.min(getItemsLeftCount(), itemsLeftCountLimit));
    }

    /**
     * Creates the next page's pagination context and returns that by keeping the same
     * pagination size.
     * 
     * @return The extracted subsequent pagination context.
     */
    public PaginationContext moveToNextPage() {
        if (this.itemsLeftCount == 0) {
            throw new IllegalStateException("No more pages left. Pagination context cannot move beyond the specified maximum bound.");
        }
        // Clamped at 0 so the last partial chunk ends the sequence. With 70 left and size 50 the
        // next context has 20 left, and the one after has 0.
        int nextItemsLeftCount = Integer.max(0, this.itemsLeftCount - this.pageSize);
        return new PaginationContext(this.pageSize, this.offset + this.pageSize, nextItemsLeftCount);
    }

    /**
     * Creates the next page's pagination context and returns that by keeping the same
     * pagination size.
     * 
     * @param currentPage The data of the current page.
     * @return The extracted subsequent pagination context.
     */
    public <E, M> PaginationContext moveToNextPage(Page<E, M> currentPage) {
        // SequentialPageIterator calls this overload, so a subclass can override it to derive the
        // next context from the fetched page. Here the page is ignored.
        return moveToNextPage();
    }

}
