/*
 * Service monitor that writes each entry's toString to the debug log and does nothing else.
 */
package com.ixsarex.services.common.monitor.impl;

import com.ixsarex.services.common.monitor.MonitorEntry;
import com.ixsarex.services.common.monitor.ServiceMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingServiceMonitor implements ServiceMonitor {
    private static final Logger logger = LoggerFactory.getLogger(LoggingServiceMonitor.class);

    @Override
    public void addEntry(MonitorEntry entry) {
        // The check avoids building the entry's string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(entry.toString());
        }
    }
}
