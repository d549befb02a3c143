/*
 * Supplies the time buckets and aggregation names for auto-metric dimensions, either the 1m/1h/1d
 * and seven-aggregation defaults or values parsed from a string.
 */
package com.dalvino.metrics.api.aggregation;

import com.dalvino.api.AutoMetric;
import com.google.common.collect.Lists;

public class MetricsDimensionsScheme implements AutoMetric.DimensionsScheme
{
  private String[] timeBuckets = new String[]{"1m", "1h", "1d"};
  private String[] aggregations = new String[]{"SUM", "MIN", "MAX", "COUNT", "FIRST", "LAST", "AVG"};

  public MetricsDimensionsScheme()
  {

  }

  /**
   * Expects "buckets;aggregations", e.g. "1m,1h;SUM,MAX" gives {1m,1h} and {SUM,MAX}; input
   * without ';' throws when reading parts[1].
   */
  public MetricsDimensionsScheme(String args)
  {
    String[] parts = args.split(";");
    timeBuckets = Lists.newArrayList(parts[0].split(",")).toArray(new String[0]);
    aggregations = Lists.newArrayList(parts[1].split(",")).toArray(new String[0]);
  }

  @Override
  public String[] getTimeBuckets()
  {
    return timeBuckets;
  }

  @Override
  public String[] getDimensionAggregationsFor(String s)
  {
    // The argument is ignored: every name gets the same list.
    return aggregations;
  }
}
