package com.dalvino.api;

/**
 * Stand-in for the streaming engine's API (the engine is not rebuilt here): only the members this
 * project's files use.
 */
public interface AutoMetric
{
  interface DimensionsScheme
  {
    String[] getTimeBuckets();

    String[] getDimensionAggregationsFor(String logicalMetricName);
  }
}
