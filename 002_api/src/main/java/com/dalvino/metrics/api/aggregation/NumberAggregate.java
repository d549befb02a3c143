package com.dalvino.metrics.api.aggregation;

/**
 * The aggregate of one metric in one window, as handed to an AppMetricAggregator.
 */
public class NumberAggregate
{
}
