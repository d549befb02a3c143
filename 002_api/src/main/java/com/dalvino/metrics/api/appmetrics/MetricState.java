package com.dalvino.metrics.api.appmetrics;

import java.util.Map;
import java.util.Set;

/**
 * API to get operator metrics created for interface AppMetricProcessor
 *
 */
public interface MetricState
{
  /**
   * A fixed history length of 120, shared by implementations of this interface.
   */
  int APP_COMPLETE_WINDOW_HISTORY_COUNT = 120;

  /**
   * Used by AppMetricProcessor
   */
  Map<String, Object> getPhysicalMetrics(String operatorName, int partitionId, long windowId);


  /**
   * Used by AppMetricProcessor
   */
  Map<String, Object> getLogicalMetrics(String operatorName, long windowId);

  /**
   * Used by AppMetricProcessor
   */
  Set<String> getOperatorSet();

  /**
   * Used by AppMetricProcessor
   */
  long getAppCompletedWindow();

}
