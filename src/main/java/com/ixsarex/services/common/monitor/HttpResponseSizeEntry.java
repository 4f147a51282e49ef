/*
 * Monitor entry holding one HTTP response size; its setters return the entry for chaining.
 */
package com.ixsarex.services.common.monitor;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class HttpResponseSizeEntry implements MonitorEntry {
    private Long responseSize;
}
