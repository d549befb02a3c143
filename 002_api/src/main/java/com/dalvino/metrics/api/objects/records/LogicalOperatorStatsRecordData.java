/*
 * Carries one logical operator's stats for one window. The key is the operator name plus the
 * window id and reports LOGICAL_OPSTATS. The value holds tuple counts, moving averages, window ids
 * and a failure count. getKey and getValue build their objects on first call and then return the
 * same instances, so callers set fields on them in place.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

public class LogicalOperatorStatsRecordData extends RecordData
{

  private LogicalOperatorStatsRecordKey key = null;
  private LogicalOperatorStatsValue value = null;

  @Override
  public LogicalOperatorStatsRecordKey getKey()
  {
    if (key == null) {
      key = new LogicalOperatorStatsRecordKey();
    }
    return key;
  }

  @Override
  public LogicalOperatorStatsValue getValue()
  {
    if (value == null) {
      value = new LogicalOperatorStatsValue();
    }
    return value;
  }

  public static class LogicalOperatorStatsRecordKey extends AbstractWritableAdapter implements RecordKey
  {
    ///// Storage Key //////
    public String operatorName;
    public long windowId;

    @Override
    public RecordType getRecordType()
    {
      return RecordType.LOGICAL_OPSTATS;
    }

  }

  public static class LogicalOperatorStatsValue extends AbstractWritableAdapter implements RecordValue
  {
    ///// Storage Key Ends //////
    public long totalTuplesProcessed;
    public long totalTuplesEmitted;
    public long tuplesProcessedPSMA;
    public long tuplesEmittedPSMA;
    public long checkpointTimeMA;
    public long latencyMA;
    /**
     * The only floating-point field in the value; every other field here is a long.
     */
    public double cpuPercentageMA;
    public long currentWindowId;
    public long recoveryWindowId;
    public long failureCount;

  }
}
