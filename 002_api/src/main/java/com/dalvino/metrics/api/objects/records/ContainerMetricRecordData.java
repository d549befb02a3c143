/*
 * Holds one runtime sample for a container, keyed by container id and typed as
 * PHYSICAL_CONTAINER_STATS. The value carries free memory in MB, GC collection time and count, and
 * the heartbeat send time. The getters create key and value on first use and return the same
 * objects afterward, so callers fill them in place.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

public class ContainerMetricRecordData extends RecordData
{

  private ContainerMetricRecordKey key = null;
  private ContainerMetricValue value = null;

  @Override
  public ContainerMetricRecordKey getKey()
  {
    if (key == null) {
      key = new ContainerMetricRecordKey();
    }
    return key;
  }

  @Override
  public ContainerMetricValue getValue()
  {
    if (value == null) {
      value = new ContainerMetricValue();
    }
    return value;
  }

  public static class ContainerMetricRecordKey extends AbstractWritableAdapter implements RecordKey
  {
    ///// Storage Key //////
    public String containerId;

    @Override
    public RecordType getRecordType()
    {
      return RecordType.PHYSICAL_CONTAINER_STATS;
    }
  }

  public static class ContainerMetricValue extends AbstractWritableAdapter implements RecordValue
  {
    public int memoryMBFree;
    public long gcCollectionTime;
    public long gcCollectionCount;
    public long heartbeatSentTimeMS;

  }
}
