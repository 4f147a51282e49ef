/*
 * Callback that fetches one numbered page of results from a port.
 */
package com.ixsarex.services.common.ws;

public interface WsPageLoader<R, T> {
    WsPageResult<R> executeRequest(T port, int page, int resultsPerPage);
}
