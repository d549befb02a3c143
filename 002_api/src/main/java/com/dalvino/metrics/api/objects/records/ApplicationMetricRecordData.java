/*
 * Carries application-level metrics for one window: a key holding only the window id, and a value
 * holding a String-to-Object map. Both halves are built by their getters on first call and then
 * reused, and the key reports APP_METRICS as its record type.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

import java.util.HashMap;
import java.util.Map;

/** A record to store the application metrics. */
public class ApplicationMetricRecordData extends RecordData
{
  /**
   * Null until the first getter call; the getter then creates and caches the object, so repeated
   * calls see the same instance.
   */
  private ApplicationMetricRecordKey key = null;
  private ApplicationMetricValue value = null;

  @Override
  public ApplicationMetricRecordKey getKey()
  {
    if (key == null) {
      key = new ApplicationMetricRecordKey();
    }

    return key;
  }

  @Override
  public ApplicationMetricValue getValue()
  {
    if (value == null) {
      value = new ApplicationMetricValue();
    }

    return value;
  }

  public static class ApplicationMetricRecordKey extends AbstractWritableAdapter implements RecordKey
  {
    ///// Storage Key //////
    public long windowId;

    @Override
    public RecordType getRecordType()
    {
      return RecordType.APP_METRICS;
    }

    @Override
    public String toString()
    {
      // The text has a comma before windowId, so window 7 prints as ApplicationMetricKey{,
      // windowId=7}.
      return "ApplicationMetricKey{" + ", windowId=" + windowId + '}';
    }
  }

  public static class ApplicationMetricValue extends AbstractWritableAdapter implements RecordValue
  {
    /**
     * Aggregated metrics of a given applicationWindowId
     * One tuple can have multiple metrics aggregated from multiple partitions
     */
    public Map<String, Object> applicationMetrics;

    public ApplicationMetricValue()
    {
      // Starting with an empty map lets callers put entries straight away without a null check.
      applicationMetrics = new HashMap<>();
    }

    @Override
    public String toString()
    {
      return "ApplicationMetricValue{" + "applicationMetrics=" + applicationMetrics + "}";
    }
  }
}
