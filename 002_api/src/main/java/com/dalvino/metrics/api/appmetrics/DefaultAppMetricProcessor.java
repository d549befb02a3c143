/*
 * Turns the state-based call into a per-operator map, so subclasses implement only the map
 * overload; no aggregator is supplied for historical rollup.
 */
package com.dalvino.metrics.api.appmetrics;

import com.google.common.collect.Maps;

import java.util.Map;

public abstract class DefaultAppMetricProcessor implements AppMetricProcessor
{

  @Override
  public Map<String, Object> computeAppLevelMetrics(MetricState metricsState)
  {
    Map<String, Map<String, Object>> operatorMetrics = Maps.newHashMap();
    // Each operator's logical metrics are read at the one app-completed window and keyed by
    // operator name.
    for (String operatorName : metricsState.getOperatorSet()) {
      operatorMetrics.put(operatorName, metricsState.getLogicalMetrics(operatorName, metricsState.getAppCompletedWindow()));
    }
    return computeAppLevelMetrics(operatorMetrics);
  }

  @Override
  public AppMetricAggregator getAppMetricAggregator()
  {
    return null;
  }

  public abstract Map<String, Object> computeAppLevelMetrics(Map<String, Map<String, Object>> operatorMetrics);

}
