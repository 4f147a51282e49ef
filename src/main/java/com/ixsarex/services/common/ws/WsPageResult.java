/*
 * Holds one page of results together with the totals the server reported. WebServiceClient reads
 * totalPageCount for bounded paging and nextPage for open-ended paging, in which a value above 0
 * names the next page to request. The results list is kept as given, without copying.
 */
package com.ixsarex.services.common.ws;

import java.util.List;

import reactor.core.publisher.Flux;

public class WsPageResult<T> {
    private final int totalResultCount;
    private final int totalPageCount;
    private final int nextPage;
    private final List<T> results;

    /**
     * nextPage is set to 0, so open-ended paging stops after this page.
     */
    public WsPageResult(int totalResultCount, int totalPageCount, List<T> results) {
        this.totalResultCount = totalResultCount;
        this.totalPageCount = totalPageCount;
        this.results = results;
        this.nextPage = 0;
    }

    public WsPageResult(int totalResultCount, int totalPageCount, List<T> results, int nextPage) {
        this.totalResultCount = totalResultCount;
        this.totalPageCount = totalPageCount;
        this.results = results;
        this.nextPage = nextPage;
    }

    public int getTotalResultCount() {
        return totalResultCount;
    }

    public int getTotalPageCount() {
        return totalPageCount;
    }

    public int getNextPage() {
        return nextPage;
    }

    public List<T> getResults() {
        return results;
    }

    /**
     * Each subscription iterates the same list that this page holds.
     */
    public Flux<T> getResultsAsFlux() {
        return Flux.fromIterable(results);
    }

}
