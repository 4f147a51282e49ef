/*
 * Holds the data for one synchronization run. It carries the base context values plus a
 * synchronization type id, a data accessor and per-key last synchronization times, all taken from
 * the builder at construction.
 */
package com.ixsarex.services.spi.impl;

import com.ixsarex.services.spi.SynchronizationExecutionContext;
import com.ixsarex.services.spi.data.DataAccessor;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class BasicSynchronizationExecutionContext extends BasicExecutionContext implements SynchronizationExecutionContext {

  private final Map<String, Instant> synchronizationTimes;
  private final String synchronizationTypeId;
  private final DataAccessor dataAccessor;

  protected BasicSynchronizationExecutionContext(ExecutionContextBuilder builder) {
    super(builder);
    // Copied, so later changes to the builder's map do not reach this context. The getter returns
    // this copy itself.
    this.synchronizationTimes = new HashMap<>(builder.synchronizationTimes);
    this.dataAccessor = builder.dataAccessor;
    this.synchronizationTypeId = builder.synchronizationTypeId;
  }

  @Override
  public Instant getLatestSynchronizationTime() {
    // Returns the largest non-null time, so {a: 10:00, b: null, c: 12:00} gives 12:00. Returns
    // null when the map is empty or holds only nulls.
    return synchronizationTimes.values().stream().filter(Objects::nonNull).max(Instant::compareTo).orElse(null);
  }

  @Override
  public String getSynchronizationTypeId() {
    return synchronizationTypeId;
  }

  @Override
  public Map<String,Instant> getSynchronizationsTimes() {
    return synchronizationTimes;
  }

  @Override
  public DataAccessor dataAccessor() {
    return this.dataAccessor;
  }

  @Override
  public String toString() {
    // Only the keys of secrets and auth context are printed, which keeps their values out of the
    // resulting string.
    return new ToStringBuilder(this)
        .append("parameters", parameters())
        .append("context", context())
        .append("configuration", configuration())
        .append("entities", entities())
        .append("entityFilters", entityFilters())
        .append("secrets", secrets().keySet())
        .append("authContext", authContext().keySet())
        .append("synchronizationTypeId", synchronizationTypeId)
        .append("synchronizationTimes", synchronizationTimes)
        .toString();
  }
}
