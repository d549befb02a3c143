package com.dalvino.metrics.api.appmetrics;

import com.dalvino.api.Attribute;
import com.dalvino.api.StringCodec;
import com.dalvino.metrics.api.aggregation.NumberAggregate;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Main interface for application level metric calculator that is supposed to be implemented by the user
 *
 */
public interface AppMetricProcessor extends Serializable
{
  /**
   * The overrides give this attribute a fixed name and a hash code derived from that name.
   */
  Attribute<AppMetricProcessor> APP_METRIC_PROCESSOR = new Attribute<AppMetricProcessor>(StringCodec.Object2String.getInstance()){
    @Override
    public int hashCode()
    {
      return "APP_METRIC_PROCESSOR".hashCode();
    }

    @Override
    public String getName()
    {
      return "APP_METRIC_PROCESSOR";
    }

    @Override
    public String getSimpleName()
    {
      return "APP_METRIC_PROCESSOR";
    }
  };

  Map<String, Object> computeAppLevelMetrics(MetricState metricState);

  /**
   * Returns AppMetricAggregator for aggregation of application metric
   * for historical data. It should not return null if we intend to do aggregate
   * from finer buckets to coarser buckets
   */
  AppMetricAggregator getAppMetricAggregator();

  /**
   * Needed only when historical app metrics are rolled up from finer to coarser buckets.
   */
  interface AppMetricAggregator
  {
    Map<String, Object> aggregateAppLevelMetrics(Map<String, Map<String, NumberAggregate>> appMetricsEachWindow);

    /**
     * Names of operator on which app metric depends on
     */
    Set<String> getRequiredOperators();

  }
}
