package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

import java.util.HashMap;
import java.util.Map;

/** A record to store the auto metrics of a logical operator */
public class LogicalAutoMetricRecordData extends RecordData
{
  private LogicalAutoMetricRecordKey key = null;
  private LogicalAutoMetricValue value = null;

  /**
   * Created on first call and reused, so callers fill the returned key in place.
   */
  @Override
  public LogicalAutoMetricRecordKey getKey()
  {
    if (key == null) {
      key = new LogicalAutoMetricRecordKey();
    }

    return key;
  }

  @Override
  public LogicalAutoMetricValue getValue()
  {
    if (value == null) {
      value = new LogicalAutoMetricValue();
    }

    return value;
  }

  /**
   * A record is identified by operator name together with window id.
   */
  public static class LogicalAutoMetricRecordKey extends AbstractWritableAdapter implements RecordKey
  {
    ///// Storage Key //////
    public String operatorName;
    public long windowId;

    @Override
    public RecordType getRecordType()
    {
      return RecordType.LOGICAL_AUTOMETRICS;
    }

    @Override
    public String toString()
    {
      return "LogicalAutoMetricKey{" +
          "operatorName='" + operatorName + '\'' +
          ", windowId=" + windowId +
          '}';
    }
  }

  public static class LogicalAutoMetricValue extends AbstractWritableAdapter implements RecordValue
  {
    /**
     * Aggregated metrics of a given windowId
     * One metric can have multiple rollups - sum/avg/etc for one given window
     * One metric can have multiple values because of multiple partitions
     */
    public Map<String, Object> logicalMetrics;

    /**
     * Starts empty so metrics can be put without a null check. Values are Objects, so one metric
     * can hold several rollups or per-partition values.
     */
    public LogicalAutoMetricValue()
    {
      logicalMetrics = new HashMap<String, Object>();
    }

    @Override
    public String toString()
    {
      return "LogicalAutoMetricValue{" +
          "logicalMetrics=" + logicalMetrics +
          '}';
    }
  }

  /**
   * Reads the fields directly, so a key or value never requested prints as null.
   */
  @Override
  public String toString()
  {
    return "LogicalAutoMetricRecord{" +
        ", key=" + key +
        ", value=" + value +
        '}';
  }
}
