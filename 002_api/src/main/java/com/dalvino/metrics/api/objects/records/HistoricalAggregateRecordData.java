/*
 * Stores rolled-up metrics for one operator over one time bucket, and maps between bucket size,
 * metric kind and the twelve historical record types. The key's record type is not fixed:
 * getRecordType derives it from the bucket type of its TimeBucket and from its MetricType.
 * getMetricType(RecordType) goes the other way and drops the bucket. Key and value are created by
 * their getters on first call and then reused.
 */
package com.dalvino.metrics.api.objects.records;

import com.dalvino.metrics.api.objects.RecordKey;
import com.dalvino.metrics.api.objects.RecordType;
import com.dalvino.metrics.api.objects.RecordValue;
import com.dalvino.metrics.api.objects.TimeBucket;
import com.dalvino.metrics.api.serde.AbstractWritableAdapter;

import java.util.Map;

public class HistoricalAggregateRecordData extends RecordData
{

  private HistoricalAggregateRecordKey key = null;
  private HistoricalAggregateValue value = null;

  @Override
  public HistoricalAggregateRecordKey getKey()
  {
    if (key == null) {
      key = new HistoricalAggregateRecordKey();
    }
    return key;
  }

  @Override
  public HistoricalAggregateValue getValue()
  {
    if (value == null) {
      value = new HistoricalAggregateValue();
    }
    return value;
  }

  public static class HistoricalAggregateRecordKey extends AbstractWritableAdapter implements RecordKey
  {
    ///// Storage Key //////
    public String operatorName;
    public TimeBucket timeBucket;
    public MetricType metricType;

    @Override
    public RecordType getRecordType()
    {
      // Needs timeBucket and metricType set first; with timeBucket null this line throws
      // NullPointerException. For example a DAY bucket with OPERATOR_AUTOMETRICS yields
      // HISTORICAL_AUTOMETRICS_DAY.
      return HistoricalAggregateRecordData.getRecordType(timeBucket.bucketType, metricType);
    }

    @Override
    public String toString()
    {
      return "HistoricalAutoMetricKey{" +
          "operatorName='" + operatorName + '\'' +
          ", timeBucket=" + timeBucket +
          '}';
    }
  }

  public static class HistoricalAggregateValue extends AbstractWritableAdapter implements RecordValue
  {
    /**
     * Aggregated metrics of a given timeBucket
     * Each metric can have multiple rollups
     */
    public Map<String, Map<String, Number>> aggregates;

    @Override
    public String toString()
    {
      return "HistoricalAggregateValue{" +
          "aggregates=" + aggregates +
          '}';
    }
  }

  @Override
  public String toString()
  {
    return "HistoricalAggregateRecord{" +
        ", key=" + key +
        ", value=" + value +
        '}';
  }

  /**
   * Each constant carries a stable int code from 1 to 4, so the kind can be stored as a number and
   * recovered with getMetricType(int).
   */
  public enum MetricType
  {
    OPERATOR_STATS(1),
    OPERATOR_AUTOMETRICS(2),
    APP_STATS(3),
    APP_METRICS(4);

    private final int value;

    MetricType(int val)
    {
      value = val;
    }

    public int getValue()
    {
      return value;
    }

    /**
     * Scans the four constants in order; a code with no match, such as 0 or 5, returns null rather
     * than throwing, so callers must check the result.
     */
    public static MetricType getMetricType(int val)
    {
      for (MetricType type : MetricType.values()) {
        if (type.getValue() == val) {
          return type;
        }
      }
      return null;
    }
  }

  /**
   * Only MINUTE, HOUR and DAY buckets are mapped, and any other bucket type reaches the final else
   * and throws IllegalArgumentException. For example HOUR with APP_STATS gives
   * HISTORICAL_APP_STATS_HOUR. In a mapped branch, a null metricType makes the switch throw
   * NullPointerException before any case is tested.
   */
  public static RecordType getRecordType(TimeBucket.BucketType bucketType, MetricType metricType)
  {
    if (bucketType == TimeBucket.BucketType.MINUTE) {
      switch (metricType) {
        case OPERATOR_STATS:
          return RecordType.HISTORICAL_OPSTATS_MIN;
        case OPERATOR_AUTOMETRICS:
          return RecordType.HISTORICAL_AUTOMETRICS_MIN;
        case APP_STATS:
          return RecordType.HISTORICAL_APP_STATS_MIN;
        case APP_METRICS:
          return RecordType.HISTORICAL_APP_METRICS_MIN;
        default:
          // Reached only by a MetricType constant that has no case above, so a missing mapping
          // fails loudly instead of returning null.
          throw new IllegalArgumentException("Unknown metric type " + metricType);
      }
    } else if (bucketType == TimeBucket.BucketType.HOUR) {
      switch (metricType) {
        case OPERATOR_STATS:
          return RecordType.HISTORICAL_OPSTATS_HOUR;
        case OPERATOR_AUTOMETRICS:
          return RecordType.HISTORICAL_AUTOMETRICS_HOUR;
        case APP_STATS:
          return RecordType.HISTORICAL_APP_STATS_HOUR;
        case APP_METRICS:
          return RecordType.HISTORICAL_APP_METRICS_HOUR;
        default:
          throw new IllegalArgumentException("Unknown metric type " + metricType);
      }
    } else if (bucketType == TimeBucket.BucketType.DAY) {
      switch (metricType) {
        case OPERATOR_STATS:
          return RecordType.HISTORICAL_OPSTATS_DAY;
        case OPERATOR_AUTOMETRICS:
          return RecordType.HISTORICAL_AUTOMETRICS_DAY;
        case APP_STATS:
          return RecordType.HISTORICAL_APP_STATS_DAY;
        case APP_METRICS:
          return RecordType.HISTORICAL_APP_METRICS_DAY;
        default:
          throw new IllegalArgumentException("Unknown metric type " + metricType);
      }
    } else {
      throw new IllegalArgumentException("Illegal Bucket Type or MetricType" + bucketType + " " + metricType);
    }
  }

  /**
   * Works as the inverse of getRecordType with the bucket size dropped: HISTORICAL_OPSTATS_DAY and
   * HISTORICAL_OPSTATS_MIN both give OPERATOR_STATS. Non-historical types such as APP_STATS throw
   * IllegalArgumentException, and a null type makes the switch throw NullPointerException.
   */
  public static MetricType getMetricType(RecordType type)
  {
    switch (type) {
      case HISTORICAL_OPSTATS_MIN:
      case HISTORICAL_OPSTATS_HOUR:
      case HISTORICAL_OPSTATS_DAY:
        return MetricType.OPERATOR_STATS;
      case HISTORICAL_AUTOMETRICS_MIN:
      case HISTORICAL_AUTOMETRICS_HOUR:
      case HISTORICAL_AUTOMETRICS_DAY:
        return MetricType.OPERATOR_AUTOMETRICS;
      case HISTORICAL_APP_STATS_MIN:
      case HISTORICAL_APP_STATS_HOUR:
      case HISTORICAL_APP_STATS_DAY:
        return MetricType.APP_STATS;
      case HISTORICAL_APP_METRICS_MIN:
      case HISTORICAL_APP_METRICS_HOUR:
      case HISTORICAL_APP_METRICS_DAY:
        return MetricType.APP_METRICS;
      default:
        throw new IllegalArgumentException("Illegal record type" + type);
    }

  }
}
