/*
 * Holds the auto metrics of one physical operator for one window. The key pairs an int operator id
 * with a window id and reports PHYSICAL_AUTOMETRICS, and the value is a String-to-Object map. Key
 * and value are built on the first getter call and reused afterward, so callers fill them in
 * place.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

import java.util.HashMap;
import java.util.Map;

public class PhysicalAutoMetricRecordData extends RecordData
{
  private PhysicalAutoMetricRecordKey key = null;
  private PhysicalAutoMetricValue value = null;

  @Override
  public PhysicalAutoMetricRecordKey getKey()
  {
    if (key == null) {
      key = new PhysicalAutoMetricRecordKey();
    }

    return key;
  }

  @Override
  public PhysicalAutoMetricValue getValue()
  {
    if (value == null) {
      value = new PhysicalAutoMetricValue();
    }

    return value;
  }

  public static class PhysicalAutoMetricRecordKey extends AbstractWritableAdapter implements RecordKey
  {
    ///// Storage Key //////
    public int operatorId;
    public long windowId;

    @Override
    public RecordType getRecordType()
    {
      return RecordType.PHYSICAL_AUTOMETRICS;
    }
  }

  public static class PhysicalAutoMetricValue extends AbstractWritableAdapter implements RecordValue
  {
    /**
     * Aggregated metrics of a given windowId
     * One metric can have multiple rollups - sum/avg/etc of one window
     * One metric can have multiple values because of multiple partitions
     */
    public Map<String, Object> physicalMetrics;

    public PhysicalAutoMetricValue()
    {
      // The constructor supplies an empty map, so entries can be added without a null check.
      physicalMetrics = new HashMap<String, Object>();
    }
  }
}
