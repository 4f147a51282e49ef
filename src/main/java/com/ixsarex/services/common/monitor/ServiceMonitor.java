/*
 * Receives monitoring entries one at a time.
 */
package com.ixsarex.services.common.monitor;

public interface ServiceMonitor {
    void addEntry(MonitorEntry entry);
}
