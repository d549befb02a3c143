/*
 * Holds one application-wide stats sample: a key holding a single window id and a value of plain
 * public counters, each created the first time its getter runs. Callers fill or read fields
 * through the objects that getKey and getValue return. The key always reports APP_STATS, whatever
 * its field values.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

/** A record to store the application stats metrics. */
public class AppStatsRecordData extends RecordData
{
  /**
   * Both stay null until the matching getter first runs; from then on that getter returns the same
   * instance, so changes made through it stay in this record.
   */
  private AppStatsRecordKey key = null;
  private AppStatsValue value = null;

  @Override
  public AppStatsRecordKey getKey()
  {
    if (key == null) {
      key = new AppStatsRecordKey();
    }

    return key;
  }

  @Override
  public AppStatsValue getValue()
  {
    if (value == null) {
      value = new AppStatsValue();
    }

    return value;
  }

  public static class AppStatsRecordKey extends AbstractWritableAdapter implements RecordKey
  {
    ///// Storage Key //////
    public long windowId;

    @Override
    public RecordType getRecordType()
    {
      return RecordType.APP_STATS;
    }
  }

  public static class AppStatsValue extends AbstractWritableAdapter implements RecordValue
  {

    ///// Storage Key Ends //////
    public int allocatedContainers;
    public int plannedContainers;
    public int failedContainers;

    //Logical Plan Information
    public int numOperators;
    public long latency;
    public long windowStartMillis;
    /**
     * Has no initializer, so it is null until a caller assigns an array.
     */
    public int[] criticalPath;

    public long currentWindowId;
    public long recoveryWindowId;

    public long tuplesProcessedPSMA;
    public long totalTuplesProcessed;
    public long tuplesEmittedPSMA;
    public long totalTuplesEmitted;

    public long totalMemoryAllocated;
    public long memoryRequired;

    public int totalVCoresAllocated;
    public int vCoresRequired;

    public long totalBufferServerReadBytesPSMA;
    public long totalBufferServerWriteBytesPSMA;

  }
}
