/*
 * Holds one physical operator statistics record as a key and a value. Both are created lazily by
 * their getters, so RecordData can fill them while reading and serialize them while writing. The
 * key holds an operator id, a container id and a window id, and always reports the
 * PHYSICAL_OPSTATS record type. The value carries per-operator counters, checkpoint timings and
 * per-port metrics keyed by name.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

import java.util.HashMap;
import java.util.Map;

public class PhysicalOperatorStatsRecordData extends RecordData
{

  private PhysicalOperatorStatsRecordKey key = null;

  private PhysicalOperatorStatsValue value = null;

  /**
   * Creates the key on the first call and returns that same instance afterwards, so the object
   * that RecordData.readFields fills is the one later returned here.
   */
  @Override
  public PhysicalOperatorStatsRecordKey getKey()
  {
    if (key == null) {
      key = new PhysicalOperatorStatsRecordKey();
    }
    return key;
  }

  @Override
  public PhysicalOperatorStatsValue getValue()
  {
    if (value == null) {
      value = new PhysicalOperatorStatsValue();
    }
    return value;
  }

  public static class PhysicalOperatorStatsRecordKey extends AbstractWritableAdapter implements RecordKey
  {

    public int operatorId;

    public String containerId;

    public long windowId;


    @Override
    public RecordType getRecordType()
    {
      return RecordType.PHYSICAL_OPSTATS;
    }

  }

  public static class PhysicalOperatorStatsValue extends AbstractWritableAdapter implements RecordValue
  {
    public String operatorName;

    public long generatedTms;

    public long intervalMs;

    public String deployState;

    public long windowId;

    /**
     * CheckpointMetrics is an inner class, so it can only be created through an existing value
     * instance; this field gives every value one from construction.
     */
    public CheckpointMetrics checkpointMetrics = new CheckpointMetrics();

    /**
     * Both port maps start empty rather than null, so callers can add entries without a null
     * check.
     */
    public Map<String, PortMetrics> inputPortsStats = new HashMap<>();

    public Map<String, PortMetrics> outputPortsStats = new HashMap<>();

    public long cpuTimeUsed;

    public long totalTuplesProcessed;

    public long totalTuplesEmitted;

    public long currentWindowId;

    public long tuplesProcessedPSMA;

    public long tuplesEmittedPSMA;

    public long checkpointTimeMA;

    public long cpuNanosPMSMA;

    public long latencyMA;

    public class CheckpointMetrics extends AbstractWritableAdapter
    {
      public long checkpointStartTime;

      public long checkpointTime;
    }

    public static class PortMetrics extends AbstractWritableAdapter
    {

      public String portName;

      public int tupleCount;

      public long totalTuples;

      public long tuplesPMSMA;

      public long endWindowTimestamp;

      public long bufferServerBytes;

      public long bufferServerBytesPMSMA;

      public int queueSize;

      public long queueSizeMA;

    }
  }
}
