/*
 * Callback that makes a single call on a port and may throw.
 */
package com.ixsarex.services.common.ws;

public interface WsSingleLoader<R, T> {

    R executeRequest(T port) throws Exception;

}
